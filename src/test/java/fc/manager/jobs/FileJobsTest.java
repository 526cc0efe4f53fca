/*
 * Drives the file manager's main activity under Robolectric against a small tree written under the
 * app's files dir: home with a.txt, b.txt, d/in.txt and an empty dest. Each test selects rows on
 * the current DirFragment of the pager, fires an action-mode menu item and answers the dialog
 * found by its fragment tag. It then runs the IntentService the UI started and checks the listing,
 * the files on disk, the snackbar or the toast. AsyncTasks run inline and idle() drains the main
 * looper, so the steps go in order: select, action, press, runService. Archives for extraction are
 * built on the spot with zip4j, commons-compress and a hand-laid RAR writer.
 */
package fc.manager.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import fc.manager.services.DownloadService;
import fc.manager.services.ExtractService;
import fc.manager.services.FolderService;
import fc.manager.services.PasteService;
import fc.manager.services.SetWallpaperService;
import fc.manager.services.SizeService;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.view.ViewPager;

/** The file jobs run from the list's action mode and dialogs, on files made here. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    private FileExplorerApp app;
    private File root;
    /**
     * The activity built in makeTree; every helper finds views, fragments and started intents
     * through it.
     */
    private MainActivity a;

    @Before
    public void makeTree() throws Exception {
        // Runs each AsyncTask's work at once on the calling thread, so background work the UI
        // starts has finished when the click returns; one test swaps in its own executor to hold
        // the work back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        root = new File(app.getFilesDir(), "home");
        write("a.txt", "aaa");
        write("b.txt", "bb");
        write("d/in.txt", "inner");
        new File(root, "dest").mkdirs();
        // The home folder preference has to be stored before the activity is built so the first
        // page lists root; commit() writes it synchronously, where apply() would not.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_home_folder_key), root.getAbsolutePath()).commit();
        a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Drains what setup posted so the first listing is in place before a test reads it.
        idle();
    }

    private File write(String name, String text) throws Exception {
        File f = new File(root, name);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    private static void idle() {
        // Helpers call this after each UI step so listeners, refreshes and results posted from
        // services have run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DirFragment page() {
        ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
        // Looked up again on every call, so after a tap opens a folder the helpers see whatever
        // page is current.
        return (DirFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        // Names come in the fragment's own order; with the default settings folders come first,
        // e.g. d, dest, a.txt, b.txt.
        for (IFile f : page().getFiles()) {
            names.add(f.getName());
        }
        return names;
    }

    /** A tap on a row (in selection mode it adds or drops the row). */
    private void tap(String name) {
        ListView list = page().getListView();
        // The index in names() doubles as the child index of the ListView, which holds while every
        // row is on screen; an unknown name gives -1.
        int i = names().indexOf(name);
        list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    /** A long press on the first name, taps on the others. */
    private void select(String... names) {
        ListView list = page().getListView();
        int i = names().indexOf(names[0]);
        // The long press is called on the fragment directly to start selection mode with the first
        // row; each further name is toggled by a tap.
        page().onItemLongClick(list, list.getChildAt(i), i, i);
        for (int n = 1; n < names.length; n++) {
            tap(names[n]);
        }
    }

    private ActionMode mode() throws Exception {
        // The action mode is held in a field of AbstractFilesListFragment and read by reflection.
        Field f = AbstractFilesListFragment.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(page());
    }

    private void action(int id) throws Exception {
        // Runs the item as if picked from the action bar; the idle afterwards lets any dialog it
        // opens be attached.
        mode().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private AlertDialog dialog(String tag) {
        // Each dialog is a DialogFragment found by tag; an unknown tag makes this throw a
        // NullPointerException.
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void press(String tag, int button) {
        dialog(tag).getButton(button).performClick();
        idle();
    }

    private void runService(Class<? extends IntentService> service) {
        Intent started = shadowOf(app).getNextStartedService();
        // Each getNextStartedService call takes an intent off the queue, so intents of other
        // services started earlier are skipped; if none matches, started turns null and the loop
        // throws.
        while (!service.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // Builds the service with the very intent the UI started and runs its work on this thread,
        // then idles so whatever it posts back reaches the activity.
        Robolectric.buildIntentService(service, started).create().handleIntent().destroy();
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
        // The empty name and the name of the existing folder d both go through the dialog and the
        // service, and each must end in the same failure message.
        for (String name : new String[]{"", "d"}) {
            a.findViewById(R.id.main_fab).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText(name);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            runService(FolderService.class);
            assertEquals(a.getString(R.string.message_cannot_create_folder), snackbar());
        }
        // Neither attempt added a row.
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
        // The folder was renamed with its contents.
        assertEquals("inner", text("e/in.txt"));

        // Renaming onto an existing file's name is refused with a toast, and neither file's
        // contents change.
        rename("b.txt", "c.txt");
        assertEquals(a.getString(R.string.message_cannot_rename), ShadowToast.getTextOfLatestToast());
        assertEquals("bb", text("b.txt"));
        assertEquals("aaa", text("c.txt"));
    }

    @Test
    public void aRenameEndingAfterThePauseClosedItsDialogIsStillPassedOn() throws Exception {
        select("a.txt");
        action(R.id.menu_rename);
        ((EditText) dialog("rename_dialog").findViewById(R.id.file_edit)).setText("c.txt");
        // Work handed to the executor is only collected here, so the dialog can be dismissed
        // before the rename runs.
        List<Runnable> later = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        dialog("rename_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // As the pause does: the dialog is dismissed and detached while the rename runs.
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("rename_dialog")).dismissAllowingStateLoss();
        idle();
        // The held rename runs now, after its dialog fragment has been detached.
        later.get(0).run();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Skips other started services until RenameService; a null here means none was started and
        // the assertion below throws.
        while (started != null && !fc.manager.services.RenameService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(new File(root, "c.txt").getAbsolutePath(), started.getStringExtra("fc.manager.services.EXTRA_FILE_NEW"));
    }

    @Test
    public void deleteSeveralAfterTheConfirm() throws Exception {
        select("a.txt", "b.txt", "d");
        action(R.id.menu_delete);
        // Two of the three selected rows are plain files, and the confirm text is formatted with
        // that count as "2"; the snackbar later counts all 3 deleted.
        assertEquals(a.getString(R.string.message_delete_files_and_dir, "2"),
                shadowOf(dialog("delete_files_dialog")).getMessage().toString());
        press("delete_files_dialog", DialogInterface.BUTTON_POSITIVE);
        runService(DeleteService.class);

        assertEquals(Arrays.asList("dest"), names());
        assertEquals(a.getString(R.string.message_deleted_ok, 3), snackbar());
        // The disk is checked too, not only the listing.
        assertEquals(Arrays.asList("dest"), Arrays.asList(root.list()));
    }

    private void paste() {
        // Paste is an item of the activity's options menu, not of the action mode.
        shadowOf(a).clickMenuItem(R.id.main_menu_paste);
        idle();
    }

    @Test
    public void copyThenPasteAsksOnEachCollision() throws Exception {
        write("dest/a.txt", "old a");
        write("dest/d/old.txt", "old");
        select("a.txt", "b.txt", "d");
        action(R.id.menu_copy);
        // Tapping dest opens it, so the paste lands there; a copy leaves the sources in place.
        tap("dest");
        paste();
        // a.txt: replace; d: keep both; b.txt did not collide.
        assertTrue(dialog("file_collision_dialog").isShowing());
        // One dialog per collision, in order: a.txt first, then d.
        press("file_collision_dialog", DialogInterface.BUTTON_NEUTRAL);
        press("file_collision_dialog", DialogInterface.BUTTON_POSITIVE);
        runService(PasteService.class);

        // Keeping both appends " 2" to the folder name; b.txt, which had no match, is simply
        // copied.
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
        // Ticking apply-to-all lets one answer cover b.txt as well, so only one dialog is pressed.
        CheckBox all = (CheckBox) dialog("file_collision_dialog").findViewById(R.id.apply_all_checkBox);
        all.setChecked(true);
        press("file_collision_dialog", DialogInterface.BUTTON_POSITIVE);
        runService(PasteService.class);

        // The kept copy gets " 2" before the extension, a.txt giving "a 2.txt"; it sorts before
        // "a.txt" because a space comes before a dot.
        assertEquals(Arrays.asList("a 2.txt", "a.txt", "b 2.txt", "b.txt"), names());
        assertEquals("aaa", text("dest/a 2.txt"));
        assertEquals("old b", text("dest/b.txt"));
        assertFalse(new File(root, "a.txt").exists());
        assertFalse(new File(root, "b.txt").exists());
    }

    @Test
    public void cutFolderReplacingAFolderGoneMeanwhileKeepsTheCopy() throws Exception {
        write("dest/d/old.txt", "old");
        select("d");
        action(R.id.menu_cut);
        tap("dest");
        paste();
        // The neutral button chooses replacing, as in the copy test.
        press("file_collision_dialog", DialogInterface.BUTTON_NEUTRAL);
        // The folder chosen for replacing is gone before the paste runs, so "d" is free.
        FileUtils.deleteDirectory(new File(root, "dest/d"));
        runService(PasteService.class);

        // With the target gone, d is still moved into dest whole and the source folder removed.
        assertEquals("inner", text("dest/d/in.txt"));
        assertFalse(new File(root, "d").exists());
    }

    @Test
    public void aFolderIsNotPastedIntoItself() throws Exception {
        select("d");
        action(R.id.menu_copy);
        // Tapping d opens it as the paste target, which is the copied folder itself.
        tap("d");
        paste();
        assertEquals(a.getString(R.string.message_cannot_paste_into_itself), ShadowToast.getTextOfLatestToast());
        // The listing shows d's own contents, unchanged.
        assertEquals(Arrays.asList("in.txt"), names());
    }

    @Test
    public void compressTheSelectionToAZip() throws Exception {
        select("a.txt", "d");
        action(R.id.menu_compress);
        press("compress_files_dialog", DialogInterface.BUTTON_POSITIVE);
        runService(CompressService.class);

        assertTrue(names().contains("archive.zip"));
        // Files inside a folder are stored under their relative path.
        assertTrue(entries("archive.zip").containsAll(Arrays.asList("a.txt", "d/in.txt")));

        // A folder zipped into another folder keeps its contents under its own name.
        Intent job = new Intent(app, CompressService.class)
                .putExtra("fc.manager.services.EXTRA_FILES", new ArrayList<String>(Arrays.asList(new File(root, "d").getAbsolutePath())))
                .putExtra("fc.manager.services.EXTRA_DESTINATION_FOLDER", new File(root, "dest").getAbsolutePath());
        Robolectric.buildIntentService(CompressService.class, job).create().handleIntent().destroy();
        // The zip takes the folder's name plus ".zip" and holds exactly a "d/" entry followed by
        // its file.
        assertEquals(Arrays.asList("d/", "d/in.txt"), entries("dest/d.zip"));
    }

    private List<String> entries(String zipName) throws Exception {
        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(root, zipName));
        List<String> entries = new ArrayList<String>();
        // Collections.list turns the enumeration into a list that can be looped.
        for (java.util.zip.ZipEntry e : java.util.Collections.list(zip.entries())) {
            entries.add(e.getName());
        }
        zip.close();
        return entries;
    }

    private void extract(String archive, String password) {
        tap(archive);
        // A null password means the dialog has no password field to fill.
        if (password != null) {
            ((EditText) dialog("extract_zip_dialog").findViewById(R.id.file_password)).setText(password);
        }
        press("extract_zip_dialog", DialogInterface.BUTTON_POSITIVE);
        // An empty password keeps the dialog open and starts no service, so runService is skipped;
        // the caller checks the toast.
        if (password == null || !password.isEmpty()) {
            runService(ExtractService.class);
        }
    }

    private File source(String name, String text) throws Exception {
        // Sources sit in the cache dir, away from root, so they never show up in the listing.
        File f = new File(app.getCacheDir(), "src/" + name);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    private void tar(OutputStream compressed, String... entries) throws Exception {
        TarArchiveOutputStream out = new TarArchiveOutputStream(compressed);
        for (String e : entries) {
            TarArchiveEntry entry = new TarArchiveEntry(e);
            // Names ending in "/" are folders with no data; every other entry holds its own name
            // as content, so "t/22" gets size 4 from these ASCII names.
            entry.setSize(e.endsWith("/") ? 0 : e.length());
            out.putArchiveEntry(entry);
            if (!e.endsWith("/")) {
                out.write(e.getBytes("UTF-8"));
            }
            out.closeArchiveEntry();
        }
        // Closing the tar stream also closes the compressor and file stream wrapped inside, which
        // finishes the gzip or bzip2 trailer.
        out.close();
    }

    /** A RAR 4 archive with stored (uncompressed) files, laid out as the format's technote says. */
    private void rar(File file, String... names) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Layout written: the signature bytes, a 0x73 block with a six-byte zero body, one 0x74
        // header block plus raw data per name, then a 0x7B block with no body.
        out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        rarBlock(out, 0x73, 0, new byte[6]);
        for (String name : names) {
            // Each file's data is its own name, so r22 holds "r22".
            byte[] data = name.getBytes("UTF-8");
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteBuffer h = ByteBuffer.allocate(25 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            // The data length goes in twice, then a CRC-32 of the data, and the name closes the
            // header.
            h.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
                    .putInt((40 << 25) | (1 << 21) | (1 << 16)).put((byte) 29).put((byte) 0x30)
                    .putShort((short) data.length).putInt(0x20).put(data);
            rarBlock(out, 0x74, 0x8000, h.array());
            // The stored data follows its header block directly.
            out.write(data);
        }
        rarBlock(out, 0x7B, 0x4000, new byte[0]);
        FileUtils.writeByteArrayToFile(file, out.toByteArray());
    }

    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] body) throws Exception {
        ByteBuffer h = ByteBuffer.allocate(7 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // The first two bytes are left zero as a slot for the CRC, followed by type, flags and the
        // total header size, 7 plus the body.
        h.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
        CRC32 crc = new CRC32();
        // The CRC-32 covers everything after the slot, 5 + body bytes; for an empty body the size
        // field is 7 and the CRC spans 5 bytes.
        crc.update(h.array(), 2, 5 + body.length);
        // Only the low 16 bits of the CRC are written back into the slot.
        h.putShort(0, (short) crc.getValue());
        out.write(h.array());
    }

    @Test
    public void extractZipsTarsAndARar() throws Exception {
        ZipParameters plain = new ZipParameters();
        plain.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        new ZipFile(new File(root, "z.zip")).addFiles(new ArrayList<File>(Arrays.asList(source("x.txt", "x"), source("y.txt", "y"))), plain);
        ZipParameters secret = new ZipParameters();
        secret.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        secret.setEncryptFiles(true);
        secret.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        secret.setPassword("pw");
        source("pack/p.txt", "p");
        // addFolder keeps the folder name, so the entry sits under pack/ and extracts to
        // pack/p.txt.
        new ZipFile(new File(root, "p.zip")).addFolder(new File(app.getCacheDir(), "src/pack"), secret);
        tar(new GzipCompressorOutputStream(new FileOutputStream(new File(root, "t.tar.gz"))), "t/", "t/0/", "t/1", "t/22");
        // Files in a subfolder with no entry of their own for it.
        tar(new BZip2CompressorOutputStream(new FileOutputStream(new File(root, "k.tar.bz2"))), "1", "22", "s/u/3");
        rar(new File(root, "r.rar"), "r1", "r22");
        // The archives were written after the page was loaded, so it must reread the folder to
        // list them.
        page().refresh();
        idle();

        // z.zip extracts into a folder named after the archive, giving z/x.txt.
        extract("z.zip", null);
        // A password zip asks for it; an empty one is refused.
        extract("p.zip", "");
        assertEquals(a.getString(R.string.message_password_invalid), ShadowToast.getTextOfLatestToast());
        // The dialog stays open for another try.
        assertTrue(dialog("extract_zip_dialog").isShowing());
        extract("p.zip", "pw");
        extract("t.tar.gz", null);
        // A folder holding an empty folder is extracted whole.
        assertTrue(new File(root, "t/0").isDirectory());
        assertEquals(a.getString(R.string.message_extracted), snackbar());
        extract("k.tar.bz2", null);
        extract("r.rar", null);

        assertEquals("x", text("z/x.txt"));
        assertEquals("y", text("z/y.txt"));
        assertEquals("p", text("pack/p.txt"));
        assertEquals("t/22", text("t/22"));
        // k.tar.bz2 has top-level entries and extracts into "k", while t.tar.gz, whose entries
        // already start with "t/", gives t/22 rather than t/t/22.
        assertEquals("22", text("k/22"));
        assertEquals("s/u/3", text("k/s/u/3"));
        assertEquals("r22", text("r/r22"));
        assertTrue(names().containsAll(Arrays.asList("z", "pack", "t", "k", "r")));
    }

    private Intent shared() {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The share goes through a chooser, and the intent it offers rides in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareOneFileThenSeveral() throws Exception {
        select("a.txt");
        action(R.id.menu_share);
        Intent one = shared();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        // A single file is shared as a content URI, not as a file path.
        assertEquals("content", ((Uri) one.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // Ends the earlier selection so the next long press starts a new one.
        page().resetActionMode();
        select("a.txt", "b.txt");
        action(R.id.menu_share);
        // Sharing several files starts DownloadService; it is run before the chooser intent is
        // read.
        runService(DownloadService.class);
        Intent several = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
        }
        // The URIs keep the selection order, so the second one reads b.txt's "bb".
        assertEquals("bb", IOUtils.toString(a.getContentResolver().openInputStream(uris.get(1)), "UTF-8"));
    }

    @Test
    public void setAnImageAsWallpaperStartsItsService() throws Exception {
        // A 4×4 red PNG is written so the row is a real image file.
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File image = new File(root, "w.png");
        FileOutputStream out = new FileOutputStream(image);
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        page().refresh();
        idle();
        select("w.png");
        action(R.id.menu_set_wallpaper);
        Intent started = shadowOf(app).getNextStartedService();
        while (!SetWallpaperService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(image.getAbsolutePath(), started.getStringExtra("fc.manager.services.EXTRA_FILE"));

        // The image gone before the service runs: the error is shown.
        image.delete();
        // Runs the service on the intent captured above, after the file has been removed.
        Robolectric.buildIntentService(SetWallpaperService.class, started).create().handleIntent().destroy();
        idle();
        assertEquals(a.getString(R.string.message_error), snackbar());
    }

    @Test
    public void infoForAFolderThenForSeveral() throws Exception {
        select("d");
        action(R.id.menu_info);
        // The folder's size comes from SizeService: d holds only in.txt, 5 bytes ("inner").
        runService(SizeService.class);
        AlertDialog one = dialog("file_info_dialog");
        assertEquals(new File(root, "d").getAbsolutePath(), ((TextView) one.findViewById(R.id.file_info_path_textview)).getText().toString());
        assertEquals(a.getString(R.string.directory), ((TextView) one.findViewById(R.id.file_info_type_textview)).getText().toString());
        assertEquals(Tools.humanReadableByteCount(5, false), ((TextView) one.findViewById(R.id.file_info_size_textview)).getText().toString());
        one.dismiss();
        // Removing the fragment right away frees the tag, so the next lookup finds the new dialog
        // and not the dismissed one.
        a.getSupportFragmentManager().beginTransaction().remove(a.getSupportFragmentManager().findFragmentByTag("file_info_dialog")).commitNow();

        page().resetActionMode();
        select("a.txt", "b.txt", "d");
        action(R.id.menu_info);
        AlertDialog several = dialog("file_info_dialog");
        assertEquals(a.getString(R.string.folder_subtitle_items, 3), shadowOf(several).getTitle().toString());
        // The sum is 3 + 2 + 5 = 10 bytes: a.txt, b.txt and d's in.txt.
        assertEquals(Tools.humanReadableByteCount(3 + 2 + 5, false), ((TextView) several.findViewById(R.id.file_info_size_textview)).getText().toString());
    }

    @Test
    public void openWithAsksTheKindWhenNoAppTakesTheFile() throws Exception {
        write("notes.qqq", "q");
        page().refresh();
        idle();
        // With activity checks on, no app resolves the .qqq file and the tap asks what kind it is;
        // the checks are turned off again so the view intent below can start without a matching
        // activity.
        shadowOf(app).checkActivities(true);
        tap("notes.qqq");
        AlertDialog ask = dialog("open_file_with_dialog");
        shadowOf(app).checkActivities(false);
        shadowOf(ask).clickOnItem(2);
        idle();

        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        // The content URI can be read through the app's resolver and yields the file's text.
        assertEquals("q", IOUtils.toString(a.getContentResolver().openInputStream(view.getData()), "UTF-8"));
    }
}
