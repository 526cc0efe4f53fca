/*
 * Lets the user open a file as a chosen media category or with any app. Only the path is kept in
 * the arguments. A list item or the neutral button builds an ACTION_VIEW intent for the file with
 * a wildcard MIME type and starts it, and any failure, such as no matching activity, is ignored.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fc.manager.R;
import fc.manager.providers.FileManagerProvider;
import fc.manager.storage.IFile;

import java.io.File;

public class DialogOpenFileWithFragment extends DialogFragment implements
		android.content.DialogInterface.OnCancelListener {

	public static final String TAG = "open_file_with_dialog";

	/**
	 * file must be non-null, since its path is read at once.
	 */
	public static DialogOpenFileWithFragment newInstance(IFile file) {
		DialogOpenFileWithFragment dialogOpenFileWith = new DialogOpenFileWithFragment();
		Bundle arg = new Bundle();
		arg.putString("file", file.getAbsolutePath());
		dialogOpenFileWith.setArguments(arg);
		return dialogOpenFileWith;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final String absolutePath = getArguments().getString("file");
		// This File is used only to build the Uri before Android N.
		final File file = new File(absolutePath);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_open_as).setItems(R.array.open_as,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// From Android N on, a file Uri handed to another app throws,
									// so a FileManagerProvider content Uri is used instead.
									// FLAG_GRANT_READ_URI_PERMISSION below lets the receiving app
									// read it.
									Uri path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileManagerProvider.getUriForFile(IFile.getFile(absolutePath)) : Uri.fromFile(file);
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									int flags = Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
											| Intent.FLAG_GRANT_READ_URI_PERMISSION;
									intent.addFlags(flags);
									// which is the position in R.array.open_as, so the cases
									// assume the order audio, image, text, video. An index outside
									// 0 to 3 leaves the intent with no data or type.
									switch (which) {
									case 0: // audio
										intent.setDataAndType(path, "audio/*");
										break;
									case 1: // image
										intent.setDataAndType(path, "image/*");
										break;
									case 2: // text
										intent.setDataAndType(path, "text/*");
										break;
									case 3: // video
										intent.setDataAndType(path, "video/*");
										break;
									}
									startActivity(intent);
								} catch (Exception e) {

								}
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.setNeutralButton(R.string.button_select_app,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Uri path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileManagerProvider.getUriForFile(IFile.getFile(absolutePath)) : Uri.fromFile(file);
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									int flags = Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
											| Intent.FLAG_GRANT_READ_URI_PERMISSION;

									intent.addFlags(flags);
									intent.setDataAndType(path, "*/*");
									startActivity(intent);
								} catch (Exception e) {

								}
							}
						}).create();
	}
}
