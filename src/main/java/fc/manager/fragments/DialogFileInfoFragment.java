/*
 * Shows a dialog with the details of one file or directory, whose path comes from the fragment
 * arguments. onCreateDialog inflates the layout, caches the views and starts FileDetailsTask,
 * which loads the IFile on a worker thread and then fills in the path, type, size, date,
 * permissions and title on the main thread. Directory size comes from SizeService and local-file
 * MD5 from MD5Service. For each, the fragment registers a broadcast receiver before starting the
 * service and accepts only a result whose file extra matches its own path. Both receivers are
 * unregistered on receipt, on OK, on cancel and in onDestroyView, with each call wrapped so that a
 * receiver never registered or already removed is ignored.
 */
package fc.manager.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fc.manager.R;
import fc.manager.services.IIntentService;
import fc.manager.services.MD5Service;
import fc.manager.services.SizeService;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

public class DialogFileInfoFragment extends DialogFragment implements
		android.content.DialogInterface.OnCancelListener {

	public static final String TAG = "file_info_dialog";

	/**
	 * Actions given to the IntentFilters registered in onPostExecute; broadcasts with any other
	 * action never reach these receivers.
	 */
	public static final String ACTION_MD5 = "fc.manager.intent.action.MD5";
	public static final String ACTION_SIZE = "fc.manager.intent.action.SIZE";
	private TextView MD5TextView;
	private TextView sizeTextView;
	private View dialogInfo;
	private ProgressBar progressBar;
	private LinearLayout layoutFileInfo;

	/**
	 * Set only at the end of onPostExecute, so a size broadcast handled before then sees null and
	 * shows unknown.
	 */
	private String dialogTitle;

	/**
	 * Handles the MD5 result. A broadcast with this action may concern a different file, so its
	 * file extra must equal this dialog's path argument before anything is shown.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction().equals(ACTION_MD5)
					&& intent.getStringExtra(IIntentService.EXTRA_FILE) != null
					&& getArguments() != null
					&& intent.getStringExtra(IIntentService.EXTRA_FILE)
							.equals(getArguments().getString("file") + "")) {
				// Unregisters before using the result so at most one result is handled; a failure
				// here, such as the receiver being already removed, is ignored.
				try {
					getActivity().unregisterReceiver(mMessageReceiver);
				} catch (Exception e) {

				}
				try {
					String md5 = intent.getStringExtra(Intent.EXTRA_TEXT);
					// A missing or empty hash shows unknown rather than an empty field.
					if (TextUtils.isEmpty(md5))
						MD5TextView.setText(R.string.unknown);
					else
						MD5TextView.setText(md5 + "");
				} catch (Exception e) {

				}
			}
		}
	};

	private BroadcastReceiver mMessageSizeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction().equals(ACTION_SIZE)
					&& intent.getStringExtra(IIntentService.EXTRA_FILE) != null
					&& getArguments() != null
					&& intent.getStringExtra(IIntentService.EXTRA_FILE)
							.equals(getArguments().getString("file") + "")) {
				try {
					getActivity().unregisterReceiver(mMessageSizeReceiver);
				} catch (Exception e) {

				}
				try {
					// The -1 default sends a missing extra down the unknown branch, like any other
					// negative size.
					long size = intent.getLongExtra(IIntentService.EXTRA_SIZE, -1);
					if (sizeTextView != null){
						// A size is shown only when it is zero or more and the title is known and
						// is not the system memory label; for example 2048 bytes for a folder
						// titled "Music" is formatted by Tools.humanReadableByteCount.
						if (size >= 0 && dialogTitle != null && !dialogTitle.equals(getResources().getString(R.string.bookmark_system_memory)))
							sizeTextView.setText(Tools.humanReadableByteCount(size, false));
						else
							sizeTextView.setText(R.string.unknown);
					}	
				} catch (Exception e) {
					if (sizeTextView != null)
						sizeTextView.setText(R.string.unknown);
				}
			}
		}
	};

	/**
	 * Stores only the path string, and the IFile is rebuilt from it in the background, so a
	 * recreated fragment can reload from its arguments.
	 */
	public static DialogFileInfoFragment newInstance(String file) {
		DialogFileInfoFragment frag = new DialogFileInfoFragment();
		Bundle args = new Bundle();
		args.putString("file", file);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Resolves the path on a worker thread and fills the views on the main thread. Any exception
	 * during lookup or update yields null, which onPostExecute turns into an error toast and
	 * dismissal.
	 */
	private class FileDetailsTask extends AsyncTask<String, Void, IFile> {

		@Override
		protected IFile doInBackground(String... paths) {
			IFile f;
			try {
				f = IFile.getFile(paths[0]);
				// update runs here, off the main thread, before onPostExecute reads any getter.
				f.update(getActivity());
			} catch (Exception e) {
				f = null;
			}
			return f;
		}

		@Override
		protected void onPostExecute(IFile file) {
			try {
				if (file != null) {
					layoutFileInfo.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					View MD5Layout = dialogInfo
							.findViewById(R.id.file_info_md5_layout);
					TextView path = dialogInfo
							.findViewById(R.id.file_info_path_textview);
					path.setText(file.getAbsolutePath());
					TextView fileType = dialogInfo
							.findViewById(R.id.file_info_type_textview);
					if (file.isDirectory())
						fileType.setText(R.string.directory);
					else {
						String type = getString(R.string.file);
						if (!TextUtils.isEmpty(file.getMime())) {
							type = file.getMime();
						}
						fileType.setText(type);
					}
					// A directory hides the MD5 row and gets its size from SizeService. A file
					// shows its length at once; a local file gets its MD5 from MD5Service, while a
					// non-local file uses getMD5 and hides the row when that returns null.
					if (file.isDirectory()) {
						MD5Layout.setVisibility(View.GONE);
						sizeTextView.setText(R.string.message_calculating);
						// The receiver is registered before the service starts so a fast result is
						// not missed; if either step throws, the size reads unknown.
						try {
							getActivity()
									.registerReceiver(
											mMessageSizeReceiver,
											new IntentFilter(
													ACTION_SIZE));
							Intent msgIntent = new Intent(getActivity(),
									SizeService.class);
							msgIntent.putExtra(
									IIntentService.EXTRA_FILE,
									file.getAbsolutePath());
							getActivity().startService(msgIntent);
						} catch (Exception e) {
							sizeTextView.setText(R.string.unknown);
						}
					} else {
						sizeTextView.setText(Tools.humanReadableByteCount(
								file.length(), false));
						if (file.isLocal()) {
							try {
								// Same register-then-start order as for directory size; if it
								// fails, the MD5 row is hidden.
								getActivity().registerReceiver(
										mMessageReceiver,
										new IntentFilter(
												ACTION_MD5));
								MD5TextView.setText(R.string.message_calculating);
								MD5Layout.setVisibility(View.VISIBLE);
								Intent msgIntent = new Intent(getActivity(),
										MD5Service.class);
								msgIntent.putExtra(
										IIntentService.EXTRA_FILE,
										file.getAbsolutePath());
								getActivity().startService(msgIntent);
							} catch (Exception e) {
								MD5Layout.setVisibility(View.GONE);
							}
						} else {
							String md5 = file.getMD5();
							if (md5 != null) {
								MD5TextView.setText(md5);
								MD5Layout.setVisibility(View.VISIBLE);
							} else {
								MD5Layout.setVisibility(View.GONE);
							}
						}
					}
					TextView date = dialogInfo
							.findViewById(R.id.file_info_date_textview);
					// A zero or negative timestamp shows unknown; otherwise the locale date and
					// time formats are joined by a space.
					if (file.lastModified() > 0) {
						java.text.DateFormat dateFormat = android.text.format.DateFormat
								.getDateFormat(getActivity());
						java.text.DateFormat timeFormat = android.text.format.DateFormat
								.getTimeFormat(getActivity());
						date.setText(dateFormat.format(new Date(
								file.lastModified()))
								+ " "
								+ timeFormat.format(new Date(file
										.lastModified())));
					} else
						date.setText(R.string.unknown);
					TextView permissions = dialogInfo
							.findViewById(R.id.file_info_permissions_textview);

					// Three flags in read, write, execute order; a readable, writable,
					// non-executable file gives "RW-". Below Gingerbread the execute slot is
					// always "-".
					String perm = "";
					perm += (file.canRead() ? "R" : "-");
					perm += (file.canWrite() ? "W" : "-");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						perm += (file.canExecute()) ? "E" : "-";
					} else
						perm += "-";
					permissions.setText(perm);
					String title;
					// A name of "/" or "" becomes the system memory label and "0" becomes the
					// internal memory label. The result is also stored in dialogTitle, which the
					// size receiver checks.
					if ("/".equals(file.getName())) {
						title = getString(R.string.bookmark_system_memory);
					} else
						title = file.getName();
					if (title.equals("0")) {
						title = getResources().getString(
								R.string.bookmark_internal_memory);
					} else if (title.equals(""))
						title = getResources().getString(
								R.string.bookmark_system_memory);
					dialogTitle = title;
					getDialog().setTitle(title);

				} else {
					Toast.makeText(getActivity(), R.string.message_error,
							Toast.LENGTH_LONG).show();
					// dismissAllowingStateLoss still dismisses if the activity state was already
					// saved while the task ran.
					dismissAllowingStateLoss();
				}
			} catch (Exception e) {
				// A failure while filling views is handled like a failed load; the inner catch
				// ignores a toast or dismiss that itself fails, for example once the activity is
				// gone.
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
		// Views are kept in fields because the task and receivers use them after this method
		// returns.
		dialogInfo = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_file_info, null);
		layoutFileInfo = dialogInfo
				.findViewById(R.id.layoutFileDetails);
		sizeTextView = dialogInfo
				.findViewById(R.id.file_info_size_textview);
		MD5TextView = dialogInfo
				.findViewById(R.id.file_info_md5_textview);
		progressBar = dialogInfo.findViewById(R.id.progressBar1);
		String absolutePath = getArguments().getString("file");
		FileDetailsTask fdt = new FileDetailsTask();
		try {
			// From Honeycomb on, the thread pool runs this task alongside other AsyncTasks rather
			// than queuing it behind them. If execution is rejected, the spinner simply stays.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				fdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						absolutePath);
			else
				fdt.execute(absolutePath);
		} catch (RejectedExecutionException e) {

		}

		// The title starts as a loading message and is replaced in onPostExecute.
		AlertDialog result = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.message_loading).setView(dialogInfo)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// OK and cancel both unregister so no result is applied after the
								// dialog closes.
								try {
									getActivity().unregisterReceiver(
											mMessageReceiver);
								} catch (Exception e) {

								}
								try {
									getActivity().unregisterReceiver(
											mMessageSizeReceiver);
								} catch (Exception e) {

								}
							}
						})
				.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						try {
							getActivity().unregisterReceiver(mMessageReceiver);
						} catch (Exception e) {

						}
						try {
							getActivity().unregisterReceiver(
									mMessageSizeReceiver);
						} catch (Exception e) {

						}
					}
				}).create();

		// Sets the same view again with zero spacing so the layout sits flush inside the dialog.
		result.setView(dialogInfo, 0, 0, 0, 0);
		return result;
	}

	/**
	 * Covers dismissals that go through neither OK nor cancel, such as the host being destroyed.
	 */
	@Override
	public void onDestroyView() {
		try {
			getActivity().unregisterReceiver(mMessageReceiver);
		} catch (Exception e) {

		}
		try {
			getActivity().unregisterReceiver(mMessageSizeReceiver);
		} catch (Exception e) {

		}
		super.onDestroyView();
	}
}
