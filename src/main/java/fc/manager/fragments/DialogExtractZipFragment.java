/*
 * Asks how to extract an archive and, when it cannot be read without one, for a password.
 * newInstance stores the archive path and destination as arguments, and onCreateDialog rebuilds
 * the file from them. onCreateDialog also builds the dialog and starts IsEncryptedTask in the
 * background. onStart wires the OK button, and the task's onPostExecute later shows or hides the
 * password field and enables OK. A confirmed click hands the file, destination and password to
 * Tools.extractFile. The dialog is dismissed whenever the fragment pauses.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fc.manager.R;
import fc.manager.activities.SearchActivity;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * @see DialogExtractZipFragment#newInstance(fc.manager.storage.IFile, String)
 */
public class DialogExtractZipFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public final static String TAG = "extract_zip_dialog";

    private EditText editor;
    /**
     * Both are read back from the arguments in onCreateDialog, so they are restored when the
     * fragment is recreated.
     */
    private String mPath, mDestination;
    private IFile mFile;
    private ProgressBar progressBar;
    private TextView messageTextView;
    private Button positiveButton;

    /**
     * Shows question dialog, if provided file is encrypted,
     * then user is asked for password, otherwise no password
     * needed.
     */
    public static DialogExtractZipFragment newInstance(IFile localZip, String destinationPath) {
        // Only the absolute path is stored, not the IFile; onCreateDialog turns it back into a
        // file with IFile.getFile.
        DialogExtractZipFragment fragment = new DialogExtractZipFragment();
        Bundle args = new Bundle();
        args.putString("file", localZip.getAbsolutePath());
        args.putString("destination", destinationPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mPath = getArguments().getString("file");
        mDestination = getArguments().getString("destination");
        mFile = IFile.getFile(mPath);

        View dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_extract, null);
        progressBar = dialogInfo.findViewById(R.id.progressBar1);
        editor = dialogInfo.findViewById(R.id.file_password);
        messageTextView = dialogInfo.findViewById(R.id.message);
        messageTextView.setText(R.string.message_preparing);

        // Both listeners are empty. OK's real handler is set on the Button in onStart, which
        // replaces the AlertDialog handler that would dismiss on click, so an empty password
        // leaves the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(mFile.getName())
                .setView(dialogInfo)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();

        // From Honeycomb on, plain execute() queues tasks on one serial executor, so the thread
        // pool keeps this check from waiting behind other AsyncTasks.
        IsEncryptedTask task = new IsEncryptedTask();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPath);
        } else {
            task.execute(mPath);
        }

        return dialog;

    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // While the password field is GONE, OK stays disabled; onPostExecute enables it once
            // the check ends, provided this reference is already set.
            if (editor.getVisibility()==View.GONE)
                positiveButton.setEnabled(false);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = editor.getText().toString().trim();
                    // A password is required only when the field is shown. Whitespace is trimmed
                    // for this check, so a password of only spaces counts as empty.
                    if (editor.getVisibility() == View.VISIBLE && TextUtils.isEmpty(password)) {
                        Toast.makeText(getActivity(), R.string.message_password_invalid,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Tools.extractFile(getActivity(), mFile, mDestination, editor.getText().toString());
                        dismissAllowingStateLoss();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The extract dialog does not survive a pause. The state-loss variant avoids the
            // exception a plain dismiss throws once state is saved.
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    /**
     * The Boolean result is true when a zip archive could not be read through to its last entry.
     */
    private class IsEncryptedTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            ZipInputStream zis = null;
            try {
                // The file info is refreshed before its name and stream are used.
                IFile archive = IFile.getFile(params[0]);
                archive.update(getActivity());

                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                String mimeType = myMime.getMimeTypeFromExtension(FilenameUtils.getExtension(
                        archive.getName().toLowerCase(Locale.US)));

                // The name test is case-sensitive, but the MIME lookup uses the lowercased
                // extension, so "A.ZIP" still matches through application/zip. Other files are
                // never opened.
                if (archive.getName().endsWith(".zip") ||
                        (mimeType != null && mimeType.equals("application/zip"))) {
                    zis = new ZipInputStream(
                            archive.getInputStream(getActivity()));

                    //reads every entry; a failure is treated as an encrypted archive
                    while ((zis.getNextEntry()) != null) {
                    }

                    return false;
                }

            } catch (Exception e) {
                // Any failure, from opening the stream or from reading any entry, is reported as
                // encrypted, so the user is asked for a password.
                return true;
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Files that are not zip archives end up here and count as not encrypted.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean encrypted) {
            try {
                // Encrypted: show and focus the password field. Otherwise hide it, which lets OK
                // extract without a password.
                if (encrypted!=null && encrypted) {
                    messageTextView.setVisibility(View.VISIBLE);
                    editor.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    editor.requestFocus();
                } else {
                    messageTextView.setVisibility(View.VISIBLE);
                    editor.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
            // The prompt wording depends on whether the host activity is SearchActivity.
            if(getActivity() instanceof SearchActivity)
                messageTextView.setText(R.string.message_extract_file);
            else
                messageTextView.setText(R.string.message_extract_file_here);

            if (positiveButton!=null)
                positiveButton.setEnabled(true);
        }
    }
}
