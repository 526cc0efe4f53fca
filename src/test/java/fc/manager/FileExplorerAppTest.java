/*
 * Checks under Robolectric that the application's onCreate ran to completion, by looking at its
 * effects: the file cache, the SD card service start, and the static context and instance.
 */
package fc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import fc.manager.services.SDCardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerAppTest {

    @Test
    public void onCreateRunsToTheEnd() {
        FileExplorerApp app = (FileExplorerApp) RuntimeEnvironment.getApplication();
        assertNotNull(app.getFileCache());
        // Takes the first queued service start, so SDCardService must be the first service that
        // onCreate starts.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(SDCardService.class.getName(), started.getComponent().getClassName());
        // Set last in onCreate, after Fabric.with and the service start.
        assertSame(app.getApplicationContext(), FileExplorerApp.context);
        assertSame(app, FileExplorerApp.getInstance());
    }
}
