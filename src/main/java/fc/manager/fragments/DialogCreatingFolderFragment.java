/*
 * Shows a progress dialog for one folder-creation job, identified by the "id" argument, and
 * reflects that job's FolderService events from the EventBus. The fragment subscribes in onResume
 * and unsubscribes in onPause, and it dismisses itself on pause, so it only hears events while it
 * is on screen. Both buttons unsubscribe it; "stop" also posts a cancel event. An update event
 * writes the current name into the text view, and an error or finished event for the same id
 * clears the folder notification and closes the dialog.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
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
import fc.manager.services.FolderService;
import fc.manager.utils.Tools;

public class DialogCreatingFolderFragment extends DialogFragment {

    public final static String TAG = "creating_folder_dialog";

    /**
     * Assigned in onCreateDialog and written by onEvent(EventUpdate); it stays null until the
     * dialog view has been inflated.
     */
    private TextView nameTextView;

    /**
     * The id is kept in the arguments so it survives fragment recreation; every event handler
     * compares incoming ids against it.
     */
    public static DialogCreatingFolderFragment newInstance(String id) {
        DialogCreatingFolderFragment dd = new DialogCreatingFolderFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        dd.setArguments(b);
        return dd;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Priority 100 delivers events here before lower-priority subscribers, which lets the
        // handlers below cancel delivery. The notification is cancelled because the dialog now
        // shows the same progress.
        EventBus.getDefault().register(this, 100);
        ((android.app.NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(R.string.notifications_new_folder);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Non-cancelable on the fragment as well as on the builder, so back presses and outside
        // touches do nothing; only the buttons, the events or onPause close it.
        setCancelable(false);
        View dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_title, null);
        nameTextView = dialogInfo.findViewById(R.id.textView1);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_creating_folder)
                .setView(dialogInfo)
                .setCancelable(false)
                .setPositiveButton(R.string.button_run_in_background, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // After unregistering, this job's later events are no longer received or
                        // consumed here, so lower-priority subscribers get them.
                        EventBus.getDefault().unregister(DialogCreatingFolderFragment.this);
                    }
                })
                .setNegativeButton(R.string.menu_stop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().unregister(DialogCreatingFolderFragment.this);
                        // The cancel event is built with no arguments, so nothing in this call
                        // names the job it targets.
                        EventBus.getDefault().post(new FolderService.EventCanceledByUser());
                    }
                })
                .create();
    }

    public void onEvent(final FolderService.EventUpdate update) {
        // TextUtils.equals treats two nulls as equal, so a null event id matches a null "id"
        // argument.
        if (TextUtils.equals(update.id, getArguments().getString("id"))) {

            Tools.log("EventUpdate in Dialog");
            // Consumes the event so lower-priority subscribers don't also handle it; EventBus
            // allows this only from a handler running in the posting thread, which plain onEvent
            // methods do.
            EventBus.getDefault().cancelEventDelivery(update);

            ((android.app.NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(R.string.notifications_new_folder);


            // The handler runs on the posting thread, which need not be the UI thread, so the text
            // change is posted there; the empty catch swallows failures such as a view that was
            // never inflated.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        nameTextView.setText(update.name);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public void onEvent(FolderService.EventError error) {
        Tools.log("EventError in Dialog");
        try {

            // The check sits inside the try because getActivity() returns null once the fragment
            // is detached, and the resulting exception is swallowed.
            if (TextUtils.equals(error.id, getArguments().getString("id"))) {
                ((android.app.NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(R.string.notifications_new_folder);
                EventBus.getDefault().cancelEventDelivery(error);
                // dismissAllowingStateLoss is used so closing does not throw if the activity state
                // has already been saved.
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    public void onEvent(FolderService.EventFinished finished) {
        Tools.log("EventFinished in Dialog");
        try {
            if (TextUtils.equals(finished.id, getArguments().getString("id"))) {
                ((android.app.NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(R.string.notifications_new_folder);
                EventBus.getDefault().cancelEventDelivery(finished);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Every pause both unsubscribes and closes the dialog; nothing here stops the job itself.
        EventBus.getDefault().unregister(this);

        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }
}
