/*
 * Lists one folder, local, USB or cloud, for a tab of the main activity, using the list, loading
 * and error views of AbstractFilesListFragment. The path comes from the arguments in
 * onViewCreated, onActivityCreated calls refresh, and executeTask starts a ListFilesTask for the
 * current path. That task resolves the path to an IFile in the background, checks existence and
 * permissions, lists files with or without hidden ones, requests child counts and sorts them. It
 * then refills the shared files list and calls updateView to show results, an empty state or an
 * error. Box paths take one more pass through FileDetailsTask before the view is updated.
 */
package fc.manager.fragments;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.activities.AbstractFragmentActivity;
import fc.manager.adapters.Bookmark;
import fc.manager.storage.AmazonFile;
import fc.manager.storage.BoxFile;
import fc.manager.storage.DropboxFile;
import fc.manager.storage.FileComparatorFactory;
import fc.manager.storage.FileTools;
import fc.manager.storage.IFile;
import fc.manager.storage.LocalFile;
import fc.manager.utils.FastDateFormat;
import fc.manager.utils.Prefs;
import fc.manager.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.filefilter.HiddenFileFilter;

public class DirFragment extends AbstractFilesListFragment {
	public static final String OPENED_PATH = "fc.manager.activities.OPENED_PATH";
	public static final String TITLE = "fc.manager.activities.TITLE";
	/**
	 * Written by ListFilesTask on a background thread and read by getName, getLocalLabel and
	 * getDirectory; null until the first listing has resolved it.
	 */
	private IFile dir;
	private String path = null;

	public static DirFragment newInstance(String path) {
		DirFragment fragment = new DirFragment();
		Bundle bundle = new Bundle();
		bundle.putString(OPENED_PATH, path);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Null is ignored, so a missing argument keeps the previous path; without any arguments bundle
	 * an empty path is set instead.
	 */
	private void setPath(String newPath) {
		if (newPath != null) {
			path = newPath;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRetainInstance(false);
		// Set initial path
		setPath((getArguments() != null ? getArguments().getString(OPENED_PATH) : ""));
		getActivity().supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refresh();
	}

	@Override
	protected AsyncTask executeTask() throws Exception {
		ListFilesTask task = new ListFilesTask(path);
		// Non-local folders, and all folders before Honeycomb, use execute, which is serial from
		// Honeycomb on; local folders use the thread pool so several local listings can run at
		// once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !IFile.getFile(path).isLocal()) {
			task.execute();
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return task;
	}
	
	public void notifyDataSetChanged() {
		if (mFileAdapter != null) {
			mFileAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public String getPath() {
		return path;
	}
	
	public String getName() {
		// The root separator and the apps path get fixed labels. Otherwise the directory's own
		// name is used, or null when nothing has loaded or the name is empty, in which case
		// addToBookmarks and addToHome return false.
		return File.separator.equals(path) ? getString(R.string.bookmark_system_memory) :
			(Tools.APPS_PATH.equals(path) ? getString(R.string.bookmark_apps) :
				(dir == null || TextUtils.isEmpty(dir.getName()) ? null : dir.getName()));
	}
	
	public boolean isError() {
		return (errorLayout != null && errorLayout.getVisibility() == View.VISIBLE);
	}

	public IFile getDirectory() {
		return dir;
	}

	/**
	 * A null newfiles means the listing failed; an empty list means a readable but empty folder.
	 */
	private void updateView(ArrayList<IFile> newfiles, int errorMessage, int errorCode) {
		mFileAdapter.notifyDataSetChanged();
		// Parse new files and update view
		if (newfiles == null) {
			// A usb: path refused for permission also triggers the activity's USB permission
			// request; the error view is still shown.
			if (getPath().startsWith("usb:") &&
					errorMessage == R.string.message_no_permission &&
					getActivity() instanceof AbstractFragmentActivity && !getActivity().isFinishing()) {
				((AbstractFragmentActivity)getActivity()).askPermissionUSB(getPath());
			}
			showError(errorMessage, errorCode);
		} else if (newfiles.size() == 0) {
			showEmpty();
		} else {
			showResults();
		}
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).refreshSlidingTabs();
		}
		restoreSelected();
	}

	/**
	 * Re-resolves and updates each file from its path, casts it to BoxFile and sets its parent id,
	 * then replaces the shared list. It is only started for paths containing BoxFile.PROTOCOL.
	 */
	private class FileDetailsTask extends AsyncTask <String, Void, ArrayList<IFile>> {
		private int errorMessage, errorCode;
		ArrayList<IFile> files;
		private ArrayList<IFile> newfiles;

		private FileDetailsTask(ArrayList<IFile> files,int errorMessage,int errorCode) {
			this.files = files;
			this.errorMessage = errorMessage;
			this.errorCode = errorCode;
		}

		@Override
		protected ArrayList<IFile> doInBackground(String... params) {
			newfiles = new ArrayList<IFile>();
			// A failure on any file ends the loop; files handled so far are kept and the rest drop
			// out of the list in onPostExecute.
			try {
				for (int i = 0; i < files.size(); i++) {
					IFile file = IFile.getFile(files.get(i).getAbsolutePath());
					file.update(getActivity());
					BoxFile newfile;
					newfile = (BoxFile)file;
					newfile.setParentId(files.get(i).getParent(getActivity()));
					newfiles.add(newfile);

				}

			} catch (Exception ignore) {}
			return newfiles;
		}

		protected void onPostExecute(ArrayList<IFile> newfiles) {
			super.onPostExecute(newfiles);
			// Cleared and refilled in place because the list passed in is the fragment's own files
			// list.
			files.clear();
			files.addAll(newfiles);
			updateView(newfiles, errorMessage, errorCode);

		}

	}

	public class ListFilesTask extends AsyncTask <Void, Void, ArrayList<IFile>> {
		/**
		 * The default error is a network error, overridden in doInBackground for missing folders
		 * and permission problems; an errorCode of -1 means no Play Services status code.
		 */
		int errorMessage = R.string.message_network_error;
		int errorCode = -1;
		String path;

		public ListFilesTask(String path) {
			this.path = path;
		}

		@Override
		protected void onPreExecute() {
			errorCode = -1;
			showLoading();
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).refreshSlidingTabs();
			}
		}

		@Override
		protected ArrayList<IFile> doInBackground(Void... params) {
			IFile[] newfiles = null;
			try {
				// Get instance of file from given path
				dir = IFile.getFile(path);
				// Update file information
				dir.update(getActivity());
				// getLocalLabel reads dir, so it must run after the assignment above; it returns
				// null unless the path is primary external storage or an app sandbox folder.
				if (dir instanceof LocalFile) {
					((LocalFile)dir).setName(getLocalLabel());
				}
				if (dir instanceof DropboxFile) {
					FastDateFormat.getInstance();
				}
				if (dir instanceof AmazonFile) {
					FastDateFormat.getInstance();
				}
				
				// Checks run in order: missing, then unreadable or not executable, then listing.
				// An existing entry that is not a directory falls through and returns null with
				// the default network error message.
				if (dir == null || !dir.exists()) {
					errorMessage = R.string.message_folder_not_existing;
				} else if (!dir.canRead() || !dir.canExecute()) {
					errorMessage = R.string.message_no_permission;
				} else if (dir.isDirectory()) {
					boolean showHiddenFiles = Prefs.showHiddenFiles(getActivity());
					if (dir instanceof AmazonFile) {
						// For Amazon folders, waits up to 3.5 seconds on the directory's monitor
						// before listing, unless another thread notifies it first.
						synchronized (dir) {
							dir.wait(3500);
							if (showHiddenFiles) {
								newfiles = dir.getFiles(getActivity());
							} else {
								newfiles = dir.getFiles(getActivity(), HiddenFileFilter.VISIBLE);
							}	
						}		
					} else {
						if (showHiddenFiles) {
							newfiles = dir.getFiles(getActivity());
						} else {
							newfiles = dir.getFiles(getActivity(), HiddenFileFilter.VISIBLE);
						}
					}
					if (newfiles != null) {
						// Child counts are requested for every entry while still off the UI
						// thread, using the same hidden-files setting as the listing.
						for (int i = 0; i < newfiles.length; i++) {
							newfiles[i].getChildrenCount(showHiddenFiles);
						}
					}
					// Sort files
					if (newfiles != null && newfiles.length > 1) {
						// The comparator is chosen per path, so order can differ between folders;
						// lists with zero or one entry skip sorting.
						Arrays.sort(newfiles, FileComparatorFactory.getFileComparator(getActivity(), path));
					}
					// A null listing from a readable directory is reported as an empty folder, not
					// as an error.
					return newfiles != null ? new ArrayList<IFile>(Arrays.asList(newfiles)) : new ArrayList<IFile>();
				}
			} catch (Exception e1) {
				errorMessage = R.string.message_network_error;
				e1.printStackTrace();
				// Play Services errors keep the network message but carry a status code. usb:
				// failures become folder-not-existing when a tree URI is already stored or no USB
				// mount point is found, and no-permission otherwise.
				if (e1 instanceof GooglePlayServicesRepairableException) {
					errorCode = ((GooglePlayServicesRepairableException)e1).getConnectionStatusCode();
				}
				else if (e1 instanceof GooglePlayServicesAvailabilityIOException) {
					errorCode = ((GooglePlayServicesAvailabilityIOException)e1).getConnectionStatusCode();
				} else if (path != null && path.startsWith("usb:")) {
					if (FileTools.getTreeUri(getPath(), getActivity()) != null ||
							Bookmark.getUSBMountPoints(getActivity(), true).size() == 0) {
						errorMessage = R.string.message_folder_not_existing;
					} else {
						errorMessage = R.string.message_no_permission;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<IFile> newfiles) {
			try {
				files.clear();
				if (newfiles != null) {
					files.addAll(newfiles);
				}
				// Box listings get one more background pass through FileDetailsTask before the
				// view updates.
				if (!path.contains(BoxFile.PROTOCOL)) {
					updateView(newfiles, errorMessage, errorCode);
				} else {
					new FileDetailsTask(files, errorMessage, errorCode).execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_folder;
	}
	
	@Override
	protected int getLayoutFooter() {
		return R.layout.footer_help;
	}
	
	@Override
	public void onFolderClick(IFile file) {
		// Non-local folders are put in the app's file cache under their absolute path before
		// MainActivity opens them; local ones are not cached.
		if (path != null) {
			if (!file.isLocal()) {
				((FileExplorerApp) getActivity().getApplicationContext()).getFileCache().put(
						file.getAbsolutePath(), file);
			}
			((MainActivity) getActivity()).addItem(path, file);
		}
	}
	
	public boolean addToBookmarks() {
		// Both actions are refused while loading or when no name is known.
		return (!loading && getName() != null ? 
				Bookmark.addBookmark(getPath(), getName(), getActivity()) : false);
	}

	public boolean addToHome() {
		return (!loading && getName() != null ? Tools.addShortcut(getActivity(), 
				getPath(), getName()) : false);
	}
	
	/**
	 * Returns the external storage name for the primary external storage path, the sandbox label
	 * when the path is one of this app's external files folders, and null otherwise, including
	 * after any exception.
	 */
	public String getLocalLabel() {
		String label = null;
		try {
			if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(path)) {
				label = Tools.getExternalStorageName(getActivity());
			} else if (dir != null && dir.isLocal()) {
				// Test sandbox paths
				File[] dirs = ContextCompat.getExternalFilesDirs(getActivity(), null);
				if (dirs != null && dirs.length > 0) {
					for (File newDir: dirs) {
						if (newDir != null && newDir.getAbsolutePath().equals(path)) {
							return getString(R.string.bookmark_external_sandbox);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return label;
	}
	
}
