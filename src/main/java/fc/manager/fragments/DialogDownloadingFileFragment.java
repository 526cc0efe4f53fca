/*
 * Shows a download progress dialog for one DownloadService job and acts on its result. The
 * fragment subscribes with priority 100 in onResume and unsubscribes and dismisses itself in
 * onPause. Update events switch the bar from indeterminate to determinate and show the file
 * counter, name and byte totals. On error for the job it shows a toast, and on finish it opens,
 * shares or hands off the cached files according to the event's intent string. Both cases then
 * clear the download notification, consume the event and close the dialog. Unlike the other
 * progress dialogs, this one is not marked non-cancelable.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import fc.manager.R;
import fc.manager.services.DownloadService;
import fc.manager.services.IIntentService;
import fc.manager.services.SetWallpaperService;
import fc.manager.storage.FileTools;
import fc.manager.utils.Tools;

import java.io.Serializable;

public class DialogDownloadingFileFragment extends DialogFragment implements DialogInterface.OnCancelListener {


    public final static String TAG = "downloading_file_dialog";

    /**
     * Views and the inflated layout are set in onCreateDialog and written from the update handler
     * on the UI thread.
     */
    private ProgressBar progressBar;
    private TextView topTextView;
    private TextView bottomTextView;
    private View dialogInfo;

    public static DialogDownloadingFileFragment newInstance(String id) {
        DialogDownloadingFileFragment dd = new DialogDownloadingFileFragment();
        Bundle b = new Bundle();
        b.putString("id", id);
        dd.setArguments(b);
        return dd;
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_determinate, null);
        progressBar = dialogInfo.findViewById(R.id.progressBar1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The progress bar is kept out of its parent's state save and restore;
            // setSaveFromParentEnabled exists only from API 11, hence the check.
            progressBar.setSaveFromParentEnabled(false);
        }

        // Indeterminate until the first update, which then shows update.progress against a maximum
        // of 100.
        progressBar.setIndeterminate(true);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        topTextView = dialogInfo.findViewById(R.id.textView1);
        bottomTextView = dialogInfo.findViewById(R.id.textView2);

        AlertDialog result = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_downloading)
                .setView(dialogInfo)
                .setPositiveButton(R.string.button_run_in_background, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EventBus.getDefault().unregister(DialogDownloadingFileFragment.this);
                    }
                })
                .setNegativeButton(R.string.menu_stop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().unregister(DialogDownloadingFileFragment.this);
                        EventBus.getDefault().post(new DownloadService.EventCanceledByUser());
                    }
                })
                .create();
        // Setting the view again with zero spacing removes the dialog's default padding around the
        // custom layout.
        result.setView(dialogInfo, 0, 0, 0, 0);
        return result;
    }



    @Override
    public void onResume() {
        super.onResume();

        // Priority 100 lets the error and finished handlers cancel delivery to lower-priority
        // subscribers.
        EventBus.getDefault().register(this, 100);
    }

    public void onEvent(final DownloadService.EventUpdate update) {
        // Update events are not consumed, so lower-priority subscribers also see them.
        if (TextUtils.equals(update.id, getArguments().getString("id"))) {

            Tools.log("EventUpdate in Dialog: " + update.id);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        // update.num is zero-based: num = 0 with totalFiles = 3 passes 1 and 3 to
                        // the header string.
                        String header = getString(R.string.message_downloaded_files, update.num + 1, update.totalFiles);

                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(update.progress);
                        String updateText = getString(R.string.message_downloaded, Tools.humanReadableByteCount(update.totalBytesRead, false),
                                Tools.humanReadableByteCount(update.totalSize, false));
                        bottomTextView.setText(updateText);
                        topTextView.setText(update.name);
                        // The header replaces the dialog title on every update.
                        getDialog().setTitle(header);
                    } catch (Exception e) {
                    }

                }
            });


        }
    }

    public void onEvent(DownloadService.EventError error) {
        Tools.log("EventError in Dialog");
        try {
            if (TextUtils.equals(error.id, getArguments().getString("id"))) {
                // The toast and the teardown sit in separate try blocks, so a failing toast does
                // not prevent the notification cancel and dismiss.
                Toast.makeText(getActivity(), R.string.message_download_fail, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }

        try {
            if (TextUtils.equals(error.id, getArguments().getString("id"))) {
                ((android.app.NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(R.string.notifications_download);
                EventBus.getDefault().cancelEventDelivery(error);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    public void onEvent(DownloadService.EventFinished finished) {
        Tools.log("EventFinished in Dialog");
        try {
            if (TextUtils.equals(finished.id, getArguments().getString("id"))) {

                // The id leaves FileTools.listIdDownload only on finish; the error path does not
                // touch that list.
                FileTools.listIdDownload.remove(finished.id);


                // With null or empty cachedFiles nothing is opened, but the teardown below still
                // runs.
                if (finished.cachedFiles != null && finished.cachedFiles.size() > 0) {
                    // "share" sends one file alone or the whole list; the other branches use only
                    // the first file.
                    if ("share".equals(finished.intent)) {
                        if (finished.cachedFiles.size() == 1) {
                            Tools.shareFile(finished.cachedFiles.get(0), getActivity());
                        } else {
                            Tools.shareFiles(finished.cachedFiles, getActivity());
                        }
                    } else if ("wallpaper".equals(finished.intent)) {
                        // The wallpaper is set by starting SetWallpaperService with the first
                        // file's absolute path.
                        Intent msgIntent = new Intent(getActivity(), SetWallpaperService.class);
                        msgIntent.putExtra(IIntentService.EXTRA_FILE, finished.cachedFiles.get(0).getAbsolutePath());
                        getActivity().startService(msgIntent);
                    } else if ("other_apps".equals(finished.intent)) {
                        FileTools.openFileOtherApps(finished.cachedFiles.get(0), getActivity());
                    } else {
                        // Any other intent value, including null, arrives here; audio files are
                        // broadcast as a Serializable extra, which the cast requires the file
                        // object to support.
                        if (finished.cachedFiles.get(0).getMime().contains("audio")) {
                            Intent i = new Intent();
                            i.setAction("file.manager.open.audio");
                            i.putExtra("file.manager.open.audio", (Serializable) finished.cachedFiles.get(0));
                            getActivity().sendBroadcast(i);

                        } else {
                            FileTools.openFile(finished.cachedFiles.get(0), getActivity(), finished.currentFolder);
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        // Kept in its own try so the notification is cleared and the dialog closed even if opening
        // the files threw.
        try {
            if (TextUtils.equals(finished.id, getArguments().getString("id"))) {
                ((android.app.NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(R.string.notifications_download);
                EventBus.getDefault().cancelEventDelivery(finished);
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {

        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Each pause unsubscribes and dismisses; later events of the job go only to other
        // subscribers.
        EventBus.getDefault().unregister(this);

        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }
}
