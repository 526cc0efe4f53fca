/*
 * Tests OneDriveFile against files under onedrive/bob in a temporary folder named by the
 * stubs.cloud properties. Setup builds a client through the SDK's login and registers it with the
 * app under "od1". It then lists the root and reopens the single entry, docs, by path. The tests
 * cover making a folder and uploading, an upload onto a taken name returning null, identity and
 * cache checks for same-named files in different folders, and listing a stored account after a
 * restart.
 */
package fc.manager.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.onedrive.sdk.extensions.OneDriveClient;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.fragments.DirFragment;
import fc.manager.utils.Prefs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class OneDriveFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileExplorerApp app;
    private File account;
    private IFile root, docs;

    @Before
    public void signInAndList() throws Exception {
        System.setProperty("stubs.cloud.dir", tmp.getRoot().getPath());
        System.setProperty("stubs.cloud.account", "bob");
        account = new File(tmp.getRoot(), "onedrive/bob");
        new File(account, "docs").mkdirs();
        Files.write(new File(account, "docs/a.txt").toPath(), "old".getBytes());
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        // The account flow signs in and registers the client per account.
        app.addOneDriveService("od1", new OneDriveClient.Builder().loginAndBuildClient(Robolectric.buildActivity(Activity.class).get()));

        root = IFile.getFile(OneDriveFile.buildUri("od1", OneDriveFile.ROOT_ID).toString());
        IFile[] files = root.getFiles(app);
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

    private IFile upload(String name, String text) throws Exception {
        File local = new File(tmp.getRoot(), "local-" + name);
        Files.write(local.toPath(), text.getBytes());
        // The listener is null, so no progress is checked for these uploads.
        return docs.uploadFile(app, new ByteArrayInputStream(text.getBytes()), IFile.getFile(local.getPath()), name, null);
    }

    @Test
    public void listsMakesFolderUploadsAndDownloads() throws Exception {
        assertEquals("docs", docs.getName());
        assertTrue(docs.isDirectory());

        IFile made = root.mkdir("new", app);
        assertTrue(new File(account, "new").isDirectory());
        made.update(app);
        assertEquals("new", made.getName());

        IFile up = upload("b.txt", "hello");
        up.update(app);
        assertEquals("b.txt", up.getName());
        assertEquals(5, up.length());
        assertEquals("hello", IOUtils.toString(up.getInputStream(app), "UTF-8"));
    }

    @Test
    public void uploadToATakenNameFails() throws Exception {
        // A name clash makes upload return null, and the existing a.txt keeps "old".
        assertNull(upload("a.txt", "newer"));
        assertEquals("old", new String(Files.readAllBytes(new File(account, "docs/a.txt").toPath())));
    }

    @Test
    public void sameNamedFilesInTwoFoldersAndAFolderInsideItsParent() throws Exception {
        new File(account, "docs/sub").mkdirs();
        Files.write(new File(account, "docs/sub/a.txt").toPath(), "new".getBytes());
        IFile a = null, sub = null;
        for (IFile f : docs.getFiles(app)) {
            // docs holds only sub and a.txt, so any entry not named sub is taken as a.txt.
            if ("sub".equals(f.getName())) sub = f; else a = f;
        }
        // A node from a listing and one rebuilt from its path must compare equal.
        assertEquals(sub, IFile.getFile(sub.getAbsolutePath()));
        assertTrue(sub.isDescendant(app, docs));

        // A cached docs/a.txt is no copy of docs/sub/a.txt, though name and size agree.
        File cached = new File(a.getCache(app).getAbsolutePath());
        // The cache folder may not exist yet, so it is created before writing.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "old".getBytes());
        assertTrue(a.isCached(app));
        assertFalse(sub.getFiles(app)[0].isCached(app));
    }

    @Test
    public void addedAccountListsAfterARestart() {
        // As the add flow left it before the restart: the account "bob" stored, no client for it in memory.
        Prefs.setOneDrive(true, app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The path is passed in the launch intent, so the activity opens it when it is created,
        // and idle lets the listing finish.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("file.manager.activities.EXTRA_PATH", OneDriveFile.buildUri("bob", OneDriveFile.ROOT_ID).toString())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
        DirFragment page = (DirFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // docs is listed for bob even though no client was added for that account.
        assertEquals("docs", page.getFiles().get(0).getName());
    }
}
