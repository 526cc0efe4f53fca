/*
 * Writes a five-byte ASCII file into the activity's files directory, opens the file-info dialog
 * for its path and checks the dialog's MD5 text view. Async tasks run inline, and a first looper
 * drain lets the dialog start MD5Service. Robolectric only records that start, so the test finds
 * the recorded intent and runs the service on this thread. A second drain then delivers the result
 * to the dialog before the text is read.
 */
package fc.manager.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import fc.manager.R;
import fc.manager.services.MD5Service;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DialogFileInfoMD5Test {

    @Test
    public void fileInfoDialogShowsMD5OfTheFile() throws Exception {
        // Paused AsyncTasks now run on the calling thread, so any background step the dialog takes
        // finishes inside the looper drains below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        File f = new File(activity.getFilesDir(), "hello.txt");
        FileOutputStream out = new FileOutputStream(f);
        out.write("hello".getBytes("US-ASCII"));
        out.close();

        DialogFileInfoFragment dialog = DialogFileInfoFragment.newInstance(f.getAbsolutePath());
        dialog.show(activity.getSupportFragmentManager(), DialogFileInfoFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();

        // The app starts other services of its own as well.
        Intent started = shadowOf(activity).getNextStartedService();
        // Each call takes the next recorded start in order, so earlier starts of other services
        // are skipped until MD5Service's intent is reached.
        while (!MD5Service.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(activity).getNextStartedService();
        // create, handleIntent and destroy run the service's onHandleIntent once, synchronously,
        // with the captured intent.
        Robolectric.buildIntentService(MD5Service.class, started).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        TextView md5 = (TextView) dialog.getDialog().findViewById(R.id.file_info_md5_textview);
        // The expected value is the lower-case hex digest of the five bytes written above, as the
        // dialog should show it.
        assertEquals("5d41402abc4b2a76b9719d911017c592", md5.getText().toString());
    }
}
