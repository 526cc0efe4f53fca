/*
 * Walks a Box account through MainActivity: adding it, opening the root bookmark, uploading with
 * progress, downloading through DownloadService, signing out by deleting the bookmark, and sharing
 * a link. Files come from box/dave in a temporary folder named by the stubs.cloud properties.
 * AsyncTasks run inline, and the main looper is idled after each UI step, so fragment work and
 * dialogs are done before assertions read them. listed returns what the pager's current
 * DirFragment page shows.
 */
package fc.manager.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.adapters.Bookmark;
import fc.manager.fragments.DialogDeleteBookmarkFragment;
import fc.manager.fragments.DialogShareLinkFragment;
import fc.manager.fragments.DirFragment;
import fc.manager.services.DownloadService;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BoxFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileExplorerApp app;
    private File account;

    @Before
    public void fillAccount() throws Exception {
        // Runnable::run makes each AsyncTask run on the calling thread, so its result is already
        // posted when idle() drains the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        System.setProperty("stubs.cloud.dir", tmp.getRoot().getPath());
        System.setProperty("stubs.cloud.account", "dave");
        account = new File(tmp.getRoot(), "box/dave");
        new File(account, "docs").mkdirs();
        Files.write(new File(account, "docs/a.txt").toPath(), "old".getBytes());
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void clearSettings() {
        System.clearProperty("stubs.cloud.dir");
        System.clearProperty("stubs.cloud.account");
    }

    /**
     * Runs whatever is queued on the main looper, such as fragment transactions, dialog display
     * and posted task results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<IFile> listed(MainActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
        return ((DirFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getFiles();
    }

    @Test
    public void addAccountBrowseUploadDownloadAndRemove() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // The root bookmark is expected at once, with no resume step and no activity result.
        a.startAddingBoxDriveAccount();
        String rootPath = BoxFile.buildUri("dave", BoxFile.ROOT_ID).toString();
        assertEquals(rootPath, Bookmark.getCloudBookmarks(app).get(0).getPath());

        // Opening the bookmark lists the root, with the extra Box pass that reloads each item.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("file.manager.activities.EXTRA_PATH", rootPath));
        idle();
        BoxFile docs = (BoxFile) listed(a).get(0);
        assertEquals("docs", docs.getName());
        // For a top-level item, getParent returns the bare ROOT_ID rather than a full URI.
        assertEquals(BoxFile.ROOT_ID, docs.getParent(a));
        assertTrue(docs.isDirectory());

        File local = new File(tmp.getRoot(), "b.txt");
        Files.write(local.toPath(), "hello".getBytes());
        final List<Double> progress = new ArrayList<>();
        IFile up = docs.uploadFile(a, new ByteArrayInputStream("hello".getBytes()), IFile.getFile(local.getPath()), "b.txt",
                new FileUploadProgressListener() {
                    @Override
                    public void progressUpdate(double percentage) {
                        progress.add(percentage);
                    }
                });
        // The last progress report must be exactly 1.0, meaning the upload completed.
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
        assertEquals("hello", new String(Files.readAllBytes(new File(account, "docs/b.txt").toPath())));

        // Download as opening the file does: DownloadService fills the cache and drops the temporary copy.
        up.update(a);
        FileTools.downloadFileAndOpen(a, up, docs.getAbsolutePath());
        Intent started = shadowOf(app).getNextStartedService();
        // Same search as for MediaService: other started services are skipped until
        // DownloadService is found, and that one is run.
        while (!DownloadService.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent().destroy();
        // The cache copy must hold "hello", and no b.txt may remain in the download folder.
        assertEquals("hello", new String(Files.readAllBytes(new File(up.getCache(a).getAbsolutePath()).toPath())));
        assertFalse(new File(BoxFile.getDownloadPath(), "b.txt").exists());

        // Deleting the root bookmark signs the account out.
        DialogDeleteBookmarkFragment delete = new DialogDeleteBookmarkFragment();
        Bundle args = new Bundle();
        // The dialog takes "path" and "name" from its arguments; the path is the root bookmark's
        // URI.
        args.putString("path", rootPath);
        args.putString("name", "dave");
        delete.setArguments(args);
        delete.show(a.getSupportFragmentManager(), DialogDeleteBookmarkFragment.TAG);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Bookmark.getCloudBookmarks(app).isEmpty());
        // After sign-out, listing the root gives null rather than an empty array.
        assertNull(IFile.getFile(rootPath).getFiles(a));
    }

    @Test
    public void shareLinkOfAFile() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No add-account step is taken in this test. The root's first entry is docs, and docs'
        // first file is a.txt.
        IFile docs = IFile.getFile(BoxFile.buildUri("dave", BoxFile.ROOT_ID).toString()).getFiles(a)[0];
        // The dialog keeps only the path and name of the chosen file.
        DialogShareLinkFragment.newInstance(docs.getFiles(a)[0]).show(a.getSupportFragmentManager(), DialogShareLinkFragment.TAG);
        idle();
        // The dialog starts a chooser, and the share text rides in the chooser's wrapped
        // EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The second line of the text must be a URL that serves a.txt's content, "old".
        assertEquals("old", IOUtils.toString(new URL(text.split("\n")[1]), "UTF-8"));
    }
}
