/*
 * Builds a small tree under app storage, sets it as the home folder preference and opens
 * MainActivity on it. Tests then drive the directory page through taps, long presses, menu picks
 * and refreshes. The static helpers here (home, write, idle, page, names, tap, started, press,
 * okOn) are also used by the other job tests through a static import. The tree has an empty
 * folder, a folder holding one file, a hidden file, a text file, a PNG and a zip, with set sizes
 * and modified times so each sort has a known answer. Media answers media-store queries with a
 * single row, and User reacts to DeleteService's first progress event by reopening the progress
 * dialog from its notification and pressing stop.
 */
package fc.manager.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.*;

import de.greenrobot.event.EventBus;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.activities.ScreenshotsActivity;
import fc.manager.fragments.*;
import fc.manager.services.DeleteService;
import fc.manager.storage.AudioFile;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Jobs 1, 2, 3, 15 and 17 of issue 10: browse, open, select, sort, background jobs. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    /**
     * Decoded with Base64 flags 0 and written as c.png and cover.jpg, so those files hold real
     * image bytes.
     */
    static final byte[] PNG /* one pixel */ = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", 0);
    private Context app;
    private File root;
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /** A folder "home" with "sub" in it, set as the home folder. */
    static File home() {
        // Set here so any caller that builds its tree through home also gets inline AsyncTasks.
        // commit writes the preference at once, before the activity reads it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context app = RuntimeEnvironment.getApplication();
        File root = new File(app.getFilesDir(), "home");
        // mkdirs creates both home and sub in one call.
        new File(root, "sub").mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_home_folder_key), root.getAbsolutePath()).commit();
        return root;
    }

    @Before
    public void makeTree() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = home();
        new File(root, "empty").mkdirs();
        // a.txt has 30 bytes, which the size sort assertions show to be less than the PNG, which
        // in turn is less than the zip.
        write(new File(root, "a.txt"), new byte[30]);
        write(new File(root, ".hidden"), new byte[1]);
        write(new File(root, "sub/inner.txt"), new byte[1]);
        write(new File(root, "c.png"), PNG);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "b.zip")))) {
            zip.putNextEntry(new ZipEntry("in.txt"));
            byte[] noise = new byte[2000];
            // The fixed seed gives the same bytes on every run, and random bytes barely compress,
            // which keeps b.zip the largest file.
            new Random(1).nextBytes(noise);
            zip.write(noise);
        }
        // Times in milliseconds: b.zip is oldest, c.png is in the middle and a.txt is newest, so
        // sorting by time ascending gives b.zip, c.png, a.txt.
        new File(root, "a.txt").setLastModified(3000000000000L);
        new File(root, "b.zip").setLastModified(1000000000000L);
        new File(root, "c.png").setLastModified(2000000000000L);
        // ACTION_MAIN with no path extra opens the home folder set above.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        a = controller.get();
        idle();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    static void write(File f, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /**
     * Runs every task queued on the main looper that is already due, without moving the clock
     * forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the fragment at the pager's current position; the other test classes also use this for
     * their own pages.
     */
    static DirFragment page(MainActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
        return (DirFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    static List<String> names(MainActivity a) {
        List<String> names = new ArrayList<String>();
        for (IFile f : page(a).getFiles()) {
            names.add(f.getName());
        }
        return names;
    }

    static void tap(MainActivity a, String name) {
        ListView list = page(a).getListView();
        // The file's index in getFiles is used as the list position and as the id; a missing name
        // gives -1.
        int i = names(a).indexOf(name);
        list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    /** The next start of this service, past the others the app started. */
    static Intent started(Class<?> service) {
        // Scans starts recorded on the application, so services started from any context are
        // found; each call consumes one start.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!service.getName().equals(i.getComponent().getClassName())) {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return i;
    }

    static void press(FragmentActivity a, String tag, int button) {
        // The first idle lets the dialog fragment be committed and create its dialog; the second
        // runs whatever the click posts.
        idle();
        ((AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog())
                .getButton(button).performClick();
        idle();
    }

    static void okOn(FragmentActivity a, String tag) {
        press(a, tag, AlertDialog.BUTTON_POSITIVE);
    }

    private void longPress(String name) {
        ListView list = page(a).getListView();
        int i = names(a).indexOf(name);
        // The listener is called directly with a null view, as a long press on row i would call
        // it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        idle();
    }

    private ActionMode mode() throws Exception {
        // getDeclaredField does not look at superclasses, so the lookup names
        // AbstractFilesListFragment, where the field is declared, not the page's own class.
        Field f = AbstractFilesListFragment.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(page(a));
    }

    private boolean shown(int id) {
        return page(a).getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean visible(int item) throws Exception {
        return mode().getMenu().findItem(item).isVisible();
    }

    private String count() throws Exception {
        return mode().getTitle().toString().trim();
    }

    @Test
    public void browseShowsHiddenFilesPerSettingEmptyAndMissingFolders() {
        // Folders come first, each group sorted by name, and .hidden is left out while the setting
        // is off.
        assertEquals(Arrays.asList("empty", "sub", "a.txt", "b.zip", "c.png"), names(a));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_hidden_files_key), true).commit();
        // onRefresh reloads the folder, so the changed setting takes effect.
        page(a).onRefresh();
        idle();
        assertTrue(names(a).contains(".hidden"));

        // Opening an empty folder shows the empty view and not the error view.
        tap(a, "empty");
        assertTrue(shown(R.id.layoutEmpty));
        assertFalse(shown(R.id.layoutError));
        // A folder gone from under the list: the pull to refresh shows the error view.
        new File(root, "empty").delete();
        page(a).onRefresh();
        idle();
        assertTrue(shown(R.id.layoutError));
        assertEquals(app.getString(R.string.message_folder_not_existing),
                ((TextView) page(a).getView().findViewById(R.id.errorTextView)).getText().toString());
    }

    @Test
    public void openFileGoesToViewerExtractorAppOrOpenAs() {
        // A PNG opens in the app's own viewer, and a zip offers the extract dialog.
        tap(a, "c.png");
        assertEquals(ScreenshotsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        tap(a, "b.zip");
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("extract_zip_dialog"));

        tap(a, "a.txt");
        // A text file gets ACTION_VIEW with a content URI and the text/plain type.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());

        // No app takes it: "open as" is offered, and "text" opens it as text.
        shadowOf(a.getApplication()).checkActivities(true);
        tap(a, "a.txt");
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("open_file_with_dialog"));
        shadowOf(a.getApplication()).checkActivities(false);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("text/*", shadowOf(a).getNextStartedActivity().getType());
    }

    @Test
    public void selectionCountsItemsAndOffersTheActionsThatApply() throws Exception {
        // The list's window position is taken before and after the mode starts.
        int[] list = new int[2], listInMode = new int[2];
        page(a).getListView().getLocationInWindow(list);
        longPress("a.txt");
        assertEquals("1", count());
        // The mode's bar lies over the toolbar; the list stays where it was.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        page(a).getListView().getLocationInWindow(listInMode);
        assertArrayEquals(list, listInMode);
        // Home and back: the "+" button stays hidden while items are selected.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, a.findViewById(R.id.main_fab).getVisibility());
        // With one text file selected, rename and share are offered, but bookmark and wallpaper
        // are not.
        assertTrue(visible(R.id.menu_rename) && visible(R.id.menu_share));
        assertFalse(visible(R.id.menu_add_bookmark) || visible(R.id.menu_set_wallpaper));

        // Two items hide rename but keep share; adding a folder then hides share.
        tap(a, "c.png");
        assertEquals("2", count());
        assertFalse(visible(R.id.menu_rename));
        assertTrue(visible(R.id.menu_share));
        tap(a, "sub");
        assertEquals("3", count());
        assertFalse(visible(R.id.menu_share));
        // A tap on the footer row selects nothing.
        page(a).getListView().performItemClick(null, 5, 5);
        assertEquals(3, page(a).getSelectedSize());

        // Select all gives 5, the shown entries only; the second pick clears the selection and
        // ends the mode. After a second of idle time the "+" button is back.
        mode().getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertEquals("5", count());
        mode().getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertNull(mode());
        assertEquals(0, page(a).getSelectedSize());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_fab).getVisibility());
    }

    @Test
    public void selectionComesBackAfterTheActivityIsRecreated() throws Exception {
        longPress("a.txt");
        tap(a, "sub");
        // recreate destroys the activity and builds a new one from the saved state, so the field
        // must be read again.
        controller.recreate();
        a = controller.get();
        idle();
        assertEquals(2, page(a).getSelectedSize());
        assertEquals("2", count());
        // "sub" is matched again by its path, so it counts as a folder: no share.
        assertFalse(visible(R.id.menu_share));
    }

    /** The device's media store: one track, in the folder given, or none while track is null. */
    public static class Media extends ContentProvider {
        /**
         * Static, so the value outlives provider instances; it is set before the provider is
         * registered.
         */
        public static File track;

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are whatever the caller's projection names, and the row fills the first
            // two with path and then name. MatrixCursor.addRow throws if the projection does not
            // have exactly two columns.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            if (track != null) c.addRow(new Object[] {track.getAbsolutePath(), track.getName()});
            return c;
        }
    }

    @Test
    public void musicAsHomeListsItsFoldersAndKeepsTheMusicViewInThem() throws Exception {
        // The track lies in "Hits 2010", which also holds a subfolder with an mp3 and a JPEG.
        File hits = new File(Environment.getExternalStorageDirectory(), "Hits 2010");
        new File(hits, "cd1").mkdirs();
        Media.track = new File(hits, "a.mp3");
        write(Media.track, new byte[1]);
        write(new File(hits, "cd1/b.mp3"), new byte[1]);
        write(new File(hits, "cover.jpg"), PNG);
        // "media" is the MediaStore authority, so the app's media-store queries reach Media.
        Robolectric.setupContentProvider(Media.class, "media");
        String home = Environment.getExternalStorageDirectory() + "/" + AudioFile.AUDIO;
        // The home folder becomes external storage followed by AudioFile.AUDIO.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.settings_home_folder_key), home).commit();
        // A second activity is built so it reads the new home preference; it is torn down at the
        // end of this test.
        ActivityController<MainActivity> music = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        assertEquals(home, page(music.get()).getPath());
        // Only the folder that holds the reported track is listed at the music home.
        assertEquals(Arrays.asList("Hits 2010"), names(music.get()));

        tap(music.get(), "Hits 2010");
        // Inside it, the subfolder and the mp3 are listed and the JPEG is not, so the music view
        // carries into the folder.
        assertEquals(Arrays.asList("cd1", "a.mp3"), names(music.get()));
        music.pause().stop().destroy();
    }

    private void sortBy(int which) {
        shadowOf(a).clickMenuItem(R.id.main_menu_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    @Test
    public void sortByKeyAndOrderPerFolderWhenSet() {
        // Files sort by size ascending, a.txt (30 bytes), c.png, b.zip, while folders stay first;
        // picking size again reverses the files.
        sortBy(1);
        assertEquals(Arrays.asList("empty", "sub", "a.txt", "c.png", "b.zip"), names(a));
        sortBy(1);
        assertEquals(Arrays.asList("empty", "sub", "b.zip", "c.png", "a.txt"), names(a));
        // Index 2 sorts by modified time ascending; index 3 gives c.png, a.txt, b.zip, which
        // follows the extension order png, txt, zip.
        sortBy(2);
        assertEquals(Arrays.asList("b.zip", "c.png", "a.txt"), names(a).subList(2, 5));
        sortBy(3);
        assertEquals(Arrays.asList("c.png", "a.txt", "b.zip"), names(a).subList(2, 5));

        // Per folder: this folder starts by name, descending when picked again; the subfolder's
        // own sort leaves it so.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_per_folder_sorting_key), true).commit();
        // Folders and files both come out in descending name order: sub before empty, and c.png
        // before b.zip before a.txt.
        sortBy(0);
        assertEquals(Arrays.asList("sub", "empty", "c.png", "b.zip", "a.txt"), names(a));
        tap(a, "sub");
        assertEquals(Arrays.asList("inner.txt"), names(a));
        sortBy(1);
        // Going back and refreshing shows the home folder in the same order, whatever sort sub was
        // given.
        a.onBackPressed();
        page(a).onRefresh();
        idle();
        assertEquals(Arrays.asList("sub", "empty", "c.png", "b.zip", "a.txt"), names(a));
    }

    /** Runs on the service's thread when it reports the first item, as the user taps. */
    public class User {
        public void onEvent(DeleteService.EventUpdate update) {
            // Unregistering first means only the first update triggers the taps below.
            EventBus.getDefault().unregister(this);
            Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.string.notifications_delete);
            // Delivering the notification's saved intent as a new intent reopens the progress
            // dialog, whose negative button stops the job.
            controller.newIntent(shadowOf(ongoing.contentIntent).getSavedIntent());
            press(a, "progress_dialog", AlertDialog.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void backgroundJobLeavesNotificationWhichReopensTheDialogAndStopEndsIt() {
        Tools.deleteFiles(a, new ArrayList<String>(Arrays.asList(new File(root, "a.txt").getAbsolutePath(),
                new File(root, "b.zip").getAbsolutePath())), root.getAbsolutePath());
        idle();
        okOn(a, "deleting_dialog");
        // Priority 2000 puts User ahead of other subscribers that have a lower priority.
        EventBus.getDefault().register(new User(), 2000);

        // The service runs on this thread, and User stops it after it reports the first item.
        Robolectric.buildIntentService(DeleteService.class, started(DeleteService.class)).create().handleIntent().destroy();
        idle();
        // The first path was deleted before the stop; the second was never reached.
        assertFalse(new File(root, "a.txt").exists());
        assertTrue(new File(root, "b.zip").exists());
    }
}
