package fc.manager.activities;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;

import fc.manager.adapters.SearchSuggestionsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionsTest {

    @Test
    public void searchedQueryComesBackAsSuggestion() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "holiday")
                .putExtra(SearchActivity.EXTRA_PATH, RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        SearchSuggestionsAdapter adapter = new SearchSuggestionsAdapter(activity);
        Cursor c = adapter.runQueryOnBackgroundThread("hol");
        // SearchRecentSuggestions saves on its own thread.
        for (int i = 0; i < 50 && c.getCount() == 0; i++) {
            c.close();
            Thread.sleep(40);
            c = adapter.runQueryOnBackgroundThread("hol");
        }
        c.moveToFirst();
        assertEquals("holiday", c.getString(c.getColumnIndex("query")));
        assertEquals(0, adapter.runQueryOnBackgroundThread("xyz").getCount());
        c.close();
    }
}
