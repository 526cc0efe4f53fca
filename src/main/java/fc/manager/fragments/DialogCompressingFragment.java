/*
 * Shows a progress dialog that cannot be cancelled, for the compression job identified by the `id`
 * argument. It is subscribed to EventBus only between `onResume` and `onPause`. EventUpdate for
 * this id shows the current name. EventError or EventFinished for this id cancel the compression
 * notification, stop delivery to later subscribers, and dismiss the dialog. "Run in background"
 * just unsubscribes, and Stop also posts CompressService.EventCanceledByUser.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fc.manager.R;
import fc.manager.services.CompressService;
import fc.manager.utils.Tools;

public class DialogCompressingFragment extends DialogFragment {

    public static final String TAG = "compressing_dialog";

    private TextView nameTextView;

    public static DialogCompressingFragment newInstance(final String id) {
        DialogCompressingFragment dd = new DialogCompressingFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        dd.setArguments(b);
        return dd;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Priority 100 puts this dialog ahead of lower-priority subscribers, which is why its
        // `cancelEventDelivery` calls can keep them from seeing the event.
        EventBus.getDefault().register(this, 100);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Combined with the builder's `setCancelable(false)`, the dialog ignores back presses and
        // outside touches.
        setCancelable(false);
        View dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_title, null);
        nameTextView = dialogInfo.findViewById(R.id.textView1);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_compressing)
                .setView(dialogInfo)
                .setCancelable(false)
                .setPositiveButton(R.string.button_run_in_background, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The dialog closes after the click, while compression goes on with
                        // nothing here showing its progress.
                        EventBus.getDefault().unregister(DialogCompressingFragment.this);
                    }
                })
                .setNegativeButton(R.string.menu_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().unregister(DialogCompressingFragment.this);
                        // Unregistering comes first, so this dialog stays out of whatever events
                        // follow the cancel request.
                        EventBus.getDefault().post(new CompressService.EventCanceledByUser());
                    }
                })
                .create();
    }

    public void onEvent(final CompressService.EventUpdate update) {
        // Updates for other compression ids are ignored. A null id on both sides counts as a
        // match.
        if (TextUtils.equals(update.id, getArguments().getString("id"))) {
            Tools.log("EventUpdate in Dialog");
            // Events reach `onEvent` on the posting thread, which may not be the UI thread, so the
            // `TextView` change is posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        nameTextView.setText(update.name);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            });
        }
    }

    public void onEvent(final CompressService.EventError error) {
        Tools.log("EventError in Dialog");
        try {
            if (TextUtils.equals(error.id, getArguments().getString("id"))) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses the `notifications_compress` string resource id as the notification id.
                notificationManager.cancel(R.string.notifications_compress);
                // `cancelEventDelivery` works only inside a posting-thread `onEvent` handler.
                // After it, lower-priority subscribers do not receive this error.
                EventBus.getDefault().cancelEventDelivery(error);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            // fail
        }
    }

    public void onEvent(final CompressService.EventFinished finished) {
        Tools.log("EventFinished in Dialog");
        try {
            if (TextUtils.equals(finished.id, getArguments().getString("id"))) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(R.string.notifications_compress);
                // Same as the error path. Once this dialog has handled the finish event,
                // lower-priority subscribers do not get it.
                EventBus.getDefault().cancelEventDelivery(finished);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            // fail
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribes and closes the dialog whenever the fragment pauses. This does not cancel
        // the compression job.
        EventBus.getDefault().unregister(this);
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
            // fail
        }
    }
}
