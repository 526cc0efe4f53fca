/*
 * Tests DriveFile against a DriveServer, whose root URL reaches DriveFile through
 * ROOT_URL_PROPERTY, with files under drive/<account> in a temporary folder. A Google account is
 * added to the shadow AccountManager so that the picker has one to return. The first test adds the
 * account by answering the picker result, then browses, uploads 300 KB with progress, reads a file
 * back, and fetches its public link. The second test renames a file onto a name already in use and
 * checks that nothing changed.
 */
package fc.manager.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.googleapis.drive.DriveServer;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.adapters.Bookmark;
import fc.manager.fragments.DialogRenameFragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriveFileTest {
    private static final String ACCOUNT = "carol@example.com";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DriveServer server;
    private FileExplorerApp app;
    private File home;

    @Before
    public void startServer() throws Exception {
        System.setProperty("stubs.cloud.dir", tmp.getRoot().getPath());
        server = new DriveServer(0);
        // The URL is read from the running server rather than fixed, and it is set before any
        // DriveFile is used.
        System.setProperty(DriveFile.ROOT_URL_PROPERTY, server.getRootUrl());
        home = new File(tmp.getRoot(), "drive/" + ACCOUNT);
        new File(home, "docs").mkdirs();
        Files.write(new File(home, "docs/a.txt").toPath(), "old".getBytes());
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        // The Google account on the device that the picker offers.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
    }

    @After
    public void stopServer() {
        // The server is stopped and both properties are cleared, so later tests cannot reach this
        // server or this folder.
        server.stop();
        System.clearProperty("stubs.cloud.dir");
        System.clearProperty(DriveFile.ROOT_URL_PROPERTY);
    }

    @Test
    public void addAccountBrowseUploadAndDownload() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startAddingDriveAccount();
        // The picker is started for a result. The test answers it with RESULT_OK and the account
        // name, as a real pick would, then idles so the add flow can finish.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        shadowOf(Looper.getMainLooper()).idle();

        String rootPath = DriveFile.buildUri(ACCOUNT, DriveFile.ROOT_ID).toString();
        List<String> paths = new ArrayList<>();
        // Other cloud bookmarks may be present, so the test checks membership rather than
        // position.
        for (Bookmark b : Bookmark.getCloudBookmarks(app))
            paths.add(b.getPath());
        assertTrue(paths.contains(rootPath));
        IFile root = IFile.getFile(rootPath);
        // getSpaceLeft must return a value for the newly added account.
        assertNotNull(root.getSpaceLeft(app, true));

        IFile[] files = root.getFiles(app);
        assertEquals(1, files.length);
        IFile docs = IFile.getFile(files[0].getAbsolutePath());
        docs.update(app);
        assertEquals("docs", docs.getName());
        assertTrue(docs.isDirectory());

        // 300 KB: more than one upload chunk, so progress is reported on the way.
        byte[] bytes = new byte[300 * 1024];
        // A nonzero last byte shows that the whole file arrived, not only a leading run of zeros.
        bytes[bytes.length - 1] = 7;
        File local = new File(tmp.getRoot(), "big.bin");
        Files.write(local.toPath(), bytes);
        final List<Double> progress = new ArrayList<>();
        IFile up = docs.uploadFile(app, new ByteArrayInputStream(bytes), IFile.getFile(local.getPath()), "big.bin",
                new FileUploadProgressListener() {
                    @Override
                    public void progressUpdate(double percentage) {
                        progress.add(percentage);
                    }
                });
        // The first report must lie strictly between 0 and 1, which proves progress came before
        // the end.
        assertTrue(progress.size() > 0 && progress.get(0) > 0 && progress.get(0) < 1);
        assertTrue(Files.readAllBytes(new File(home, "docs/big.bin").toPath())[bytes.length - 1] == 7);
        up.update(app);
        assertEquals(bytes.length, up.length());
        assertEquals(docs.getAbsolutePath(), up.getParent(app));

        IFile a = IFile.getFile(docs.getFiles(app)[0].getAbsolutePath());
        a.update(app);
        assertEquals("old", IOUtils.toString(a.getInputStream(app), "UTF-8"));
        // The public link must be fetchable and must serve the same content as the stream.
        assertEquals("old", IOUtils.toString(new URL(a.getPublicLink(app)), "UTF-8"));
    }

    @Test
    public void renameOntoATakenNameIsRefused() throws Exception {
        // AsyncTasks run inline, so the rename's outcome is posted by the time the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // photo.png is 3 KB, so its size afterwards shows it was not overwritten.
        Files.write(new File(home, "docs/photo.png").toPath(), new byte[3 * 1024]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IFile docs = IFile.getFile(DriveFile.buildUri(ACCOUNT, DriveFile.ROOT_ID).toString()).getFiles(app)[0];
        // The first entry of docs is expected to be a.txt. The null first argument is passed as
        // given.
        DialogRenameFragment.newInstance(null, docs.getFiles(app)[0]).show(main.getSupportFragmentManager(), DialogRenameFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_edit)).setText("photo.png");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal appears as the cannot-rename toast, and both files keep their content and
        // size.
        assertEquals(main.getString(R.string.message_cannot_rename), ShadowToast.getTextOfLatestToast());
        assertEquals("old", new String(Files.readAllBytes(new File(home, "docs/a.txt").toPath())));
        assertEquals(3 * 1024, new File(home, "docs/photo.png").length());
    }
}
