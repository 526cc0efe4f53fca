/*
 * Asks for confirmation before removing a bookmark and, for some cloud storages, signs out of
 * them. The title and message depend on whether the path contains the Amazon protocol string: such
 * paths are presented as a logout, others as a delete. On OK, delete removes the matching bookmark
 * rows, signs out of Facebook, Box or OneDrive when the path belongs to them, marks the path
 * hidden and asks the bookmarks list to refresh. For Amazon paths the click handler then clears
 * the "authenticated" flag.
 */
package fc.manager.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import fc.manager.R;
import fc.manager.adapters.Bookmark;
import fc.manager.storage.AmazonFile;
import fc.manager.storage.BoxFile;
import fc.manager.storage.FacebookFile;
import fc.manager.storage.IFile;
import fc.manager.storage.OneDriveFile;
import fc.manager.utils.Prefs;

public class DialogDeleteBookmarkFragment extends DialogFragment implements DialogInterface.OnCancelListener {


    public final static  String TAG = "delete_bookmark_dialog";

    /**
     * Path and name are stored in the arguments so a recreated dialog rebuilds the same message.
     */
    static DialogDeleteBookmarkFragment newInstance(String path, String name) {
        DialogDeleteBookmarkFragment dd = new DialogDeleteBookmarkFragment();
        Bundle b = new Bundle();
        b.putString("path", path);
        b.putString("name", name);
        dd.setArguments(b);
        return dd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String path = getArguments().getString("path");
        final String name = getArguments().getString("name");
        CharSequence message = null;
        String title = null;

        // contains rather than startsWith, so the protocol string matches anywhere in the path.
        if (path.contains(AmazonFile.PROTOCOL)) {
            // The name is HTML-escaped before it is wrapped in bold and parsed by Html.fromHtml,
            // so markup characters in it show literally; the "" + name concatenation turns a null
            // name into the text "null".
            message = Html.fromHtml(getString(R.string.logout_amazon, "<b>" + TextUtils.htmlEncode("" + name) + "</b>"));
            title = "Logout Amazon";
        } else {
            message = Html.fromHtml(getString(R.string.message_delete_bookmark, "<b>" + TextUtils.htmlEncode("" + name) + "</b>"));
            title = getActivity().getResources().getString(R.string.dialog_delete);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // delete swallows its own exceptions, so the Amazon flag below is cleared
                        // even when the removal failed.
                        delete(path);


                        if (path.contains(AmazonFile.PROTOCOL)) {
                            // commit writes the flag synchronously, before the click handler
                            // returns.
                            SharedPreferences sharedPrefs = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                            sharedPrefs.edit().putBoolean("authenticated", false).commit();
                        } else if (path.contains(BoxFile.PROTOCOL)) {
                        }


                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
    }


    /**
     * A null path does nothing. A failure in the outer block is printed and skips the hiding and
     * refresh; a failure in the inner block (parsing or sign-out) is ignored and the hiding and
     * refresh still run.
     */
    public void delete(String path) {
        if (path != null) {
            try {
                ContentResolver contentResolver = getActivity().getContentResolver();
                // Exact match on the path removes this bookmark's own row.
                contentResolver.delete(Bookmark.CONTENT_URI, "bookmark_path = ?", new String[]{path});

                try {
                    IFile file = IFile.getFile(path);
                    // Only remote root entries that have a host take this wider delete.
                    if (!file.isLocal() && file.isRoot() && !TextUtils.isEmpty(file.getHost())) {
                        // Prefix match: host "h" removes every bookmark_path starting with "h". A
                        // percent sign or underscore in the host is escaped, so it matches only itself.
                        contentResolver.delete(Bookmark.CONTENT_URI, "bookmark_path LIKE ? ESCAPE '\\'", new String[]{
                                file.getHost().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"});
                    }


                    if (file.isRoot() && file instanceof FacebookFile) {
                        // The SDK is initialised with the application context before LoginManager
                        // is used.
                        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
                        LoginManager.getInstance().logOut();
                    }

                    if (path.contains(BoxFile.PROTOCOL)) {
                        // The casts rely on IFile.getFile returning the matching type for such a
                        // path; a ClassCastException lands in the inner catch and skips any
                        // sign-out after it.
                        BoxFile box = (BoxFile) file;
                        box.logout(getActivity());
                    }
                    if (path.contains(OneDriveFile.PROTOCOL)) {
                        OneDriveFile oneDriveFile = (OneDriveFile) file;
                        oneDriveFile.logout(getActivity());
                    }


                } catch (Exception e) {
                }

                // This runs after the inner try, so it happens whether or not the sign-outs
                // succeeded.
                Prefs.setHiddenBookmark(path, true, getActivity());
                BookmarksFragment.requestUpdate(getActivity().getApplicationContext());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
