/*
 * Runs a file search below a folder and shows the results in the list from
 * AbstractFilesListFragment. startSearch stores the path and query, cancels any search still
 * running, and calls refresh; the base class then calls executeTask. executeTask starts a new
 * SearchTask on the thread pool. The task shows the loading state, runs the folder's search off
 * the main thread, and sorts the results. onPostExecute then replaces the shared files list and
 * shows either the results, an empty state or an error.
 */
package fc.manager.fragments;

import android.content.Intent;
import android.os.AsyncTask;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.storage.FileComparatorFactory;
import fc.manager.storage.IFile;
import fc.manager.storage.SearchProgressListener;
import fc.manager.utils.Prefs;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.filefilter.HiddenFileFilter;

/**
 * Lists the files below a folder that match a query, through SearchTask. Declared in SearchActivity's
 * layout; path and query come from startSearch.
 */
public class SearchFragment extends AbstractFilesListFragment {
	/**
	 * Empty until startSearch sets it; getPath exposes it to the base class.
	 */
	private String path = "";
	private String query;
	private SearchTask task;

	public void startSearch(String path, String query) {
		this.path = path;
		this.query = query;
		// refresh() skips while loading, so a running search is cancelled first.
		if (task != null && loading) {
			// cancel(false) does not interrupt the thread; the search learns of it through
			// isSearchCanceled, and a cancelled AsyncTask does not call onPostExecute.
			task.cancel(false);
			loading = false;
		}
		refresh();
	}

	@Override
	protected AsyncTask executeTask() throws Exception {
		task = new SearchTask(path, query);
		// The thread pool keeps the search from queueing behind other AsyncTasks on the default
		// serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	@Override
	public String getPath() {
		return path;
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
	public void onFolderClick(IFile folder) {
		// Remote folders are cached by absolute path before MainActivity opens them, as in DirFragment.
		if (!folder.isLocal()) {
			((FileExplorerApp) getActivity().getApplicationContext()).getFileCache().put(
					folder.getAbsolutePath(), folder);
		}
		Intent i = new Intent(getActivity(), MainActivity.class);
		i.putExtra("file.manager.activities.EXTRA_PATH", folder.getAbsolutePath());
		// SINGLE_TOP lets a MainActivity already on top receive the path instead of a new one
		// being created; the search screen then closes.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		getActivity().finish();
	}

	private class SearchTask extends AsyncTask<Void, Void, ArrayList<IFile>> implements SearchProgressListener {
		/**
		 * Starts as the generic message and becomes the network message for remote folders before
		 * the search runs, so a failure shows the matching text.
		 */
		int errorMessage = R.string.message_error;
		String path, query;

		SearchTask(String path, String query) {
			this.path = path;
			this.query = query;
		}

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected ArrayList<IFile> doInBackground(Void... params) {
			try {
				IFile dir = IFile.getFile(path);
				if (!dir.isLocal()) {
					errorMessage = R.string.message_network_error;
				}
				// A null filter lets hidden files through; otherwise only files that
				// HiddenFileFilter.VISIBLE accepts are returned.
				boolean showHiddenFiles = Prefs.showHiddenFiles(getActivity());
				IFile[] found = dir.search(getActivity(), query,
						showHiddenFiles ? null : HiddenFileFilter.VISIBLE, this);
				if (found != null) {
					for (IFile f : found) {
						// Called on the background thread; its return value is not kept.
						f.getChildrenCount(showHiddenFiles);
					}
					if (found.length > 1) {
						Arrays.sort(found, FileComparatorFactory.getFileComparator(getActivity(), path));
					}
					return new ArrayList<IFile>(Arrays.asList(found));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null from the search or any exception ends here and makes onPostExecute show
			// errorMessage.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<IFile> found) {
			// The old results are cleared even when the search failed, so stale entries do not
			// stay next to the error.
			files.clear();
			if (found != null) {
				files.addAll(found);
			}
			mFileAdapter.notifyDataSetChanged();
			if (found == null) {
				showError(errorMessage, -1);
			} else if (found.isEmpty()) {
				showEmpty();
			} else {
				showResults();
			}
			// Runs after the list is replaced, so a selection can be reapplied to the new items.
			restoreSelected();
		}

		@Override
		public boolean isSearchCanceled() {
			return isCancelled();
		}
	}
}
