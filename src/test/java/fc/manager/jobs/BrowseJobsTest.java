package fc.manager.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.activities.ScreenshotsActivity;
import fc.manager.fragments.AbstractFilesListFragment;
import fc.manager.fragments.DirFragment;
import fc.manager.services.DeleteService;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 1, 2, 3, 15 and 17 of issue 10: browse, open, select, sort, background jobs. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    private FileExplorerApp app;
    private File root;
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void makeTree() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        root = new File(app.getFilesDir(), "home");
        new File(root, "sub").mkdirs();
        new File(root, "empty").mkdirs();
        write(new File(root, "a.txt"), new byte[30]);
        write(new File(root, ".hidden"), new byte[1]);
        write(new File(root, "sub/inner.txt"), new byte[1]);
        try (FileOutputStream out = new FileOutputStream(new File(root, "c.png"))) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "b.zip")))) {
            zip.putNextEntry(new ZipEntry("in.txt"));
            byte[] noise = new byte[2000];
            new java.util.Random(1).nextBytes(noise);
            zip.write(noise);
        }
        new File(root, "a.txt").setLastModified(3000000000000L);
        new File(root, "b.zip").setLastModified(1000000000000L);
        new File(root, "c.png").setLastModified(2000000000000L);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_home_folder_key), root.getAbsolutePath()).commit();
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DirFragment page() {
        ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
        return (DirFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (IFile f : page().getFiles()) {
            names.add(f.getName());
        }
        return names;
    }

    private void tap(String name) {
        ListView list = page().getListView();
        int i = names().indexOf(name);
        list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    private void longPress(String name) {
        ListView list = page().getListView();
        int i = names().indexOf(name);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
        idle();
    }

    private ActionMode mode() throws Exception {
        Field f = AbstractFilesListFragment.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(page());
    }

    private boolean shown(int id) {
        return page().getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean visible(int item) throws Exception {
        return mode().getMenu().findItem(item).isVisible();
    }

    @Test
    public void browseShowsHiddenFilesPerSettingEmptyAndMissingFolders() {
        assertEquals(Arrays.asList("empty", "sub", "a.txt", "b.zip", "c.png"), names());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_hidden_files_key), true).commit();
        page().onRefresh();
        idle();
        assertTrue(names().contains(".hidden"));

        tap("empty");
        assertTrue(shown(R.id.layoutEmpty));
        assertFalse(shown(R.id.layoutError));
        // A folder gone from under the list: the pull to refresh shows the error view.
        new File(root, "empty").delete();
        page().onRefresh();
        idle();
        assertTrue(shown(R.id.layoutError));
        assertEquals(app.getString(R.string.message_folder_not_existing),
                ((TextView) page().getView().findViewById(R.id.errorTextView)).getText().toString());
    }

    @Test
    public void openFileGoesToViewerExtractorAppOrOpenAs() {
        tap("c.png");
        assertEquals(ScreenshotsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        tap("b.zip");
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("extract_zip_dialog"));
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("extract_zip_dialog")).dismiss();
        idle();

        tap("a.txt");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());

        // No app takes it: "open as" is offered, and "text" opens it as text.
        shadowOf(app).checkActivities(true);
        tap("a.txt");
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("open_file_with_dialog"));
        shadowOf(app).checkActivities(false);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent as = shadowOf(app).getNextStartedActivity();
        assertEquals("text/*", as.getType());
    }

    @Test
    public void selectionCountsItemsAndOffersTheActionsThatApply() throws Exception {
        longPress("a.txt");
        assertEquals("1", mode().getTitle().toString().trim());
        assertTrue(visible(R.id.menu_rename) && visible(R.id.menu_share));
        assertFalse(visible(R.id.menu_add_bookmark) || visible(R.id.menu_set_wallpaper));

        tap("c.png");
        assertEquals("2", mode().getTitle().toString().trim());
        assertFalse(visible(R.id.menu_rename));
        assertTrue(visible(R.id.menu_share));
        tap("sub");
        assertEquals("3", mode().getTitle().toString().trim());
        assertFalse(visible(R.id.menu_share));
        // A tap on the footer row selects nothing.
        ListView list = page().getListView();
        list.performItemClick(null, 5, 5);
        assertEquals(3, page().getSelectedSize());

        mode().getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertEquals("5", mode().getTitle().toString().trim());
        mode().getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertNull(mode());
        assertEquals(0, page().getSelectedSize());
    }

    private void sortBy(int which) {
        shadowOf(a).clickMenuItem(R.id.main_menu_sort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
        idle();
    }

    @Test
    public void sortByKeyAndOrderPerFolderWhenSet() {
        sortBy(1);
        assertEquals(Arrays.asList("empty", "sub", "a.txt", "c.png", "b.zip"), names());
        sortBy(1);
        assertEquals(Arrays.asList("empty", "sub", "b.zip", "c.png", "a.txt"), names());
        sortBy(2);
        assertEquals(Arrays.asList("b.zip", "c.png", "a.txt"), names().subList(2, 5));
        sortBy(3);
        assertEquals(Arrays.asList("c.png", "a.txt", "b.zip"), names().subList(2, 5));

        // Per folder: this folder starts by name, descending when picked again; the subfolder's
        // own sort leaves it so.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_per_folder_sorting_key), true).commit();
        sortBy(0);
        assertEquals(Arrays.asList("sub", "empty", "c.png", "b.zip", "a.txt"), names());
        tap("sub");
        assertEquals(Arrays.asList("inner.txt"), names());
        sortBy(1);
        a.onBackPressed();
        page().onRefresh();
        idle();
        assertEquals(Arrays.asList("sub", "empty", "c.png", "b.zip", "a.txt"), names());
    }

    /** Runs on the service's thread when it reports the first item, as the user taps. */
    public class User {
        public void onEvent(DeleteService.EventUpdate update) {
            EventBus.getDefault().unregister(this);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification ongoing = shadowOf(nm).getNotification(R.string.notifications_delete);
            controller.newIntent(shadowOf(ongoing.contentIntent).getSavedIntent());
            idle();
            AlertDialog reopened = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                    .findFragmentByTag("progress_dialog")).getDialog();
            reopened.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }
    }

    @Test
    public void backgroundJobLeavesNotificationWhichReopensTheDialogAndStopEndsIt() {
        Tools.deleteFiles(a, new ArrayList<String>(Arrays.asList(new File(root, "a.txt").getAbsolutePath(),
                new File(root, "b.zip").getAbsolutePath())), root.getAbsolutePath());
        idle();
        DialogFragment progress = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("deleting_dialog");
        ((AlertDialog) progress.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        EventBus.getDefault().register(new User(), 2000);

        Intent started = shadowOf(app).getNextStartedService();
        while (!DeleteService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildIntentService(DeleteService.class, started).create().handleIntent().destroy();
        idle();
        assertFalse(new File(root, "a.txt").exists());
        assertTrue(new File(root, "b.zip").exists());
    }
}
