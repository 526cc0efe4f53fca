/*
 * Shows a copy or move progress dialog for a paste run by PasteService and follows that run
 * through events on the default EventBus. startUpload makes an id from the current time, shows the
 * dialog with it and starts the service with the same id, so each handler can ignore events from
 * other runs. The fragment registers with the bus in onResume and unregisters in onPause, where it
 * also dismisses itself, so it only receives events while resumed. Error and finish events both
 * cancel the paste notification, stop further delivery of that event and close the dialog.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fc.manager.FileExplorerApp;
import fc.manager.R;
import fc.manager.services.IIntentService;
import fc.manager.services.PasteService;
import fc.manager.utils.Tools;

import java.util.ArrayList;

public class DialogUploadingFileFragment extends DialogFragment implements DialogInterface.OnCancelListener {
	public static final String TAG = "uploading_file_dialog";
	private View dialogInfo;
	private ProgressBar progressBarTotal;

	/**
	 * The id ties this dialog to exactly one service run; the handlers compare it with the id
	 * carried by each event.
	 */
	public static DialogUploadingFileFragment newInstance(Fragment target, String id) { 
        DialogUploadingFileFragment f = new DialogUploadingFileFragment();
        f.setTargetFragment(target, 0);
        Bundle args = new Bundle();
        args.putString("id", id);
        f.setArguments(args);
        return f;
    }
	
	/**
	 * Overload with no files to replace.
	 */
	public static void startUpload(final FragmentActivity activity, ArrayList<String> paths,
			String destFolder, boolean cut, Fragment target) {
		startUpload(activity, paths, null, destFolder, cut, target);
	}
	
	/**
	 * The file list and cut flag sent to the service are read from the application's paste
	 * selection.
	 */
	public static void startUpload(final FragmentActivity activity, ArrayList<String> paths, 
			ArrayList<String> pathsToReplace, String destFolder, boolean cut, Fragment target) {
		// The id is "pasteReceiver" followed by the current time in milliseconds, and is passed
		// both to the dialog and to the service intent.
		final String id = "pasteReceiver" + System.currentTimeMillis();
		DialogUploadingFileFragment d = DialogUploadingFileFragment.newInstance(target, id);
		// The dialog is shown before the service starts, but it only receives events once onResume
		// has registered it.
		d.show(activity.getSupportFragmentManager(), DialogUploadingFileFragment.TAG);
			
		FileExplorerApp fileExplorerApp = (FileExplorerApp) activity.getApplicationContext();
		Intent msgIntent = new Intent(fileExplorerApp, PasteService.class);
		// Put requested files in service intent
		msgIntent.putExtra(IIntentService.EXTRA_FILES, fileExplorerApp.getSelectedForPaste());
		// The replace list is attached only when it has entries, so a null or empty list adds no
		// extra at all.
		if (pathsToReplace != null && pathsToReplace.size() > 0) {
			msgIntent.putExtra(PasteService.EXTRA_FILES_TO_REPLACE, pathsToReplace);
		}
		msgIntent.putExtra(IIntentService.EXTRA_DESTINATION_FOLDER, destFolder);
		msgIntent.putExtra(PasteService.EXTRA_IS_CUT, fileExplorerApp.isCut());
		msgIntent.putExtra(Intent.EXTRA_UID, id);
		// Starts paste service
		fileExplorerApp.startService(msgIntent);
	}
	
	private TextView topTextView, bottomTextView;
	
	@Override
	public void onResume() {
		super.onResume();
		// Priority 100 delivers events here before lower-priority subscribers, which lets the
		// error and finish handlers cancel delivery before the others see the event.
		EventBus.getDefault().register(this, 100);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_determinate, null);
		progressBarTotal = dialogInfo.findViewById(R.id.progressBar1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Keeps the progress bar out of its parent's saved state, so it is not restored to
			// stale progress.
			progressBarTotal.setSaveFromParentEnabled(false);
		}
        topTextView = dialogInfo.findViewById(R.id.textView1);
        bottomTextView = dialogInfo.findViewById(R.id.textView2);
		
        int title = R.string.message_copying;
        // The title says moving when the application's selection was cut, otherwise copying.
        if (((FileExplorerApp)getActivity().getApplicationContext()).isCut()) 
        	title = R.string.message_moving;

		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setView(dialogInfo)
				.setPositiveButton(R.string.button_run_in_background, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Run in background only stops listening and closes the dialog; nothing
						// here stops the service.
						EventBus.getDefault().unregister(DialogUploadingFileFragment.this);
					}
				})
				.setNegativeButton(R.string.menu_stop, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EventBus.getDefault().unregister(DialogUploadingFileFragment.this);
						// Unregisters first and then posts the cancel event on the bus, so this
						// dialog receives nothing more from the stopping run.
						EventBus.getDefault().post(new PasteService.EventCanceledByUser());
					}
				}).setCancelable(false).create();
		setCancelable(false);
		// Sets the view again with zero spacing so the custom layout fills the dialog without the
		// default padding.
		dialog.setView(dialogInfo, 0, 0, 0, 0);
		return dialog;
	}
		
	public void onEvent(final PasteService.EventUpdate update) {
		// Events from other paste runs carry a different id and are ignored.
		if (TextUtils.equals(update.id, getArguments().getString("id"))) {
			Tools.log("EventUpdate in Dialog");
			// The handler runs on the posting thread, so all view changes are moved to the UI
			// thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The file counter is one-based: with 3 of 10 files done, the format
						// string given by the event receives 4 and 10.
						String text = getString(update.textResource, update.totalFilesUploaded + 1,
								update.totalFiles);
						String total = "";
						// A total size of zero or less is shown as unknown instead of a byte
						// count.
						if (update.totalSize > 0) {
							total = Tools.humanReadableByteCount(update.totalSize, false);
						} else {
							total = getString(R.string.unknown);
						}
						String bottom = getString(R.string.message_uploaded,
								Tools.humanReadableByteCount(update.totalUploaded, false), total);

						getDialog().setTitle(text);
						bottomTextView.setText(bottom);
						topTextView.setText(update.name);
						progressBarTotal.setIndeterminate(false);
						// Progress is a percentage, so the maximum is fixed at 100 and
						// totalProgress is taken as a value from 0 to 100.
						progressBarTotal.setMax(100);
						progressBarTotal.setProgress(update.totalProgress);
					} catch (Exception ignore) {}
				}
			});
		}
	}
	
	public void onEvent(PasteService.EventError error) {
		Tools.log("EventError in Dialog");
		try {
			if (TextUtils.equals(error.id, getArguments().getString("id"))) {
				((NotificationManager) getActivity().getSystemService(
						Context.NOTIFICATION_SERVICE)).cancel(R.string.notifications_paste);
				// Stops lower-priority subscribers from receiving this error; EventBus permits
				// this only from a handler running on the posting thread.
				EventBus.getDefault().cancelEventDelivery(error);
				dismissAllowingStateLoss();
			}
		} catch (Exception ignore) {
		}
	}
	
	public void onEvent(PasteService.EventFinished event) {
		Tools.log("EventFinished in Dialog");
		try {
			if (TextUtils.equals(event.id, getArguments().getString("id"))) {
				((NotificationManager) getActivity().getSystemService(
						Context.NOTIFICATION_SERVICE)).cancel(R.string.notifications_paste);
				EventBus.getDefault().cancelEventDelivery(event);
				dismissAllowingStateLoss();
			}
		} catch (Exception ignore) {
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing both stops listening and dismisses the dialog; nothing here stops the service.
		EventBus.getDefault().unregister(this);
		try {
			dismissAllowingStateLoss();
		} catch (Exception ignore) {
		}
	}
}
