/*
 * Checks, before a paste into a target folder, whether any selected item would overwrite a child
 * of that folder or put a folder inside its own subtree. onCreateDialog shows a progress dialog
 * and starts FindCollidingFilesTask, which reads the paste selection from the FileExplorerApp
 * state in the background. Back on the UI thread it either starts the upload at once when nothing
 * collides, opens the collision dialog when something does, or shows a toast on error or
 * self-paste. In each case the dialog then closes itself, and the target fragment is handed on to
 * whichever dialog follows.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import fc.manager.FileExplorerApp;
import fc.manager.R;
import fc.manager.storage.AmazonFile;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class DialogPreparePastingFragment extends DialogFragment {
	public static final String TAG = "prepare_pasting_dialog";

	/**
	 * Set in onPreExecute and cleared in onPostExecute when a collision list came back; while it
	 * is true, findCollidingFiles starts no new task.
	 */
	volatile boolean loading = false;

	public DialogPreparePastingFragment() {

	}

	public static DialogPreparePastingFragment newInstance(String folderPath, Fragment target) {
		DialogPreparePastingFragment frag = new DialogPreparePastingFragment();
		Bundle args = new Bundle();
		args.putString("path", folderPath);
		frag.setArguments(args);
		frag.setTargetFragment(target, 0);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back presses and outside touches cannot close this dialog; it goes away only through
		// dismissAllowingStateLoss at the end of onPostExecute.
		setCancelable(false);
		View dialogPreparePasting = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress, null);
		String folder = getArguments().getString("path");
		findCollidingFiles(folder);
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_prepare_pasting).setView(dialogPreparePasting).setCancelable(false).create();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void findCollidingFiles(String path) {
		if (!loading) {
			try {
				FindCollidingFilesTask task = new FindCollidingFilesTask(path);
				// From Honeycomb on, plain execute() runs tasks one at a time on a shared serial
				// executor, so the thread pool keeps this scan from waiting behind other
				// AsyncTasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			} catch (RejectedExecutionException rejectedException) {

			}
		}
	}

	class FindCollidingFilesTask extends AsyncTask<Void, Void, ArrayList<IFile>> {

		String path;

		IFile dir;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask orders these calls, so
		 * the UI thread sees the value set by the catch below.
		 */
		int errorMessage = R.string.message_cannot_paste_into_itself;

		public FindCollidingFilesTask(String path) {
			this.path = path;
			// A null path leaves dir null, so the first call in doInBackground throws and the task
			// ends with the general error message.
			if (path != null) {
				dir = IFile.getFile(path);
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				loading = true;
			} catch (Exception e) {

			}
		}

		@Override
		protected ArrayList<IFile> doInBackground(Void... args) {
			try {
				dir.update(getActivity());
				ArrayList<IFile> filesCollision = new ArrayList<IFile>();
				FileExplorerApp appState = ((FileExplorerApp) getActivity().getApplicationContext());
				ArrayList<String> namesForPaste = new ArrayList<String>();
				// Each selected path is loaded and refreshed, and its name is taken relative to
				// dir with getName(dir); those names are what the folder's children are matched
				// against below.
				for (String s : appState.getSelectedForPaste()) {
					IFile f = IFile.getFile(s);
					f.update(getActivity());
					namesForPaste.add(f.getName(dir));
					if (f.isDirectory()) {
						// pasting a folder into its own subtree is not allowed
						if (dir.isDescendant(getActivity(), f)) {
							// A null result makes onPostExecute show the "cannot paste into
							// itself" message; any exception below also ends in null, with the
							// error message instead.
							return null;
						}
					}
				}
				if (dir != null && dir.exists() && dir.isDirectory()) {
					IFile[] files;
					// For an AmazonFile target the thread holds dir's monitor and waits up to 3500
					// ms before listing, returning earlier only if another thread calls notify on
					// dir.
					if (dir instanceof AmazonFile) {
						synchronized (dir) {
							dir.wait(3500);
							files = dir.getFiles(getActivity());
						}
					} else {
						files = dir.getFiles(getActivity());
					}
					// Matching is exact string equality, and each child is checked once, so a
					// child enters the list at most once even if several selected items share its
					// name.
					for (int i = 0; i < files.length; i++) {
						IFile c = files[i];
						if (namesForPaste.contains(c.getName())) {
							filesCollision.add(c);
						}
					}
				}
				return filesCollision;
			} catch (Exception e) {
				errorMessage = R.string.message_error;
				try {
					e.printStackTrace();
				} catch (Exception e1) {

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<IFile> collisions) {
			if (collisions != null) {
				try {
					loading = false;
					Tools.log("Collisions: " + collisions.size());
					FileExplorerApp appState = ((FileExplorerApp) getActivity().getApplicationContext());
					// An empty list starts the upload right away with the current selection,
					// target path and cut flag; otherwise the collision dialog gets the colliding
					// children plus a new empty list.
					if (collisions.size() == 0) {
						DialogUploadingFileFragment.startUpload(getActivity(), appState.getSelectedForPaste(), path, appState.isCut(), getTargetFragment());
					} else {
						DialogFileCollisionFragment.newInstance(path, collisions, new ArrayList<IFile>(), getTargetFragment()).show(getActivity().getSupportFragmentManager(), DialogFileCollisionFragment.TAG);
					}
				} catch (Exception e2) {

				}
			} else {
				try {
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				} catch (Exception e) {

				}
			}
			try {
				dismissAllowingStateLoss();
			} catch (Exception e) {

			}
		}

	}
}
