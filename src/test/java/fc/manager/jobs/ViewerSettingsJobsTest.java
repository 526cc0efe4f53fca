package fc.manager.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.SettingsActivity;
import fc.manager.activities.ScreenshotsActivity;
import fc.manager.fragments.DirFragment;
import fc.manager.services.ClearCacheService;
import fc.manager.services.DeleteService;
import fc.manager.services.SetWallpaperService;
import fc.manager.storage.IFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21, 22 and 23 of issue 10: the image viewer, the settings, the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class ViewerSettingsJobsTest {
    private FileExplorerApp app;
    private File root;

    @Before
    public void makeTree() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        root = new File(app.getFilesDir(), "home");
        new File(root, "sub").mkdirs();
        for (String name : new String[] {"p1.png", "p2.png", "p3.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
                Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        BrowseJobsTest.write(new File(root, "a.zip"), new byte[22]);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_home_folder_key), root.getAbsolutePath()).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An IntentService works on its own thread; the main looper keeps running meanwhile. */
    private Intent started(Class<?> service) {
        Intent started = shadowOf(app).getNextStartedService();
        while (!service.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    private void runService(Class<? extends IntentService> service) throws Exception {
        Intent started = started(service);
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(service, started).create();
        IntentService s = controller.get();
        final Intent intent = started;
        Thread worker = new Thread(() -> {
            try {
                java.lang.reflect.Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                m.setAccessible(true);
                m.invoke(s, intent);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            idle();
            Thread.sleep(10);
        }
        idle();
        controller.destroy();
    }

    private static DirFragment page(MainActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
        return (DirFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static List<String> names(MainActivity a) {
        List<String> names = new ArrayList<String>();
        for (IFile f : page(a).getFiles()) {
            names.add(f.getName());
        }
        return names;
    }

    private static void tap(MainActivity a, String name) {
        ListView list = page(a).getListView();
        int i = names(a).indexOf(name);
        list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    private ActivityController<MainActivity> last;

    private MainActivity start() {
        last = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        return last.get();
    }

    @Test
    public void viewerSwipesSharesSetsWallpaperOpensWithCopiesAndDeletes() throws Exception {
        MainActivity a = start();
        tap(a, "p1.png");
        ScreenshotsActivity v = Robolectric.buildActivity(ScreenshotsActivity.class, shadowOf(a).getNextStartedActivity())
                .setup().get();
        idle();
        ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle();
        assertEquals("p2.png", v.getSupportActionBar().getTitle().toString());

        v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        Intent share = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open_with));
        Intent with = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, with.getAction());
        assertEquals("image/png", with.getType());
        v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_copy));
        assertEquals(Arrays.asList(new File(root, "p2.png").getAbsolutePath()), app.getSelectedForPaste());
        assertFalse(app.isCut());

        // The service's WallpaperManager cannot load under Robolectric 4.18 (sdk 35); the hand-off is checked.
        v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set_wallpaper));
        Intent wallpaper = started(SetWallpaperService.class);
        assertEquals(new File(root, "p2.png").getAbsolutePath(), wallpaper.getStringExtra("fc.manager.services.EXTRA_FILE"));

        v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        idle();
        DialogFragment ask = (DialogFragment) v.getSupportFragmentManager().findFragmentByTag("delete_files_dialog");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        runService(DeleteService.class);
        assertFalse(new File(root, "p2.png").exists());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("p3.png", v.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void settingsTakeEffectWhereTheyAreRead() {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.main_menu_settings);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        for (int key : new int[] {R.string.settings_list_dir_first_key, R.string.settings_use_internal_gallery_key,
                R.string.settings_use_internal_archiver_key, R.string.settings_show_tap_hint_key, R.string.settings_back_button_key}) {
            ((CheckBoxPreference) s.findPreference(s.getString(key))).setChecked(false);
        }
        ((CheckBoxPreference) s.findPreference(s.getString(R.string.settings_show_datetime_key))).setChecked(true);
        page(a).onRefresh();
        idle();

        assertEquals(Arrays.asList("a.zip", "p1.png", "p2.png", "p3.png", "sub"), names(a));
        assertEquals(View.GONE, page(a).getListView().findViewById(R.id.footerHelpTextView).getVisibility());
        TextView info = (TextView) page(a).getListView().getChildAt(4).findViewById(R.id.fileInfo);
        assertTrue(info.getText().toString(), info.getText().toString().contains("|"));
        tap(a, "p1.png");
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        tap(a, "a.zip");
        assertEquals("application/zip", shadowOf(a).getNextStartedActivity().getType());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("extract_zip_dialog"));

        // Back no longer steps to the parent tab: it asks before leaving.
        tap(a, "sub");
        a.onBackPressed();
        assertEquals(new File(root, "sub").getAbsolutePath(), page(a).getPath());
        assertEquals(a.getString(R.string.main_press_back_again), ShadowToast.getTextOfLatestToast());
        // The last folder comes back on the next start; not once that setting is off.
        last.pause();
        assertEquals(new File(root, "sub").getAbsolutePath(), page(start()).getPath());
        ((CheckBoxPreference) s.findPreference(s.getString(R.string.settings_remember_last_folder_key))).setChecked(false);
        assertEquals(root.getAbsolutePath(), page(start()).getPath());
    }

    @Test
    public void clearCacheAndClearSearchHistory() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        File cache = app.getExternalCacheDir();
        new File(cache, "dl").mkdirs();
        new File(cache, "temp").mkdirs();
        BrowseJobsTest.write(new File(cache, "one.bin"), new byte[5]);
        BrowseJobsTest.write(new File(cache, "dl/two.bin"), new byte[5]);
        BrowseJobsTest.write(new File(cache, "temp/work.bin"), new byte[5]);
        Uri suggestions = Uri.parse("content://fc.manager.providers.SuggestionProvider/suggestions");
        ContentValues query = new ContentValues();
        query.put("query", "holiday");
        query.put("display1", "holiday");
        query.put("date", 1L);
        app.getContentResolver().insert(suggestions, query);

        // Over the size set, the app trims the oldest cached files when it starts.
        ((ListPreference) s.findPreference(s.getString(R.string.settings_cache_size_key))).setValue("26214400");
        try (RandomAccessFile older = new RandomAccessFile(new File(cache, "older.bin"), "rw");
                RandomAccessFile newer = new RandomAccessFile(new File(cache, "newer.bin"), "rw")) {
            older.setLength(20 << 20);
            newer.setLength(10 << 20);
        }
        new File(cache, "older.bin").setLastModified(1000000000000L);
        start();
        runService(ClearCacheService.class);
        assertTrue(new File(cache, "newer.bin").exists() && !new File(cache, "older.bin").exists());

        Preference clearCache = s.findPreference(s.getString(R.string.settings_cache_clear_key));
        clearCache.getOnPreferenceClickListener().onPreferenceClick(clearCache);
        runService(ClearCacheService.class);
        assertFalse(new File(cache, "one.bin").exists() || new File(cache, "dl/two.bin").exists()
                || new File(cache, "newer.bin").exists());
        assertTrue(new File(cache, "temp/work.bin").exists());

        Preference clearHistory = s.findPreference(s.getString(R.string.settings_clear_search_history_key));
        clearHistory.getOnPreferenceClickListener().onPreferenceClick(clearHistory);
        try (Cursor c = app.getContentResolver().query(suggestions, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void ratePromptAtTheTenthOpeningAndLaterStartsTheCountAgain() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("file.manager.android.PREF_OPENED_TIMES", 8).commit();
        assertNull(start().getSupportFragmentManager().findFragmentByTag("rate_us_dialog"));
        MainActivity a = start();
        DialogFragment rate = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("rate_us_dialog");
        ((AlertDialog) rate.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("file.manager.android.PREF_OPENED_TIMES", -1));
        assertNull(start().getSupportFragmentManager().findFragmentByTag("rate_us_dialog"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("file.manager.android.PREF_OPENED_TIMES", 9).commit();
        a = start();
        rate = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("rate_us_dialog");
        ((AlertDialog) rate.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("market://details?id=fc.manager"));
    }
}
