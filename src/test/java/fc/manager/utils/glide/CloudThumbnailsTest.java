package fc.manager.utils.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.onedrive.sdk.extensions.OneDriveClient;

import fc.manager.FileExplorerApp;
import fc.manager.storage.AmazonFile;
import fc.manager.storage.BoxFile;
import fc.manager.storage.IFile;
import fc.manager.storage.OneDriveFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cloud images in a list get their thumbnails through the loaders CleanGlideModule registers. */
@RunWith(RobolectricTestRunner.class)
public class CloudThumbnailsTest {
    /**
     * JUnit gives each test a fresh empty folder and deletes it afterwards, so each run starts
     * with only the seeded photos.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FileExplorerApp app;

    @Before
    public void signIn() throws Exception {
        System.setProperty("stubs.cloud.dir", tmp.getRoot().getPath());
        System.setProperty("stubs.cloud.account", "eve");
        for (String cloud : new String[]{"amazon", "onedrive", "box"}) {
            File dir = new File(tmp.getRoot(), cloud + "/eve");
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(dir, "photo.png"));
            // A 1000x600 image is larger than a thumbnail, so a loader that passed the file
            // through unscaled fails the width check, and its 5:3 shape gives the height check its
            // 0.6 factor.
            Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        // On a device the app's external files folder, where thumbnails go, exists.
        new File(Environment.getExternalStorageDirectory(), "Android/data/fc.manager/files").mkdirs();
        // What the Amazon sign-in leaves behind.
        app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit().putBoolean("authenticated", true).commit();
        app.addOneDriveService("od1", new OneDriveClient.Builder().loginAndBuildClient(Robolectric.buildActivity(Activity.class).get()));
    }

    @After
    public void clearSettings() {
        System.clearProperty("stubs.cloud.dir");
        System.clearProperty("stubs.cloud.account");
    }

    @SuppressWarnings("unchecked")
    private static <T extends IFile> void assertThumbnail(StreamModelLoader<T> loader, String rootPath, Context c) throws Exception {
        IFile root = IFile.getFile(rootPath);
        root.update(c);
        IFile[] files = root.getFiles(c);
        assertEquals("photo.png", files[0].getName());
        DataFetcher<InputStream> fetcher = loader.getResourceFetcher((T) files[0], IFile.THUMB_SIZE, IFile.THUMB_SIZE);
        Bitmap thumb = BitmapFactory.decodeStream(fetcher.loadData(Priority.NORMAL));
        fetcher.cleanup();
        assertTrue(thumb.getWidth() < 1000 && Math.abs(thumb.getWidth() * 0.6 - thumb.getHeight()) <= 1);
    }

    @Test
    public void amazonOneDriveAndBoxImagesGiveScaledThumbnails() throws Exception {
        assertThumbnail(new AmazonImageModelLoader(app), AmazonFile.buildUri("amz1", AmazonFile.ROOT_ID).toString(), app);
        assertThumbnail(new OneDriverImageModelLoader(app), OneDriveFile.buildUri("od1", OneDriveFile.ROOT_ID).toString(), app);
        assertThumbnail(new BoxDriverImageModelLoader(app), BoxFile.buildUri("eve", BoxFile.ROOT_ID).toString(), app);
    }
}
