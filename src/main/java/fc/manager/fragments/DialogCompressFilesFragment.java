/*
 * Asks the user to confirm compressing a set of files into a destination. `newInstance` stores the
 * paths, the file and directory counts, and the cleaned destination in the arguments.
 * `onCreateDialog` picks a message from those counts. OK calls `Tools.compressFiles` and then
 * resets the target fragment's action mode when that fragment is not being removed.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fc.manager.R;
import fc.manager.storage.AudioFile;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.util.ArrayList;

public class DialogCompressFilesFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public static final String TAG = "compress_files_dialog";

    static DialogCompressFilesFragment newInstance(final AbstractFilesListFragment target, final ArrayList<IFile> files, final String destination) {
        DialogCompressFilesFragment dd = new DialogCompressFilesFragment();
        dd.setTargetFragment(target, 0);
        // Each entry counts as either a directory or a file, so `numFiles + numDirectories` equals
        // `files.size()`.
        int numFiles = 0;
        int numDirectories = 0;
        ArrayList<String> paths = new ArrayList<String>();
        for (IFile myFile : files) {
            paths.add(myFile.getAbsolutePath());
            if (myFile.isDirectory()) {
                numDirectories++;
            } else {
                numFiles++;
            }
        }
        // `String.replace` removes every occurrence of "/" + `AudioFile.AUDIO` from the
        // destination, not only the first.
        String cleanDestination = destination.replace("/" + AudioFile.AUDIO, "");
        Bundle b = new Bundle();
        b.putInt("num_dirs", numDirectories);
        b.putInt("num_files", numFiles);
        b.putStringArrayList("paths", paths);
        b.putString("destination", cleanDestination);
        dd.setArguments(b);
        return dd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> paths = getArguments().getStringArrayList("paths");
        final String destination = getArguments().getString("destination");
        int numFiles = getArguments().getInt("num_files");
        int numDirectories = getArguments().getInt("num_dirs");
        String message;
        // Picks the message from the counts. For example, 2 files and 1 directory fall to
        // `message_compress_files_and_dir` with "2", and 3 files and 4 directories use
        // `message_compress_files_and_dirs` with "3" and "4".
        if (numFiles > 0 && numDirectories > 0) {
            if (numFiles == 1 && numDirectories == 1) {
                message = getString(R.string.message_compress_file_and_dir);
            } else if (numFiles == 1 && numDirectories > 1) {
                message = getString(R.string.message_compress_file_and_dirs, "" + numDirectories);
            } else if (numFiles > 1 && numDirectories == 1) {
                message = getString(R.string.message_compress_files_and_dir, "" + numFiles);
            } else {
                message = getString(R.string.message_compress_files_and_dirs, "" + numFiles, "" + numDirectories);
            }
        } else if (numFiles > 0) {
            if (numFiles == 1) {
                message = getString(R.string.message_compress_file);
            } else {
                message = getString(R.string.message_compress_files, "" + numFiles);
            }
        } else {
            // This branch also covers an empty selection. With 0 files and 0 directories it shows
            // `message_compress_dirs` with "0".
            if (numDirectories == 1) {
                message = getString(R.string.message_compress_dir);
            } else {
                message = getString(R.string.message_compress_dirs, "" + numDirectories);
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_compress)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Compression is started before the action mode is reset, so it runs even
                        // when the target fragment is gone.
                        Tools.compressFiles(getActivity(), paths, destination);
                        if (getTargetFragment() != null && !getTargetFragment().isRemoving() && getTargetFragment() instanceof AbstractFilesListFragment) {
                            ((AbstractFilesListFragment) getTargetFragment()).resetActionMode();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // cancel
                    }
                })
                .create();
    }
}
