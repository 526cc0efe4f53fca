/*
 * Confirms deletion of a set of files and directories and starts it on OK. newInstance turns the
 * files into absolute paths and counts how many are directories and how many are not, storing
 * everything in the arguments. onCreateDialog picks a singular or plural message from those two
 * counts. On OK, Tools.deleteFiles receives the paths and destination, and the target list
 * fragment leaves its action mode if it is still present.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fc.manager.R;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.util.ArrayList;

public class DialogDeleteFilesFragment extends DialogFragment implements DialogInterface.OnCancelListener {


    public final static String TAG = "delete_files_dialog";

    /**
     * Without a target fragment, no action mode is reset after deletion.
     */
    public static DialogDeleteFilesFragment newInstance(ArrayList<IFile> files, String destination) {
        return newInstance(null, files, destination);
    }

    public static DialogDeleteFilesFragment newInstance(AbstractFilesListFragment target, ArrayList<IFile> files, String destination) {
        DialogDeleteFilesFragment dd = new DialogDeleteFilesFragment();
        // Request code 0 is unused here; the target only lets the OK handler reach the list
        // fragment.
        if(target != null) dd.setTargetFragment(target, 0);

        int numFiles = 0;
        int numDirectories = 0;

        ArrayList<String> paths = new ArrayList<>();

        // Each entry counts once, as a directory or as a file; with two files and one folder,
        // num_files = 2 and num_dirs = 1.
        for (IFile myFile : files) {
            paths.add(myFile.getAbsolutePath());
            if (myFile.isDirectory()) {
                numDirectories++;
            } else {
                numFiles++;
            }
        }

        Bundle b = new Bundle();
        b.putInt("num_dirs", numDirectories);
        b.putInt("num_files", numFiles);
        b.putStringArrayList("paths", paths);
        b.putString("destination", destination);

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
        // Example: numFiles = 2, numDirectories = 1 fails the first two tests and matches the
        // third, giving message_delete_files_and_dir with "2". Counts are passed as strings.
        if (numFiles > 0 && numDirectories > 0) {
            if (numFiles == 1 && numDirectories == 1) {
                message = getString(R.string.message_delete_file_and_dir);
            } else if (numFiles == 1 && numDirectories > 1) {
                message = getString(R.string.message_delete_file_and_dirs, "" + numDirectories);
            } else if (numFiles > 1 && numDirectories == 1) {
                message = getString(R.string.message_delete_files_and_dir, "" + numFiles);
            } else {
                message = getString(R.string.message_delete_files_and_dirs, "" + numFiles, "" + numDirectories);
            }
        } else if (numFiles > 0) {
            if (numFiles == 1) {
                message = getString(R.string.message_delete_file);
            } else {
                message = getString(R.string.message_delete_files, "" + numFiles);
            }
        } else {
            // An empty list reaches here with both counts at 0 and uses message_delete_dirs with
            // "0".
            if (numDirectories == 1) {
                message = getString(R.string.message_delete_dir);
            } else {
                message = getString(R.string.message_delete_dirs, "" + numDirectories);
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_delete)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int whichButton) {
                        // The paths and destination are passed on unchanged from the arguments.
                        Tools.deleteFiles(getActivity(), paths, destination);
                        // The target is checked to be present, not being removed and of the
                        // expected type before the cast.
                        if (getTargetFragment() != null && !getTargetFragment().isRemoving() && getTargetFragment() instanceof AbstractFilesListFragment) {
                            ((AbstractFilesListFragment) getTargetFragment()).resetActionMode();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }
}
