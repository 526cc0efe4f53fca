/*
 * Shows a progress dialog that cannot be cancelled, for the backup identified by the `id`
 * argument. It listens on EventBus only between `onResume` and `onPause`. EventUpdate events for
 * this id update the shown name. EventError or EventFinished for this id cancel the backup
 * notification, stop the event from reaching later subscribers, and close the dialog. "Run in
 * background" only stops listening, while Stop also posts EventCanceledByUser.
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
import fc.manager.services.BackupService;
import fc.manager.utils.Tools;

public class DialogBackingUpFragment extends DialogFragment {

    public static final String TAG = "backing_up_dialog";

    private TextView nameTextView;

    public static DialogBackingUpFragment newInstance(final String id) {
        DialogBackingUpFragment dd = new DialogBackingUpFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        dd.setArguments(b);
        return dd;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers at priority 100 so this dialog gets backup events before lower-priority
        // subscribers. That is what lets `cancelEventDelivery` below hide them from those
        // subscribers.
        EventBus.getDefault().register(this, 100);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This, together with the builder's `setCancelable(false)`, keeps back presses and outside
        // touches from closing the dialog. Only the two buttons or a finish event end it.
        setCancelable(false);
        View dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_title, null);
        nameTextView = dialogInfo.findViewById(R.id.textView1);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_backing_up)
                .setView(dialogInfo)
                .setCancelable(false)
                .setPositiveButton(R.string.button_run_in_background, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only unregisters. The button click then closes the dialog, and the
                        // backup keeps running without progress shown here.
                        EventBus.getDefault().unregister(DialogBackingUpFragment.this);
                    }
                })
                .setNegativeButton(R.string.menu_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().unregister(DialogBackingUpFragment.this);
                        // Unregisters first, so this dialog does not react to events that follow
                        // the cancel request.
                        EventBus.getDefault().post(new BackupService.EventCanceledByUser());
                    }
                })
                .create();
    }
    
    public void onEvent(final BackupService.EventUpdate update) {
        // Only updates for this dialog's backup id are shown. `TextUtils.equals` also treats two
        // null ids as equal.
        if (TextUtils.equals(update.id, getArguments().getString("id"))) {
            Tools.log("EventUpdate in Dialog");
           // `onEvent` runs on the thread that posted the event, so the text change is moved onto
           // the UI thread.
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
    
    public void onEvent(final BackupService.EventError error) {
        Tools.log("EventError in Dialog");
        try {
            if (TextUtils.equals(error.id, getArguments().getString("id"))) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is the `notifications_backup` string resource id, and it
                // must match the id used when the notification was posted.
                notificationManager.cancel(R.string.notifications_backup);
                // Delivery can only be cancelled from a posting-thread handler like this
                // `onEvent`. Subscribers with lower priority never see this error.
                EventBus.getDefault().cancelEventDelivery(error);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            // fail
        }
    }
    
    public void onEvent(final BackupService.EventFinished finished) {
        Tools.log("EventFinished in Dialog");
        try {
            if (TextUtils.equals(finished.id, getArguments().getString("id"))) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(R.string.notifications_backup);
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
        // Leaving the screen both stops listening and closes the dialog. The backup itself is not
        // cancelled here.
        EventBus.getDefault().unregister(this);
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
            // fail
        }
    }
}
