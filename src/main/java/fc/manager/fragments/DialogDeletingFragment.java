/*
 * Shows a progress dialog for one DeleteService job, identified by the "id" argument. The fragment
 * subscribes to the EventBus in onResume with priority 100 and unsubscribes and dismisses itself
 * in onPause. Update events for the job write the current name into the text view without
 * consuming the event. Error and finished events for the job clear the delete notification, stop
 * delivery to lower-priority subscribers and close the dialog. "Run in background" only
 * unsubscribes, while "stop" also posts a cancel event built with no arguments.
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
import fc.manager.services.DeleteService;
import fc.manager.utils.Tools;

public class DialogDeletingFragment extends DialogFragment {


    public final static String TAG = "deleting_dialog";

    /**
     * Null until onCreateDialog inflates the layout; only the update handler writes to it.
     */
    private TextView nameTextView;


    /**
     * The id survives recreation in the arguments and is compared by every event handler.
     */
    public static DialogDeletingFragment newInstance(String id) {
        DialogDeletingFragment dd = new DialogDeletingFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        dd.setArguments(b);
        return dd;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Priority 100 puts this subscriber ahead of lower-priority ones, so the error and
        // finished handlers can cancel delivery.
        EventBus.getDefault().register(this, 100);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancelable is false on the fragment and the builder, so only the buttons, the events or
        // onPause close the dialog.
        setCancelable(false);

        View dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_title, null);
        nameTextView = dialogInfo.findViewById(R.id.textView1);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_deleting)
                .setView(dialogInfo)
                .setCancelable(false)
                .setPositiveButton(R.string.button_run_in_background, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Unregistering here means later events of this job are neither shown nor
                        // consumed by this dialog.
                        EventBus.getDefault().unregister(DialogDeletingFragment.this);
                    }
                })
                .setNegativeButton(R.string.menu_stop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().unregister(DialogDeletingFragment.this);
                        EventBus.getDefault().post(new DeleteService.EventCanceledByUser());
                    }
                })
                .create();
    }


    /**
     * Update events are not consumed, so lower-priority subscribers still receive them. Unlike the
     * other handlers, this check is not inside a try.
     */
    public void onEvent(final DeleteService.EventUpdate update) {
        if (TextUtils.equals(update.id, getArguments().getString("id"))) {

            Tools.log("EventUpdate in Dialog");


            // The text change is posted to the UI thread because the event arrives on the posting
            // thread; any failure is swallowed.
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

    public void onEvent(DeleteService.EventError error) {
        Tools.log("EventError in Dialog");
        try {
            // TextUtils.equals makes two null ids match; a detached fragment throws here and the
            // catch swallows it.
            if (TextUtils.equals(error.id, getArguments().getString("id"))) {
                ((android.app.NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(R.string.notifications_delete);
                EventBus.getDefault().cancelEventDelivery(error);
                // dismissAllowingStateLoss avoids an exception if state has already been saved.
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    public void onEvent(DeleteService.EventFinished finished) {
        Tools.log("EventFinished in Dialog");
        try {
            if (TextUtils.equals(finished.id, getArguments().getString("id"))) {
                ((android.app.NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(R.string.notifications_delete);
                EventBus.getDefault().cancelEventDelivery(finished);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Each pause unsubscribes and closes the dialog; the service is not told anything.
        EventBus.getDefault().unregister(this);

        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }
}
