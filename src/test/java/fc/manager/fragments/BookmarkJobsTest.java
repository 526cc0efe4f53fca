/*
 * Robolectric tests for bookmarks kept through BookmarksProvider. addBookmark adds a folder whose
 * name holds an apostrophe and double quotes. The tests check that a bookmark is listed again
 * through a newly set-up provider, that the delete dialog's positive button removes it, and that
 * deleting a cloud root leaves a bookmark of another account in place.
 */
package fc.manager.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import fc.manager.adapters.Bookmark;
import fc.manager.providers.BookmarksProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkJobsTest {

    private File addBookmark(Context ctx) {
        // Quotes in the path reach SQLite as parameters, not as SQL.
        File dir = new File(ctx.getFilesDir(), "it's \"mine\"");
        dir.mkdirs();
        // Adding must report success; the folder's path and name are stored.
        assertTrue(Bookmark.addBookmark(dir.getAbsolutePath(), dir.getName(), ctx));
        return dir;
    }

    @Test
    public void addedBookmarkIsListedAgainFromTheDatabase() {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = addBookmark(ctx);
        // A fresh provider, as after a restart, reads what the first one stored.
        Robolectric.setupContentProvider(BookmarksProvider.class, "fc.manager.providers.BookmarksProvider");

        // Exactly one custom bookmark, with the stored path, is read back.
        assertEquals(1, Bookmark.getCustomBookmarks(ctx).size());
        assertEquals(dir.getAbsolutePath(), Bookmark.getCustomBookmarks(ctx).get(0).getPath());
    }

    @Test
    public void deleteBookmarkDialogRemovesIt() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        File dir = addBookmark(activity);

        DialogDeleteBookmarkFragment dialog = DialogDeleteBookmarkFragment.newInstance(dir.getAbsolutePath(), dir.getName());
        dialog.show(activity.getSupportFragmentManager(), DialogDeleteBookmarkFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, Bookmark.getCustomBookmarks(activity).size());
    }

    @Test
    public void deletingACloudRootKeepsTheBookmarksOfAnotherAccount() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // The other account's host differs from a_b only where the underscore sits, and in an SQL
        // LIKE pattern an underscore matches any single character.
        String root = fc.manager.storage.DropboxFile.buildUri("a_b", "/").toString();
        for (String path : new String[]{root, "dropbox://axb:443/docs"}) {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put(Bookmark.PATH, path);
            row.put(Bookmark.NAME, "x");
            // Rows go straight into the provider, bypassing addBookmark.
            activity.getContentResolver().insert(Bookmark.CONTENT_URI, row);
        }
        DialogDeleteBookmarkFragment dialog = DialogDeleteBookmarkFragment.newInstance(root, "x");
        dialog.show(activity.getSupportFragmentManager(), DialogDeleteBookmarkFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        // delete is called directly with the root path once the dialog has been shown.
        dialog.delete(root);

        android.database.Cursor left = activity.getContentResolver().query(Bookmark.CONTENT_URI, null, null, null, null);
        // One row must be left, so the bookmark of the other account survives.
        assertEquals(1, left.getCount());
        left.close();
    }
}
