package fc.manager.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.googleapis.drive.DriveServer;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.adapters.Bookmark;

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
        server.stop();
        System.clearProperty("stubs.cloud.dir");
        System.clearProperty(DriveFile.ROOT_URL_PROPERTY);
    }

    @Test
    public void addAccountBrowseUploadAndDownload() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("T1 " + System.currentTimeMillis());
        main.startAddingDriveAccount();
        System.out.println("T2 " + System.currentTimeMillis());
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        System.out.println("T3 " + System.currentTimeMillis());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        System.out.println("T4 " + System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("T5 " + System.currentTimeMillis());

        String rootPath = DriveFile.buildUri(ACCOUNT, DriveFile.ROOT_ID).toString();
        System.out.println("T6 " + System.currentTimeMillis());
        List<String> paths = new ArrayList<>();
        System.out.println("T7 " + System.currentTimeMillis());
        for (Bookmark b : Bookmark.getCloudBookmarks(app))
            paths.add(b.getPath());
        assertTrue(paths.contains(rootPath));
        System.out.println("T8 " + System.currentTimeMillis());
        IFile root = IFile.getFile(rootPath);
        System.out.println("T9 " + System.currentTimeMillis());
        assertNotNull(root.getSpaceLeft(app, true));
        System.out.println("T10 " + System.currentTimeMillis());

        IFile[] files = root.getFiles(app);
        System.out.println("T11 " + System.currentTimeMillis());
        assertEquals(1, files.length);
        System.out.println("T12 " + System.currentTimeMillis());
        IFile docs = IFile.getFile(files[0].getAbsolutePath());
        System.out.println("T13 " + System.currentTimeMillis());
        docs.update(app);
        System.out.println("T14 " + System.currentTimeMillis());
        assertEquals("docs", docs.getName());
        System.out.println("T15 " + System.currentTimeMillis());
        assertTrue(docs.isDirectory());
        System.out.println("T16 " + System.currentTimeMillis());

        // 300 KB: more than one upload chunk, so progress is reported on the way.
        byte[] bytes = new byte[300 * 1024];
        System.out.println("T17 " + System.currentTimeMillis());
        bytes[bytes.length - 1] = 7;
        System.out.println("T18 " + System.currentTimeMillis());
        File local = new File(tmp.getRoot(), "big.bin");
        System.out.println("T19 " + System.currentTimeMillis());
        Files.write(local.toPath(), bytes);
        System.out.println("T20 " + System.currentTimeMillis());
        final List<Double> progress = new ArrayList<>();
        System.out.println("T21 " + System.currentTimeMillis());
        IFile up = docs.uploadFile(app, new ByteArrayInputStream(bytes), IFile.getFile(local.getPath()), "big.bin",
                new FileUploadProgressListener() {
                    @Override
                    public void progressUpdate(double percentage) {
                        progress.add(percentage);
                    }
                });
        assertTrue(progress.size() > 0 && progress.get(0) > 0 && progress.get(0) < 1);
        System.out.println("T22 " + System.currentTimeMillis());
        assertTrue(Files.readAllBytes(new File(home, "docs/big.bin").toPath())[bytes.length - 1] == 7);
        System.out.println("T23 " + System.currentTimeMillis());
        up.update(app);
        System.out.println("T24 " + System.currentTimeMillis());
        assertEquals(bytes.length, up.length());
        System.out.println("T25 " + System.currentTimeMillis());
        assertEquals(docs.getAbsolutePath(), up.getParent(app));
        System.out.println("T26 " + System.currentTimeMillis());

        IFile a = IFile.getFile(docs.getFiles(app)[0].getAbsolutePath());
        System.out.println("T27 " + System.currentTimeMillis());
        a.update(app);
        System.out.println("T28 " + System.currentTimeMillis());
        assertEquals("old", IOUtils.toString(a.getInputStream(app), "UTF-8"));
        System.out.println("T29 " + System.currentTimeMillis());
        assertEquals("old", IOUtils.toString(new URL(a.getPublicLink(app)), "UTF-8"));
        System.out.println("T30 " + System.currentTimeMillis());
    }
}
