/*
 * Checks under Robolectric that renaming through RenameService leads to a media scan of the new
 * path. The rename intent is run to completion. The MediaService intent it started is then found
 * among the started services and run in turn. Last, the recorded broadcasts are searched for a
 * scan-file action whose data is the target file's URI.
 */
package fc.manager.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenameMediaTest {

    @Test
    public void renamedImageIsAddedToTheMediaStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File from = new File(app.getFilesDir(), "a.jpg");
        File to = new File(app.getFilesDir(), "b.jpg");
        // Only b.jpg is created before the rename, so the test checks the scan broadcast rather
        // than the move itself.
        assertTrue(to.createNewFile());

        Intent rename = new Intent(app, RenameService.class)
                .putExtra(IIntentService.EXTRA_FILE, from.getAbsolutePath())
                .putExtra(IIntentService.EXTRA_FILE_NEW, to.getAbsolutePath());
        Robolectric.buildIntentService(RenameService.class, rename).create().handleIntent().destroy();

        // The app starts other services of its own as well.
        Intent media = shadowOf(app).getNextStartedService();
        // getNextStartedService pops started services in order and returns null once they run out.
        // The loop skips the app's other services, and a null here ends in a NullPointerException
        // on getComponent.
        while (!MediaService.class.getName().equals(media.getComponent().getClassName()))
            media = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(MediaService.class, media).create().handleIntent().destroy();

        boolean scanned = false;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(to).equals(i.getData());
        assertTrue(scanned);
    }
}
