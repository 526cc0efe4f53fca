/*
 * Tests DropboxFile against files under dropbox/alice in a temporary folder, with the stubs.cloud
 * properties naming the folder and account. Setup runs an OAuth2 session and stores the marker and
 * token under the "db1" keys in the Dropbox preferences. It then lists the root through a "db1"
 * URI and reopens the single entry, docs, by path. upload writes a local copy and streams the same
 * bytes into docs while collecting progress. The tests cover folders, upload and read-back,
 * downloads for names that overlap, and replacing a file on upload.
 */
package fc.manager.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.services.DownloadService;

import java.io.ByteArrayInputStream;
import java.io.File;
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
public class DropboxFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileExplorerApp app;
    private File account;
    private IFile docs;

    @Before
    public void signInAndList() throws Exception {
        System.setProperty("stubs.cloud.dir", tmp.getRoot().getPath());
        System.setProperty("stubs.cloud.account", "alice");
        account = new File(tmp.getRoot(), "dropbox/alice");
        new File(account, "docs").mkdirs();
        Files.write(new File(account, "docs/a.txt").toPath(), "old".getBytes());
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        // What the account flow stores after the OAuth2 sign-in, and what initAccount reads back.
        AndroidAuthSession session = new AndroidAuthSession(new AppKeyPair(DropboxFile.APP_KEY, DropboxFile.APP_SECRET));
        // The session is started and then finished, so getOAuth2AccessToken below has a token to
        // store.
        session.startOAuth2Authentication(app);
        session.finishAuthentication();
        // The keys are the prefixes plus "db1", the account part of the URI built below. "oauth2:"
        // is the same value AddAccountTest expects after sign-in.
        app.getSharedPreferences(DropboxFile.ACCOUNT_PREFS_NAME, 0).edit()
                .putString(DropboxFile.ACCESS_KEY_NAME + "db1", "oauth2:")
                .putString(DropboxFile.ACCESS_SECRET_NAME + "db1", session.getOAuth2AccessToken()).commit();

        IFile[] files = IFile.getFile(DropboxFile.buildUri("db1", DropboxFile.FOLDER_ROOT).toString()).getFiles(app);
        assertEquals(1, files.length);
        // Opened by path, as DirFragment and the services do.
        docs = IFile.getFile(files[0].getAbsolutePath());
        docs.update(app);
    }

    @After
    public void clearSettings() {
        System.clearProperty("stubs.cloud.dir");
        System.clearProperty("stubs.cloud.account");
    }

    private IFile upload(String name, String text, List<Double> progress) throws Exception {
        // The local file gets the same bytes as the stream, because uploadFile is handed both.
        File local = new File(tmp.getRoot(), "local-" + name);
        Files.write(local.toPath(), text.getBytes());
        return docs.uploadFile(app, new ByteArrayInputStream(text.getBytes()), IFile.getFile(local.getPath()), name,
                new FileUploadProgressListener() {
                    @Override
                    public void progressUpdate(double percentage) {
                        progress.add(percentage);
                    }
                });
    }

    @Test
    public void listsMakesFolderUploadsAndDownloads() throws Exception {
        assertEquals("docs", docs.getName());
        assertTrue(docs.isDirectory());

        // docs' parent must open as a root, and the new folder is made there.
        IFile root = IFile.getFile(docs.getParent(app));
        assertTrue(root.isRoot());
        IFile made = root.mkdir("new", app);
        assertTrue(new File(account, "new").isDirectory());
        made.update(app);
        assertEquals("new", made.getName());

        List<Double> progress = new ArrayList<>();
        IFile up = upload("b.txt", "hello", progress);
        // The last progress report must be exactly 1.0, and 5 is the length of "hello".
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
        up.update(app);
        assertEquals(5, up.length());
        assertEquals(docs.getAbsolutePath(), up.getParent(app));
        assertEquals("hello", IOUtils.toString(up.getInputStream(app), "UTF-8"));
    }

    @Test
    public void openingAFileWhileOneWithALongerNameDownloadsDownloadsItToo() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a.txt is a prefix of a.txt.bak. The expected count of 2 shows that opening a.txt starts
        // its own DownloadService instead of being matched to the earlier one.
        FileTools.downloadFileAndOpen(a, upload("a.txt.bak", "copy", new ArrayList<Double>()), docs.getAbsolutePath());
        FileTools.downloadFileAndOpen(a, IFile.getFile(docs.getAbsolutePath() + "/a.txt"), docs.getAbsolutePath());
        int downloads = 0;
        // Drains every started service and counts only DownloadService intents.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (DownloadService.class.getName().equals(i.getComponent().getClassName()))
                downloads++;
        assertEquals(2, downloads);
    }

    @Test
    public void uploadToATakenNameReplacesTheFile() throws Exception {
        // Uploading onto a.txt keeps the same path, overwrites the content, leaves one entry, and
        // makes no numbered copy such as "a (1).txt".
        IFile up = upload("a.txt", "newer", new ArrayList<Double>());
        assertEquals(docs.getAbsolutePath() + "/a.txt", up.getAbsolutePath());
        assertEquals("newer", new String(Files.readAllBytes(new File(account, "docs/a.txt").toPath())));
        assertEquals(1, docs.getFiles(app).length);
        assertFalse(new File(account, "docs/a (1).txt").exists());
    }
}
