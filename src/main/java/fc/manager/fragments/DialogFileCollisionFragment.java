/*
 * Resolves name collisions for a paste one file at a time by chaining dialogs. Each instance asks
 * about the first entry of its collisions argument. It then shows a new instance with the
 * remaining collisions and the files picked so far for replacing, or ends the chain by starting
 * the upload. Replace adds files to the to_replace list and Keep both drops them from the queue
 * without adding them. "Apply all" settles every remaining collision at once. The target fragment
 * passes unchanged through the chain to DialogUploadingFileFragment.startUpload, and cancel ends
 * the chain without uploading.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import fc.manager.FileExplorerApp;
import fc.manager.R;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.util.ArrayList;

/**
 * @see DialogFileCollisionFragment#newInstance(String, java.util.ArrayList, java.util.ArrayList, Fragment)
 */
public class DialogFileCollisionFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public final static String TAG = "file_collision_dialog";

    /**
     * Shows dialog asking for keeping both files, replacing or cancellation of action.
     * Can ask several times for all colliding files.
     *
     * @param target     Fragment passed on to the upload.
     * @param to_replace Files that were already selected for replacing.
     */
    public static DialogFileCollisionFragment newInstance(String targetPath,
                                                          ArrayList<IFile> collisions,
                                                          ArrayList<IFile> to_replace,
                                                          Fragment target) {
        DialogFileCollisionFragment fragment = new DialogFileCollisionFragment();
        Bundle args = new Bundle();
        args.putString("path", targetPath);
        args.putParcelableArrayList("collisions", collisions);
        // A null list becomes empty, so the add and addAll calls in the handlers always have a
        // list to work on.
        args.putParcelableArrayList("to_replace", to_replace == null ? new ArrayList<IFile>() : to_replace);
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View dialogInfo = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file_collision, null);

        final String path = getArguments().getString("path");
        final ArrayList<IFile> collisions = getArguments().getParcelableArrayList("collisions");

        //files already selected for replacing
        final ArrayList<IFile> to_replace = getArguments().getParcelableArrayList("to_replace");

        // The dialog asks about the head of the queue, so collisions must hold at least one file.
        final IFile file = collisions.get(0);

        // Stays false if the app state cannot be read, which selects the copying message.
        boolean isCut = false;
        try {
            FileExplorerApp appState = (FileExplorerApp) getActivity().getApplicationContext();
            isCut = appState.isCut();
        } catch (Exception e) {
        }

        TextView name = dialogInfo.findViewById(R.id.file_collision_textview);
        // The file name is HTML-escaped before the bold tags go round it, so a name with "<" or
        // "&" shows as typed.
        name.setText(Html.fromHtml(getString(
                isCut ? R.string.message_moving_action_required : R.string.message_copying_action_required,
                "<b>" + TextUtils.htmlEncode(file.getName()) + "</b>")));

        final CheckBox applyAll = dialogInfo.findViewById(R.id.apply_all_checkBox);
        // With a single collision, "apply all" has nothing further to apply to.
        if (collisions != null && collisions.size() <= 1) applyAll.setVisibility(View.GONE);

        AlertDialog result = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_file_collision)
                .setView(dialogInfo)
                .setNeutralButton(R.string.button_replace, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // One file at a time: the head is marked for replacing and removed, and
                        // the next dialog asks about the new head.
                        if (!applyAll.isChecked() && collisions.size() > 1) {
                            to_replace.add(file);
                            collisions.remove(0);
                            DialogFileCollisionFragment.newInstance(
                                    path, collisions, to_replace, getTargetFragment()).show(
                                    getActivity().getSupportFragmentManager(), TAG);
                        } else {
                            // "Apply all" checked, or last file: the current file and all
                            // remaining ones are replaced. With [a, b, c] and apply all on a,
                            // to_replace becomes [a, b, c].
                            to_replace.addAll(collisions);
                            FileExplorerApp appState = (FileExplorerApp) getActivity().getApplicationContext();
                            DialogUploadingFileFragment.startUpload(
                                    getActivity(), appState.getSelectedForPaste(),
                                    Tools.getPaths(to_replace), path, appState.isCut(), getTargetFragment());
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling starts no upload, so choices made in earlier dialogs of the
                        // chain are dropped.
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.button_keep_both, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //"apply all" checked: don't ask again for the remaining collisions
                        if (!applyAll.isChecked() && collisions.size() > 1) {
                            // The head is dropped without entering to_replace, which is what keeps
                            // both copies of it.
                            collisions.remove(0);
                            DialogFileCollisionFragment.newInstance(
                                    path, collisions, to_replace, getTargetFragment()).show(
                                    getActivity().getSupportFragmentManager(), TAG);
                        } else {
                            // The current and any remaining files stay out of to_replace. With [a,
                            // b, c], Replace on a, then Keep both on b with apply all, only a is
                            // replaced.
                            FileExplorerApp appState = (FileExplorerApp) getActivity().getApplicationContext();
                            DialogUploadingFileFragment.startUpload(
                                    getActivity(), appState.getSelectedForPaste(),
                                    Tools.getPaths(to_replace), path, appState.isCut(), getTargetFragment());
                        }
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .create();
        // The same view is set again with zero spacing around it.
        result.setView(dialogInfo, 0, 0, 0, 0);
        return result;

    }

}
