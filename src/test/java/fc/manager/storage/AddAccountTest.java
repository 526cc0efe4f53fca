/*
 * Drives MainActivity's add-account calls for Dropbox, OneDrive and Facebook under Robolectric.
 * Before each test, the stubs.cloud properties point at a temporary folder that holds a single
 * a.txt under dropbox/erin and onedrive/erin, and then the activity is set up. The Dropbox and
 * OneDrive tests expect the account's root as the first cloud bookmark, and expect its listing to
 * be exactly a.txt. The Facebook test stops once the SDK's login activity has been started.
 */
package fc.manager.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.adapters.Bookmark;

import java.io.File;
import java.nio.file.Files;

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

/**
 * The storage picker's Dropbox, OneDrive and Facebook sign-ins, as MainActivity runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileExplorerApp app;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        // These are set before the activity is built, so anything it reads at creation sees them.
        // They are JVM-wide, so clearSettings removes them to keep them from leaking into later
        // test classes.
        System.setProperty("stubs.cloud.dir", tmp.getRoot().getPath());
        System.setProperty("stubs.cloud.account", "erin");
        for (String provider : new String[]{"dropbox", "onedrive"}) {
            // mkdirs comes first because Files.write does not create missing parent folders.
            new File(tmp.getRoot(), provider + "/erin").mkdirs();
            Files.write(new File(tmp.getRoot(), provider + "/erin/a.txt").toPath(), "data".getBytes());
        }
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void clearSettings() {
        System.clearProperty("stubs.cloud.dir");
        System.clearProperty("stubs.cloud.account");
    }

    /** The account's root bookmark lists the account's files. */
    private void assertRootLists(String rootPath) {
        // get(0) assumes the new account's bookmark is the first cloud bookmark. The listing must
        // hold only the one file that setup wrote.
        assertEquals(rootPath, Bookmark.getCloudBookmarks(app).get(0).getPath());
        IFile[] files = IFile.getFile(rootPath).getFiles(app);
        assertEquals(1, files.length);
        assertEquals("a.txt", files[0].getName());
    }

    @Test
    public void dropboxSignInEndsOnResume() {
        controller.get().startAddingDropboxAccount();
        // No bookmark exists yet: the Dropbox sign-in is only expected to complete once the
        // activity resumes, which pause().resume() triggers.
        assertTrue(Bookmark.getCloudBookmarks(app).isEmpty());
        controller.pause().resume();
        assertRootLists(DropboxFile.buildUri("erin", DropboxFile.FOLDER_ROOT).toString());
        // What DropboxFile.initAccount builds the client from after a restart.
        SharedPreferences prefs = app.getSharedPreferences(DropboxFile.ACCOUNT_PREFS_NAME, 0);
        // Entries are keyed by prefix plus account name. The access key holds the fixed value
        // "oauth2:", and the secret is checked only for presence.
        assertEquals("oauth2:", prefs.getString(DropboxFile.ACCESS_KEY_NAME + "erin", null));
        assertNotNull(prefs.getString(DropboxFile.ACCESS_SECRET_NAME + "erin", null));
    }

    @Test
    public void oneDriveSignIn() {
        // No resume step is needed here, because the root is expected to list as soon as the call
        // returns.
        controller.get().startAddingOneDriveAccount();
        assertRootLists(OneDriveFile.buildUri("erin", OneDriveFile.ROOT_ID).toString());
    }

    @Test
    public void facebookSignInOpensTheSdkLogin() {
        // The app id and login screen the manifest declares for the SDK.
        FacebookSdk.setApplicationId("1234");
        // The activity is registered so that the package manager can resolve the SDK's login
        // intent inside the test.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, "com.facebook.FacebookActivity"));
        controller.get().startAddingFacebookAccount();
        // Here the SDK's own screen would call Facebook's server.
        Intent login = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
    }
}
