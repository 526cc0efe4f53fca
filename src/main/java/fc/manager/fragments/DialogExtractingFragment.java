/*
 * Shows extraction progress for one job, identified by the id argument, and listens for
 * ExtractService events on the default EventBus. It registers in onResume and unregisters in
 * onPause, where it also dismisses itself. Update events with the same id change the shown name.
 * Error or finished events with that id clear the extract notification and close the dialog. The
 * buttons either stop listening, with the job left to run, or post a cancel request.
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
import fc.manager.services.ExtractService;
import fc.manager.utils.Tools;

/**
 * @see fc.manager.fragments.DialogExtractingFragment#newInstance(String)
 */
public class DialogExtractingFragment extends DialogFragment {

    public final static String TAG = "extracting_dialog";
    private TextView nameTextView;

    /**
     * Shows the extracting status to the user. Can not be canceled by pressing
     * outside the dialog.
     *
     * @see fc.manager.services.ExtractService
     */
    public static DialogExtractingFragment newInstance(String id) {
        DialogExtractingFragment fragment = new DialogExtractingFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Priority 100 delivers events here before lower-priority subscribers, which is what lets
        // the handlers below cancel further delivery.
        EventBus.getDefault().register(this, 100);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Non-cancelable on both fragment and dialog, so back and outside taps do nothing; only
        // the two buttons close it.
        setCancelable(false);


        View dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_title, null);
        nameTextView = dialogInfo.findViewById(R.id.textView1);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_extracting).setView(dialogInfo)
                .setPositiveButton(R.string.button_run_in_background, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only stops listening; AlertDialog buttons dismiss the dialog by default.
                        EventBus.getDefault().unregister(DialogExtractingFragment.this);
                    }
                })
                .setNegativeButton(R.string.menu_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().unregister(DialogExtractingFragment.this);
                        // The cancel event carries no id; the service receives it through the bus.
                        EventBus.getDefault().post(new ExtractService.EventCanceledByUser());
                    }
                })
                .setCancelable(false).create();

    }


    /**
     * EventBus calls onEvent methods on the posting thread, which may be a background thread,
     * hence the switch to the UI thread before touching the view.
     */
    public void onEvent(final ExtractService.EventUpdate update) {
        // Updates for other extraction ids are ignored.
        if (TextUtils.equals(update.id, getArguments().getString("id"))) {
            Tools.log("EventUpdate in Dialog");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        nameTextView.setText(update.name);
                    } catch (final Exception e) {

                    }
                }
            });

        }
    }

    public void onEvent(ExtractService.EventError event) {
        Tools.log("EventError in Dialog");
        try {
            if (TextUtils.equals(event.id, getArguments().getString("id"))) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is the string resource id R.string.notifications_extract.
                notificationManager.cancel(R.string.notifications_extract);

                // Stops subscribers with lower priority from receiving this error event.
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {

        }
    }

    public void onEvent(ExtractService.EventFinished event) {
        Tools.log("EventFinished in Dialog");
        try {
            if (TextUtils.equals(event.id, getArguments().getString("id"))) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(R.string.notifications_extract);

                // As for errors, later subscribers do not see the finished event.
                EventBus.getDefault().cancelEventDelivery(event);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Unregistering here pairs with the register in onResume.
        EventBus.getDefault().unregister(this);

        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }

    }
}
