/*
 * Runs the image viewer, the settings screen and the rate prompt under Robolectric, on a home tree
 * with three PNGs and a.zip and with shared helpers from BrowseJobsTest. Each step builds the next
 * activity from the intent the previous one started, so the flow follows the app: the list opens
 * the viewer, the menu opens settings. Settings are changed through the preference objects and
 * then read by a newly started MainActivity, while last keeps the controller of the latest start
 * so it can be paused.
 */
package fc.manager.jobs;

import static fc.manager.jobs.BrowseJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.preference.*;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.SettingsActivity;
import fc.manager.activities.ScreenshotsActivity;
import fc.manager.services.*;

import java.io.*;
import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** Jobs 21, 22 and 23 of issue 10: the image viewer, the settings, the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class ViewerSettingsJobsTest {
    /**
     * Preference key for the count of openings that the rate prompt is checked against.
     */
    private static final String OPENED = "file.manager.android.PREF_OPENED_TIMES";
    private FileExplorerApp app;
    private File root;
    /**
     * Controller of the latest start, kept so a test can pause that activity before starting
     * another.
     */
    private ActivityController<MainActivity> last;

    @Before
    public void makeTree() throws Exception {
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        root = home();
        for (String name : new String[] {"p1.png", "p2.png", "p3.png"}) {
            write(new File(root, name), PNG);
        }
        // a.zip only needs to exist as a row; the tests hand it to an outside app and never read
        // it.
        write(new File(root, "a.zip"), new byte[22]);
    }

    private static void runService(Class<? extends IntentService> service) {
        Robolectric.buildIntentService(service, started(service)).create().handleIntent().destroy();
        idle();
    }

    private MainActivity start() {
        // Each call builds a new activity over the same stored preferences, as the next opening of
        // the app would.
        last = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        return last.get();
    }

    private String title(ScreenshotsActivity v) {
        return v.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void viewerSwipesSharesOpensWithCopiesSetsWallpaperAndDeletes() {
        MainActivity a = start();
        tap(a, "p1.png");
        ScreenshotsActivity v = Robolectric.buildActivity(ScreenshotsActivity.class, shadowOf(a).getNextStartedActivity())
                .setup().get();
        idle();
        ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager);
        // The three PNGs make three pages, and position 1 shows p2.png.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle();
        assertEquals("p2.png", title(v));

        v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        Intent share = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open_with));
        assertEquals("image/png", shadowOf(v).getNextStartedActivity().getType());
        v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_copy));
        // Copying from the viewer puts the shown image in the app's paste list as a copy, not a
        // cut.
        assertEquals(Arrays.asList(new File(root, "p2.png").getAbsolutePath()), app.getSelectedForPaste());
        assertFalse(app.isCut());
        // Robolectric 4.18 (sdk 35) cannot load WallpaperManager, so the hand-off to the service is checked.
        v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set_wallpaper));
        assertEquals(new File(root, "p2.png").getAbsolutePath(),
                started(SetWallpaperService.class).getStringExtra("fc.manager.services.EXTRA_FILE"));

        v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        okOn(v, "delete_files_dialog");
        runService(DeleteService.class);
        assertFalse(new File(root, "p2.png").exists());
        // Deleting p2 drops its page, and the viewer then shows p3.png, which took its place.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("p3.png", title(v));
    }

    private void check(SettingsActivity s, int key, boolean on) {
        ((CheckBoxPreference) s.findPreference(s.getString(key))).setChecked(on);
    }

    @Test
    public void settingsTakeEffectWhereTheyAreRead() {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.main_menu_settings);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Feedback and the app's link go out as plain text.
        for (int key : new int[] {R.string.settings_send_feedback, R.string.settings_share_link}) {
            assertEquals("text/plain", s.findPreference(s.getString(key)).getIntent().getType());
        }
        for (int key : new int[] {R.string.settings_list_dir_first_key, R.string.settings_use_internal_gallery_key,
                R.string.settings_use_internal_archiver_key, R.string.settings_show_tap_hint_key, R.string.settings_back_button_key}) {
            // With folders no longer listed first, "sub" sorts after the files, the footer hint is
            // hidden and images and archives open in outside apps.
            check(s, key, false);
        }
        check(s, R.string.settings_show_datetime_key, true);
        // The refresh makes the page read the changed settings.
        page(a).onRefresh();
        idle();

        assertEquals(Arrays.asList("a.zip", "p1.png", "p2.png", "p3.png", "sub"), names(a));
        assertEquals(View.GONE, page(a).getListView().findViewById(R.id.footerHelpTextView).getVisibility());
        // Child 4 is the "sub" row, whose info line should contain "|" once the date and time are
        // shown.
        TextView info = (TextView) page(a).getListView().getChildAt(4).findViewById(R.id.fileInfo);
        assertTrue(info.getText().toString().contains("|"));
        tap(a, "p1.png");
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        tap(a, "a.zip");
        assertEquals("application/zip", shadowOf(a).getNextStartedActivity().getType());

        // Back no longer steps to the parent tab: it asks before leaving.
        tap(a, "sub");
        // With the back-button setting off, back stays in "sub" and asks before leaving.
        a.onBackPressed();
        assertEquals(new File(root, "sub").getAbsolutePath(), page(a).getPath());
        assertEquals(a.getString(R.string.main_press_back_again), ShadowToast.getTextOfLatestToast());
        // The last folder comes back on the next start; not once that setting is off.
        last.pause();
        assertEquals(new File(root, "sub").getAbsolutePath(), page(start()).getPath());
        check(s, R.string.settings_remember_last_folder_key, false);
        assertEquals(root.getAbsolutePath(), page(start()).getPath());
    }

    @Test
    public void cacheKeptUnderItsSizeClearedOnRequestAndSearchHistoryCleared() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        File cache = app.getExternalCacheDir();
        new File(cache, "temp").mkdirs();
        write(new File(cache, "temp/work.bin"), new byte[5]);
        for (String name : new String[] {"older.bin", "newer.bin"}) {
            try (RandomAccessFile f = new RandomAccessFile(new File(cache, name), "rw")) {
                // older.bin gets 20 MiB and newer.bin 10 MiB: 30 MiB against the 26214400-byte (25
                // MiB) limit set below, so one must go.
                f.setLength((name.startsWith("old") ? 20 : 10) << 20);
            }
        }
        // A fixed early timestamp makes older.bin the older file, and it is the one expected to be
        // removed.
        new File(cache, "older.bin").setLastModified(1000000000000L);
        ((ListPreference) s.findPreference(s.getString(R.string.settings_cache_size_key))).setValue("26214400");
        start();
        runService(ClearCacheService.class);
        assertTrue(new File(cache, "newer.bin").exists() && !new File(cache, "older.bin").exists());

        Preference clearCache = s.findPreference(s.getString(R.string.settings_cache_clear_key));
        // The click listener is called directly instead of tapping the preference.
        clearCache.getOnPreferenceClickListener().onPreferenceClick(clearCache);
        runService(ClearCacheService.class);
        assertFalse(new File(cache, "newer.bin").exists());
        // A clear on request empties the cache but leaves the temp folder.
        assertTrue(new File(cache, "temp/work.bin").exists());

        Uri suggestions = Uri.parse("content://fc.manager.providers.SuggestionProvider/suggestions");
        ContentValues query = new ContentValues();
        query.put("query", "holiday");
        query.put("date", 1L);
        app.getContentResolver().insert(suggestions, query);
        Preference clearHistory = s.findPreference(s.getString(R.string.settings_clear_search_history_key));
        clearHistory.getOnPreferenceClickListener().onPreferenceClick(clearHistory);
        try (Cursor c = app.getContentResolver().query(suggestions, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void ratePromptAtTheTenthOpeningAndLaterStartsTheCountAgain() {
        // With 8 stored, the first start shows no prompt and the next one does; its neutral button
        // resets the count to 0, so a third start shows none.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(OPENED, 8).commit();
        assertNull(start().getSupportFragmentManager().findFragmentByTag("rate_us_dialog"));
        press(start(), "rate_us_dialog", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt(OPENED, -1));
        assertNull(start().getSupportFragmentManager().findFragmentByTag("rate_us_dialog"));

        // With 9 stored, the very next start shows the prompt, and its OK button opens the app's
        // store page.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(OPENED, 9).commit();
        MainActivity a = start();
        okOn(a, "rate_us_dialog");
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("market://details?id=fc.manager"));
    }
}
