/*
 * Shows a progress dialog naming a file while a background task fetches that file's public link,
 * then offers the link through the system share chooser or shows an error toast. newInstance
 * stores the file's absolute path and name in the arguments, and onCreateDialog reads them back.
 * onStart launches a new lookup task with the path each time the fragment starts. The task's
 * result is handled on the UI thread, which builds the shared text and then dismisses the dialog
 * whether or not sharing worked.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fc.manager.R;
import fc.manager.storage.IFile;
import fc.manager.utils.Prefs;

public class DialogShareLinkFragment extends DialogFragment implements DialogInterface.OnCancelListener {
	public static final String TAG = "share_link_dialog";
	/**
	 * Read from the arguments in onCreateDialog, which the fragment lifecycle runs before onStart,
	 * so the path is set when the task is launched.
	 */
	private String mPath; 
	private TextView messageTextView;

	/**
	 * Only the path and name are stored, so the background task rebuilds the file object from the
	 * path.
	 */
	public static DialogShareLinkFragment newInstance(IFile file) { 
		DialogShareLinkFragment f = new DialogShareLinkFragment();
		Bundle args = new Bundle();
		args.putString("file", file.getAbsolutePath());
		args.putString("name", file.getName());
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mPath = getArguments().getString("file");

		View dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress_title, null);
		messageTextView = dialogInfo.findViewById(R.id.textView1);
		messageTextView.setText(getArguments().getString("name"));
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_share_link).setView(dialogInfo)
				.setNegativeButton(android. R.string.cancel, new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog; the lookup task is not cancelled here.
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		GetShareLinkTask task = new GetShareLinkTask();
		// From Honeycomb on, the thread pool keeps this lookup from waiting behind other
		// AsyncTasks on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPath);
		} else {
			task.execute(mPath);
		}
	}
	
	private class GetShareLinkTask extends AsyncTask <String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String link = null;
			// Any failure, including a network error, leaves link null, which onPostExecute
			// reports with the error toast.
			try {
				IFile file = IFile.getFile(params[0]);
				link = file.getPublicLink(getActivity());
			} catch (Exception e) {
			}
			return link;
		}
		
		protected void onPostExecute(String link) {
			try {
				// Skips sharing if the activity is closing; an exception here, such as from a
				// detached fragment, is swallowed and dismissal is still attempted below.
				if (getActivity().isFinishing()) {
					return;
				}
				if (!TextUtils.isEmpty(link)) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					// The file name goes on the first line and the link on the second, for example
					// "photo.jpg" followed by the link.
					String body = getArguments().getString("name") + "\n" + link;
					// Unless the user disabled it in preferences, a shared-with message and the
					// app's store page address are appended after a blank line.
					if (!Prefs.isDisabledSharedWithMessage(getActivity())) {
						body = body + "\n\n" +
								getActivity().getString(R.string.message_shared_with) +
								"\nhttps://play.google.com/store/apps/details?id=fc.manager";
					}
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					getActivity().startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.dialog_share_with)));
				} else {
					Toast.makeText(getActivity(), R.string.message_error, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ignore) {
			}
			// Kept in a separate try so dismissal runs even if building the share intent failed;
			// allowing state loss avoids an exception once the activity state is saved.
			try {
				dismissAllowingStateLoss();
			} catch (Exception ignore) {
			}
		}
	}

}
