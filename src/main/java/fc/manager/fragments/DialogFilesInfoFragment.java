/*
 * Shows the combined size of several selected paths in one dialog titled with their count.
 * onCreateDialog inflates the layout and starts FileDetailsTask with the path list. The task sums
 * the sizes on a worker thread, and onPostExecute replaces the progress bar with the formatted
 * total. OK and cancel both cancel the task, and the summing loop then stops before its next path.
 */
package fc.manager.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fc.manager.R;
import fc.manager.storage.IFile;
import fc.manager.storage.SizeCalculatorListener;
import fc.manager.utils.Tools;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class DialogFilesInfoFragment extends DialogFragment implements
		android.content.DialogInterface.OnCancelListener {

	public static final String TAG = "files_info_dialog";

	private TextView sizeTextView;
	private View dialogInfo;
	private ProgressBar progressBar;
	private LinearLayout layoutFileInfo;

	public static DialogFilesInfoFragment newInstance(ArrayList<String> files) {
		DialogFilesInfoFragment dialog = new DialogFilesInfoFragment();
		Bundle arg = new Bundle();
		arg.putStringArrayList("files", files);
		dialog.setArguments(arg);
		return dialog;
	}

	/**
	 * Sums directories through dirLength, passing this task as the listener, and files through
	 * length. For example, a 1000-byte file plus a directory measured at 3000 bytes gives 4000.
	 * Any exception discards the partial sum and returns null.
	 */
	private class FileDetailsTask extends AsyncTask<ArrayList<String>, Void, Long> implements SizeCalculatorListener{

		@Override
		protected Long doInBackground(ArrayList<String>... paths) {
			Long size;
			try {
				ArrayList<String> absolutePaths = paths[0];
				long totalSize = 0L;
				for (String path: absolutePaths){
					// Checked only between paths, so a large directory already being measured is
					// finished before the loop stops.
					if (isCancelled()){
						break;
					}
					IFile f = IFile.getFile(path);
					f.update(getActivity());
					if (f.isDirectory()){
						totalSize += f.dirLength(getActivity(), this);
					}else{
						totalSize += f.length();
					}
				}
				size = totalSize;
			} catch (Exception e) {
				size = null;
			}
			return size;
		}

		@Override
		protected void onPostExecute(final Long size) {
			try {
				// A cancelled AsyncTask gets onCancelled instead of this method, so a cancelled
				// dialog never shows a partial total.
				if (size != null) {
					layoutFileInfo.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					sizeTextView.setText(Tools.humanReadableByteCount(size, false));
				} else {
					Toast.makeText(getActivity(), R.string.message_error,
							Toast.LENGTH_LONG).show();
					// dismissAllowingStateLoss still dismisses if the state was saved while the
					// task ran.
					dismissAllowingStateLoss();
				}
			} catch (Exception e) {
				try {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.message_error,
							Toast.LENGTH_LONG).show();
					dismissAllowingStateLoss();
				} catch (Exception e1) {

				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialogInfo = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_files_info, null);
		layoutFileInfo = dialogInfo
				.findViewById(R.id.layoutFileDetails);
		sizeTextView = dialogInfo
				.findViewById(R.id.file_info_size_textview);
		progressBar = dialogInfo.findViewById(R.id.progressBar1);
		// newInstance must have supplied this list, since its size is read for the title below.
		ArrayList<String> absolutePaths = getArguments().getStringArrayList("files");
		final FileDetailsTask fdt = new FileDetailsTask();
		try {
			// From Honeycomb on, uses the thread pool so the sum does not wait behind other
			// AsyncTasks; a rejected start leaves the spinner visible.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				fdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						absolutePaths);
			else
				fdt.execute(absolutePaths);
		} catch (RejectedExecutionException e) {

		}

		AlertDialog result = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.folder_subtitle_items, absolutePaths.size())).setView(dialogInfo)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// cancel(true) may also interrupt the worker thread in the middle
								// of a path.
								if (fdt != null){
									fdt.cancel(true);
								}
							}
						})
				.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (fdt != null){
							fdt.cancel(true);
						}
					}
				}).create();

		result.setView(dialogInfo, 0, 0, 0, 0);
		return result;
	}
}
