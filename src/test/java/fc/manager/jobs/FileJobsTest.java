package fc.manager.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.fragments.AbstractFilesListFragment;
import fc.manager.fragments.DirFragment;
import fc.manager.services.CompressService;
import fc.manager.services.DeleteService;
import fc.manager.services.PasteService;
import fc.manager.storage.IFile;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.view.ViewPager;

/** The file jobs run from the list's action mode and dialogs, on files made here. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    private FileExplorerApp app;
    private File root;
    private MainActivity a;

    @Before
    public void makeTree() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        root = new File(app.getFilesDir(), "home");
        write("a.txt", "aaa");
        write("b.txt", "bb");
        write("d/in.txt", "inner");
        new File(root, "dest").mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_home_folder_key), root.getAbsolutePath()).commit();
        a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
    }

    private File write(String name, String text) throws Exception {
        File f = new File(root, name);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    private static void idle() {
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

    /** A tap on a row (in selection mode it adds or drops the row). */
    private void tap(String name) {
        ListView list = page().getListView();
        int i = names().indexOf(name);
        list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    /** A long press on the first name, taps on the others. */
    private void select(String... names) {
        ListView list = page().getListView();
        int i = names().indexOf(names[0]);
        page().onItemLongClick(list, list.getChildAt(i), i, i);
        for (int n = 1; n < names.length; n++) {
            tap(names[n]);
        }
    }

    private ActionMode mode() throws Exception {
        Field f = AbstractFilesListFragment.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(page());
    }

    private void action(int id) throws Exception {
        mode().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void press(String tag, int button) {
        dialog(tag).getButton(button).performClick();
        idle();
    }

    private void runService(Class<? extends IntentService> service) {
        Intent started = shadowOf(app).getNextStartedService();
        while (!service.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildIntentService(service, started).create().handleIntent();
        idle();
    }

    private String snackbar() {
        return ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private String text(String name) throws Exception {
        return FileUtils.readFileToString(new File(root, name), "UTF-8");
    }

    @Test
    public void newFolderRefusesAnEmptyOrTakenName() {
        for (String name : new String[]{"", "d"}) {
            a.findViewById(R.id.main_fab).performClick();
            AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText(name);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            runService(fc.manager.services.FolderService.class);
            assertEquals(a.getString(R.string.message_cannot_create_folder), snackbar());
        }
        assertEquals(Arrays.asList("d", "dest", "a.txt", "b.txt"), names());
    }

    private void rename(String from, String to) throws Exception {
        select(from);
        action(R.id.menu_rename);
        ((EditText) dialog("rename_dialog").findViewById(R.id.file_edit)).setText(to);
        press("rename_dialog", DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void renameAFileAndAFolderButNotOntoATakenName() throws Exception {
        rename("a.txt", "c.txt");
        rename("d", "e");
        assertEquals(Arrays.asList("dest", "e", "b.txt", "c.txt"), names());
        assertEquals("inner", text("e/in.txt"));

        rename("b.txt", "c.txt");
        assertEquals(a.getString(R.string.message_cannot_rename), ShadowToast.getTextOfLatestToast());
        assertEquals("bb", text("b.txt"));
        assertEquals("aaa", text("c.txt"));
    }

    @Test
    public void deleteSeveralAfterTheConfirm() throws Exception {
        select("a.txt", "b.txt", "d");
        action(R.id.menu_delete);
        assertEquals(a.getString(R.string.message_delete_files_and_dir, "2"),
                shadowOf(dialog("delete_files_dialog")).getMessage().toString());
        press("delete_files_dialog", DialogInterface.BUTTON_POSITIVE);
        runService(DeleteService.class);

        assertEquals(Arrays.asList("dest"), names());
        assertEquals(a.getString(R.string.message_deleted_ok, 3), snackbar());
        assertEquals(Arrays.asList("dest"), Arrays.asList(root.list()));
    }

    private void paste() {
        shadowOf(a).clickMenuItem(R.id.main_menu_paste);
        idle();
    }

    @Test
    public void copyThenPasteAsksOnEachCollision() throws Exception {
        write("dest/a.txt", "old a");
        write("dest/d/old.txt", "old");
        select("a.txt", "b.txt", "d");
        action(R.id.menu_copy);
        tap("dest");
        paste();
        // a.txt: replace; d: keep both; b.txt did not collide.
        assertTrue(dialog("file_collision_dialog").isShowing());
        press("file_collision_dialog", DialogInterface.BUTTON_NEUTRAL);
        press("file_collision_dialog", DialogInterface.BUTTON_POSITIVE);
        runService(PasteService.class);

        assertEquals(Arrays.asList("d", "d 2", "a.txt", "b.txt"), names());
        assertEquals("aaa", text("dest/a.txt"));
        assertEquals("bb", text("dest/b.txt"));
        assertEquals("old", text("dest/d/old.txt"));
        assertEquals("inner", text("dest/d 2/in.txt"));
        assertEquals("aaa", text("a.txt"));
    }

    @Test
    public void cutThenPasteKeepsBothForAllAndRemovesTheSources() throws Exception {
        write("dest/a.txt", "old a");
        write("dest/b.txt", "old b");
        select("a.txt", "b.txt");
        action(R.id.menu_cut);
        tap("dest");
        paste();
        CheckBox all = (CheckBox) dialog("file_collision_dialog").findViewById(R.id.apply_all_checkBox);
        all.setChecked(true);
        press("file_collision_dialog", DialogInterface.BUTTON_POSITIVE);
        runService(PasteService.class);

        assertEquals(Arrays.asList("a 2.txt", "a.txt", "b 2.txt", "b.txt"), names());
        assertEquals("aaa", text("dest/a 2.txt"));
        assertEquals("old b", text("dest/b.txt"));
        assertFalse(new File(root, "a.txt").exists());
        assertFalse(new File(root, "b.txt").exists());
    }

    @Test
    public void aFolderIsNotPastedIntoItself() throws Exception {
        select("d");
        action(R.id.menu_copy);
        tap("d");
        paste();
        assertEquals(a.getString(R.string.message_cannot_paste_into_itself), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("in.txt"), names());
    }

    @Test
    public void compressTheSelectionToAZip() throws Exception {
        select("a.txt", "d");
        action(R.id.menu_compress);
        press("compress_files_dialog", DialogInterface.BUTTON_POSITIVE);
        runService(CompressService.class);

        assertTrue(names().contains("archive.zip"));
        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(root, "archive.zip"));
        List<String> entries = new ArrayList<String>();
        for (java.util.zip.ZipEntry e : java.util.Collections.list(zip.entries())) {
            entries.add(e.getName());
        }
        zip.close();
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("a.txt", "d/in.txt")));
    }
}
