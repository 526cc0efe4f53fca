/*
 * Drives MainActivity under Robolectric against a real folder tree in the app's files directory,
 * set as the home folder. AsyncTasks run inline and the main looper is idled after each step, so
 * listings are ready when an assert runs. Services that the activity starts are not run on their
 * own; runService finds the queued start and runs it by hand. The helpers page, names and click
 * all act on the fragment at the pager's current item.
 */
package fc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import fc.manager.adapters.Bookmark;
import fc.manager.fragments.DirFragment;
import fc.manager.jobs.BrowseJobsTest;
import fc.manager.services.DeleteService;
import fc.manager.services.FolderService;
import fc.manager.services.PasteService;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private FileExplorerApp app;
    private File root;

    @Before
    public void makeTree() throws Exception {
        // Runs each AsyncTask on the calling thread, so folder loading finishes before the test
        // continues.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        // Every test starts from home/a.txt and home/sub/inner.txt.
        root = new File(app.getFilesDir(), "home");
        new File(root, "sub").mkdirs();
        assertTrue(new File(root, "a.txt").createNewFile());
        assertTrue(new File(root, "sub/inner.txt").createNewFile());
        // The home folder setting makes MainActivity open root when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_home_folder_key), root.getAbsolutePath()).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start(Intent intent) {
        // setup takes the activity through create, start, resume and visible before the looper is
        // idled.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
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

    private static void click(MainActivity a, String name) {
        ListView list = page(a).getListView();
        // The position comes from the names list, so it relies on the list view showing files in
        // getFiles order.
        int i = names(a).indexOf(name);
        list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    private void runService(Class<? extends android.app.IntentService> service) {
        Intent started = shadowOf(app).getNextStartedService();
        // Skips other queued service starts until it reaches one for the requested class.
        while (!service.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // handleIntent runs the service's work on the test thread, and the following idle delivers
        // whatever it posted back.
        Robolectric.buildIntentService(service, started).create().handleIntent().destroy();
        idle();
    }

    @Test
    public void subfolderOpensInANewTabAndBackReturns() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        // Folders are listed before files.
        assertEquals(Arrays.asList("sub", "a.txt"), names(a));

        click(a, "sub");
        TabLayout tabs = (TabLayout) a.findViewById(R.id.main_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("sub", tabs.getTabAt(1).getText().toString());
        assertEquals(Arrays.asList("inner.txt"), names(a));
        assertTrue(a.isInPath(new File(root, "sub").getAbsolutePath()));

        // Back shows the parent tab, keeping the subfolder's; then it asks once more before leaving.
        a.onBackPressed();
        assertEquals(root.getAbsolutePath(), a.getCurrentPath());
        assertEquals(2, tabs.getTabCount());
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void newFolderIsMadeAndListed() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        a.findViewById(R.id.main_fab).performClick();
        // The floating button opens a name prompt whose view is the EditText.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("made");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The folder exists only once FolderService has run; the dialog only queues it.
        runService(FolderService.class);

        assertTrue(new File(root, "made").isDirectory());
        assertTrue(names(a).contains("made"));
    }

    @Test
    public void copiedFileIsPastedIntoTheCurrentFolder() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        // The clipboard holds absolute paths, and setIsCut(false) marks the paste as a copy.
        app.setSelectedForPaste(new ArrayList<String>(Arrays.asList(new File(root, "a.txt").getAbsolutePath())));
        app.setIsCut(false);
        click(a, "sub");
        shadowOf(a).clickMenuItem(R.id.main_menu_paste);
        idle();
        runService(PasteService.class);

        assertTrue(new File(root, "sub/a.txt").exists());
        assertTrue(new File(root, "a.txt").exists());
        // After pasting, the current tab shows sub with the copy added.
        assertEquals(Arrays.asList("a.txt", "inner.txt"), names(a));

        // A cut moves the file and empties the clipboard.
        app.setIsCut(true);
        // Removes the earlier copy, so sub holds only inner.txt again before the move.
        new File(root, "sub/a.txt").delete();
        shadowOf(a).clickMenuItem(R.id.main_menu_paste);
        idle();
        runService(PasteService.class);
        assertFalse(new File(root, "a.txt").exists());
        assertEquals(Arrays.asList("a.txt", "inner.txt"), names(a));
        // After a cut, the clipboard is cleared.
        assertNull(app.getSelectedForPaste());
    }

    @Test
    public void currentFolderIsBookmarkedAndAddedToTheHomeScreen() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        shadowOf(a).clickMenuItem(R.id.main_menu_bookmark);

        List<Bookmark> custom = Bookmark.getCustomBookmarks(a);
        // Exactly one custom bookmark, the home folder, exists after the menu click.
        assertEquals(1, custom.size());
        assertEquals(root.getAbsolutePath(), custom.get(0).getPath());

        // Added to the home screen, its shortcut opens the folder.
        shadowOf(a).clickMenuItem(R.id.main_menu_home);
        // Picks the first broadcast carrying the launcher's install-shortcut action.
        Intent shortcut = shadowOf(a.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(root.getAbsolutePath(), open.getStringExtra("file.manager.activities.EXTRA_PATH"));
    }

    @Test
    public void pickModeReturnsTheTappedFile() {
        // A media store that holds no row for the file.
        BrowseJobsTest.Media.track = null;
        // Registers BrowseJobsTest.Media as the provider for the "media" authority, which the
        // platform media store uses.
        Robolectric.setupContentProvider(BrowseJobsTest.Media.class, "media");
        // A GET_CONTENT request for any type puts the activity in pick mode.
        MainActivity a = start(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
        assertTrue(a.isGetFile());
        click(a, "a.txt");

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("a.txt", shadowOf(a).getResultIntent().getStringExtra(Intent.EXTRA_TITLE));
        assertNotNull(shadowOf(a).getResultIntent().getData());
        // A plain content request gets no ringtone URI in its result.
        assertNull(shadowOf(a).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
    }

    @Test
    public void deleteFinishedClosesTheFolderTabAndRefreshes() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        click(a, "sub");
        // Queues DeleteService for sub while sub is the open tab, with root given as the current
        // folder.
        Tools.deleteFiles(a, new ArrayList<String>(Arrays.asList(new File(root, "sub").getAbsolutePath())), root.getAbsolutePath());
        runService(DeleteService.class);

        // The tab of the deleted folder is closed, leaving only root.
        assertEquals(1, ((TabLayout) a.findViewById(R.id.main_tabs)).getTabCount());
        assertEquals(root.getAbsolutePath(), a.getCurrentPath());
        assertEquals(Arrays.asList("a.txt"), names(a));
    }
}
