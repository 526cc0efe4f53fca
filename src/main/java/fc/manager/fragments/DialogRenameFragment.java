/*
 * Renames one file or folder through a dialog that first loads the file, then takes the new name.
 * onCreateDialog starts FileDetailsTask, which refreshes the file off the UI thread and then
 * stores it in mFile, fills the editor and enables OK. onStart puts its own handler on OK, so a
 * valid name runs FileRenameTask on mFile. After a successful rename the target list fragment is
 * told, local files also go to RenameService, and a broadcast announces the change.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import fc.manager.R;
import fc.manager.services.IIntentService;
import fc.manager.services.RenameService;
import fc.manager.storage.IFile;
import fc.manager.utils.Constants;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.io.FilenameUtils;

public class DialogRenameFragment extends DialogFragment implements DialogInterface.OnCancelListener {


	public static final String RENAME_FILE = "rename_file";
	public static final String TAG = "rename_dialog";

	/**
	 * Null until FileDetailsTask succeeds; FileRenameTask renames this object.
	 */
	private IFile mFile;

	private EditText editor;
	private ProgressBar progressBar;
	private View dialogInfo;
	/**
	 * Captured in onStart, after the dialog has been shown, since AlertDialog creates its buttons
	 * only then.
	 */
	private Button positiveButton;
	// Kept so a rename that ends after a pause has dismissed and detached the dialog is still
	// passed on.
	private Context appContext;

	public DialogRenameFragment() {

	}

	public static DialogRenameFragment newInstance(AbstractFilesListFragment target, IFile file) {
		DialogRenameFragment frag = new DialogRenameFragment();
		frag.setTargetFragment(target, 0);
		Bundle args = new Bundle();
		args.putString("file", file.getAbsolutePath());
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String absolutePath = getArguments().getString("file");
		appContext = getActivity().getApplicationContext();
		dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file_rename, null);
		progressBar = dialogInfo.findViewById(R.id.progressBar1);
		editor = dialogInfo.findViewById(R.id.file_edit);
		// Both builder listeners are empty so the buttons exist; a builder listener closes the
		// dialog on every click, so onStart sets its own listener on OK to keep the dialog open
		// during the rename, while Cancel keeps the builder's close.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.message_loading).setView(dialogInfo).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).create();
		// Keeps the soft keyboard shown while the dialog has focus.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		try {
			new FileDetailsTask().execute(absolutePath);
		} catch (RejectedExecutionException ex) {

		}
		return dialog;
	}

	/**
	 * Passes the old and new absolute paths as the two extras; the service is started on the
	 * application context saved in onCreateDialog.
	 */
	private void startRenameService(IFile from, IFile to) {
		Intent msgIntent = new Intent(appContext, RenameService.class);
		msgIntent.putExtra(IIntentService.EXTRA_FILE, from.getAbsolutePath());
		msgIntent.putExtra(IIntentService.EXTRA_FILE_NEW, to.getAbsolutePath());
		appContext.startService(msgIntent);
	}

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog d = (AlertDialog) getDialog();
		if (d != null) {
			positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
			// A hidden editor means FileDetailsTask has not finished yet, so OK stays disabled
			// until that task's onPostExecute enables it.
			if (editor.getVisibility() == View.GONE) {

				positiveButton.setEnabled(false);
			}
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The name is trimmed first: input of only spaces becomes "" and is rejected
					// with a toast before the dialog closes, while " a.txt " is renamed to
					// "a.txt".
					String newName = editor.getText().toString().trim();
					if (TextUtils.isEmpty(newName)) {
						Toast.makeText(getActivity(), R.string.message_cannot_rename_invalid, Toast.LENGTH_SHORT).show();
						dismiss();
					} else {
						FileRenameTask task = new FileRenameTask(newName);
						task.execute();
					}
				}
			});

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// The dialog does not survive a pause; a rename already running still finishes and
			// reports through appContext.
			dismissAllowingStateLoss();
		} catch (Exception e) {

		}
	}

	private class FileRenameTask extends AsyncTask<Void, Void, IFile> {

		private String newName;

		public FileRenameTask(String newName) {
			this.newName = newName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling OK and hiding the editor keeps a second tap from starting another rename
			// while this one runs.
			getDialog().setTitle(R.string.message_loading);
			positiveButton.setEnabled(false);
			editor.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected IFile doInBackground(Void... v) {
			try {
				// An exception from renameTo is handled like a false result: null is returned, and
				// onPostExecute shows the cannot-rename toast.
				if (mFile.renameTo(appContext, newName)) {
					return mFile;
				}
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(IFile oldFile) {
			try {
				if (oldFile != null) {
					// Only the parent folder of the returned file is used, so the new path is that
					// folder plus the new name; for "/sdcard/docs/a.txt" and "b.txt" it becomes
					// "/sdcard/docs/b.txt".
					String onlyPath = FilenameUtils.getFullPathNoEndSeparator(oldFile.getAbsolutePath());
					IFile newFile = IFile.getFile(onlyPath + File.separator + newName);
					// The target list is told only while it is still attached and not being
					// removed.
					if (getTargetFragment() != null && !getTargetFragment().isRemoving() && getTargetFragment() instanceof AbstractFilesListFragment) {
						((AbstractFilesListFragment) getTargetFragment()).renamed(oldFile);
					}
					if (oldFile.isLocal()) {
						startRenameService(oldFile, newFile);
					}
					// Audio files get their own broadcast carrying the new file; every other type
					// sends the main-action broadcast with no extras.
					if (newFile.getMime().contains("audio")) {
						Intent i = new Intent();
						i.setAction(RENAME_FILE);
						i.putExtra(RENAME_FILE, (Serializable) newFile);
						appContext.sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(Constants.ACTION.MAIN_ACTION);
						appContext.sendBroadcast(i);
					}
				} else {
					Toast.makeText(appContext, R.string.message_cannot_rename, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {

			}
			// Runs after both outcomes and after any exception caught above.
			dismissAllowingStateLoss();
		}
	}

	private class FileDetailsTask extends AsyncTask<String, Void, IFile> {

		@Override
		protected IFile doInBackground(String... paths) {
			IFile file = null;
			try {
				file = IFile.getFile(paths[0]);
				// Any failure to load or refresh the file yields null, which ends in an error
				// toast and dismissal.
				file.update(getActivity());
			} catch (Exception e) {
				file = null;
			}
			return file;
		}

		@Override
		protected void onPostExecute(IFile file) {
			try {
				if (file != null) {
					mFile = file;
					editor.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					editor.setText(file.getName());
					if (file.isDirectory()) {
						getDialog().setTitle(R.string.dialog_rename_folder);
						editor.setSelection(0, file.getName().length());
					} else {
						getDialog().setTitle(R.string.dialog_rename_file);
						// For "report.pdf" removeExtension gives "report", so selecting 0..6 lets
						// typing replace the base name and keep ".pdf"; folders get their whole
						// name selected.
						String name = FilenameUtils.removeExtension(file.getName());

						editor.setSelection(0, name.length());
					}
					editor.requestFocus();

					// Null when onStart has not run yet; onStart then leaves OK enabled, because
					// by then the editor is already visible.
					if (positiveButton != null) {
						positiveButton.setEnabled(true);
					}
				} else {
					Toast.makeText(getActivity(), R.string.message_error, Toast.LENGTH_LONG).show();
					dismissAllowingStateLoss();
				}
			} catch (Exception e) {
				try {
					Toast.makeText(getActivity(), R.string.message_error, Toast.LENGTH_LONG).show();
					dismissAllowingStateLoss();
				} catch (Exception e2) {

				}
			}
		}
	}

}
