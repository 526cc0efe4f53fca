/*
 * Exercises AmazonFile against a folder tree under amazon/carol in a temporary directory, with the
 * stubs.cloud properties naming that directory and account. Setup marks the app as authenticated
 * in the Amazon preferences and lists the root through a URI built from "amz1" and ROOT_ID. It
 * then reopens the single entry, docs, by its path and updates it before use. The tests cover
 * making a folder, uploading and reading back, zone-independent modification times, a failed
 * lookup, and delete working only on a node taken from a listing.
 */
package fc.manager.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fc.manager.FileExplorerApp;
import fc.manager.utils.Prefs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileExplorerApp app;
    private File account;
    private IFile root, docs;

    @Before
    public void signInAndList() throws Exception {
        System.setProperty("stubs.cloud.dir", tmp.getRoot().getPath());
        System.setProperty("stubs.cloud.account", "carol");
        account = new File(tmp.getRoot(), "amazon/carol");
        new File(account, "docs").mkdirs();
        Files.write(new File(account, "docs/a.txt").toPath(), "old".getBytes());
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        // The flag the account flow sets once Login with Amazon has authorized the app.
        app.getSharedPreferences(AmazonFile.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(AmazonFile.KEY_AUTHENTICATED, true).commit();

        // The URI names "amz1", yet the assertions expect carol's folder and token, which come
        // from the account property.
        root = IFile.getFile(AmazonFile.buildUri("amz1", AmazonFile.ROOT_ID).toString());
        // update runs before getFiles. The root must list exactly one entry, docs.
        root.update(app);
        IFile[] files = root.getFiles(app);
        assertEquals(1, files.length);
        // Opened by path, as DirFragment and the services do.
        docs = IFile.getFile(files[0].getAbsolutePath());
        // A node built from a path has no data until update fetches it. Without this call, getName
        // and isDirectory would not reflect the folder, as the second test shows with isFile.
        docs.update(app);
    }

    @After
    public void clearSettings() {
        System.clearProperty("stubs.cloud.dir");
        System.clearProperty("stubs.cloud.account");
    }

    @Test
    public void listsMakesFolderUploadsAndDownloads() throws Exception {
        // The stored Amazon token is expected to equal the account property, carol.
        assertEquals("carol", Prefs.getTokenAmazon(app));
        assertEquals("docs", docs.getName());
        assertTrue(docs.isDirectory());

        IFile made = root.mkdir("new", app);
        assertTrue(new File(account, "new").isDirectory());
        made.update(app);
        assertEquals("new", made.getName());

        File local = new File(tmp.getRoot(), "local-b.txt");
        Files.write(local.toPath(), "hello".getBytes());
        // The local file exists with the same bytes as the stream. The listener is null, so this
        // upload is judged only by its result.
        IFile up = docs.uploadFile(app, new ByteArrayInputStream("hello".getBytes()), IFile.getFile(local.getPath()), "b.txt", null);
        up.update(app);
        assertEquals("b.txt", up.getName());
        // 5 is the byte count of "hello". The parent is expected as docs' full path.
        assertEquals(5, up.length());
        assertEquals(docs.getAbsolutePath(), up.getParent(app));
        assertEquals("hello", IOUtils.toString(up.getInputStream(app), "UTF-8"));
    }

    @Test
    public void unloadedNodeIsNoFileTimesAreUtcAndAFailedLookupIsThrown() throws Exception {
        IFile byAddress = IFile.getFile(docs.getFiles(app)[0].getAbsolutePath());
        // This node is built from a path and never updated, so it reports no file even though
        // a.txt exists.
        assertFalse(byAddress.isFile());

        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to GMT+05:00, and lastModified must still equal the file
        // system's epoch milliseconds, so no zone offset may enter the parsed time. The finally
        // block restores the zone so that other tests are not shifted.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            assertEquals(new File(account, "docs/a.txt").lastModified(), docs.getFiles(app)[0].lastModified());
        } finally {
            TimeZone.setDefault(zone);
        }

        new File(account, "docs/a.txt").delete();
        // Once the file is gone, update on the path-built node must throw rather than return
        // quietly.
        assertThrows(Exception.class, () -> byAddress.update(app));
    }

    @Test
    public void deleteTrashesOnlyALoadedNode() throws Exception {
        String uri = docs.getFiles(app)[0].getAbsolutePath();
        // A node opened by path and never updated refuses to delete, and the file stays on disk.
        assertFalse(IFile.getFile(uri).delete(app));
        assertTrue(new File(account, "docs/a.txt").exists());

        // The node taken from a listing deletes, and docs then lists empty.
        assertTrue(docs.getFiles(app)[0].delete(app));
        assertEquals(0, docs.getFiles(app).length);
    }
}
