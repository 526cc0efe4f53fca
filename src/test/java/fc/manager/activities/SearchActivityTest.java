/*
 * Robolectric tests for file search. Setup builds a small tree below the files directory: names
 * that match "report" in different case and depth, near misses, a hidden file and a folder named
 * reports. Each test starts SearchActivity with an ACTION_SEARCH intent carrying the folder and
 * the query, idles the main looper, and reads the results from the SearchFragment in
 * R.id.list_frag. The tests cover which names match, reuse of the same screen for later queries,
 * opening a folder result in MainActivity, and recall of past queries as suggestions.
 */
package fc.manager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import android.view.View;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.adapters.SearchSuggestionsAdapter;
import fc.manager.fragments.SearchFragment;
import fc.manager.storage.IFile;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private File root;

    @Before
    public void makeTree() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context ctx = RuntimeEnvironment.getApplication();
        root = new File(ctx.getFilesDir(), "tree");
        // mkdirs creates sub as well as both leaf folders.
        new File(root, "sub/deeper").mkdirs();
        new File(root, "sub/reports").mkdirs();
        // Report.txt differs in case, old_report.pdf is two levels down, rep.txt and notes.txt are
        // near misses, and the hidden file starts with a dot.
        for (String name : new String[] {"Report.txt", "notes.txt", "sub/deeper/old_report.pdf", "sub/rep.txt", "sub/.report_hidden.txt"}) {
            assertTrue(new File(root, name).createNewFile());
        }
    }

    private static Intent searchIntent(String path, String query) {
        Intent i = new Intent(Intent.ACTION_SEARCH);
        i.putExtra(SearchActivity.EXTRA_PATH, path);
        i.putExtra(SearchManager.QUERY, query);
        return i;
    }

    /**
     * A TreeSet makes the comparison independent of result order; equal names would merge into
     * one.
     */
    private static Set<String> names(SearchFragment f) {
        Set<String> names = new TreeSet<String>();
        for (IFile file : f.getFiles()) {
            names.add(file.getName());
        }
        return names;
    }

    @Test
    public void searchListsMatchesBelowTheFolderOnly() {
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class,
                searchIntent(root.getAbsolutePath(), "report")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SearchFragment f = (SearchFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.list_frag);

        // Case-insensitive, in subfolders too; "notes" and "rep" do not match, nor a hidden file.
        assertEquals(new TreeSet<String>(Set.of("Report.txt", "old_report.pdf", "reports")), names(f));
        // After the search, the list's swipe container is visible.
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.swipe_container).getVisibility());
        assertEquals(root.getAbsolutePath(), f.getPath());

        // A query with its own wildcard, then one without matches, in the same screen.
        c.newIntent(searchIntent(root.getAbsolutePath(), "*.pdf"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("old_report.pdf"), names(f));
        // An empty query searches nothing.
        c.newIntent(searchIntent(root.getAbsolutePath(), ""));
        shadowOf(Looper.getMainLooper()).idle();
        // The empty query leaves the previous results in place.
        assertEquals(Set.of("old_report.pdf"), names(f));
        c.newIntent(searchIntent(root.getAbsolutePath(), "zzz"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, f.getFiles().size());
        // With no matches the list is empty and the empty-state layout is visible.
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.layoutEmpty).getVisibility());
    }

    @Test
    public void folderResultOpensInMainActivity() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class,
                searchIntent(root.getAbsolutePath(), "reports")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SearchFragment f = (SearchFragment) a.getSupportFragmentManager().findFragmentById(R.id.list_frag);
        // Only the reports folder matches "reports", so it is at position 0.
        f.getListView().performItemClick(null, 0, 0);

        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The path extra is read by its literal key.
        assertEquals(new File(root, "sub/reports").getAbsolutePath(), main.getStringExtra("file.manager.activities.EXTRA_PATH"));
        // The search screen finishes after handing the folder to MainActivity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void pastQueryIsSuggested() throws Exception {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class,
                searchIntent(root.getAbsolutePath(), "report")).setup().get();
        // saveRecentQuery writes on its own thread.
        Method waitForSave = SearchRecentSuggestions.class.getDeclaredMethod("waitForSave");
        // waitForSave is not public, so it is reached through reflection; the new instance is
        // built just to call it on.
        waitForSave.setAccessible(true);
        waitForSave.invoke(new SearchRecentSuggestions(a, "fc.manager.providers.SuggestionProvider", 1));

        // The prefix "rep" brings back the saved "report" from the query column, while "zz" brings
        // back no rows.
        Cursor cursor = new SearchSuggestionsAdapter(a).runQueryOnBackgroundThread("rep");
        assertTrue(cursor.moveToFirst());
        assertEquals("report", cursor.getString(cursor.getColumnIndex("query")));
        assertEquals(0, new SearchSuggestionsAdapter(a).runQueryOnBackgroundThread("zz").getCount());
    }
}
