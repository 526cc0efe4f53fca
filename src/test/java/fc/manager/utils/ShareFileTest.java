/*
 * Checks, under Robolectric, that Tools.shareFile on a local file starts a chooser whose inner
 * share intent holds a content URI, and that the app's content resolver answers that URI with the
 * file's MIME type, display name and bytes.
 */
package fc.manager.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import fc.manager.storage.IFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareFileTest {

    @Test
    public void sharedFileIsReadBackThroughItsContentUri() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The file sits in the activity's own files folder and holds known UTF-8 text, which the
        // last assertion reads back through the URI.
        File f = new File(activity.getFilesDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(f);
        out.write("shared bytes".getBytes("UTF-8"));
        out.close();

        Tools.shareFile(IFile.getFile(f.getAbsolutePath()), activity);

        // The test expects a chooser here: the share intent rides inside it as EXTRA_INTENT, and
        // the file's URI inside that as EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("text/plain", activity.getContentResolver().getType(uri));
        Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        assertEquals("notes.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        c.close();
        InputStream in = activity.getContentResolver().openInputStream(uri);
        assertEquals("shared bytes", IOUtils.toString(in, "UTF-8"));
        in.close();
    }
}
