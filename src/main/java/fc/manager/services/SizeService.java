/*
 * Computes the size of one file or folder on a worker thread and reports it by broadcast.
 * onHandleIntent takes the path extra and hands it to computeSize, which waits DELAY, loads the
 * file, sums a folder or reads a file length, and sends the result to the file-info dialog's size
 * action.
 */
package fc.manager.services;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import fc.manager.fragments.DialogFileInfoFragment;
import fc.manager.storage.IFile;

public class SizeService extends AbstractSimpleIntentService implements IIntentService {

    public SizeService() {
        super("SizeService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so work arrives only as started intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no reply.
        if (intent != null) {
            String path = intent.getStringExtra(EXTRA_FILE);
            computeSize(path);
        }
    }

    /**
     * Synchronous method (we are on worker thread).
     *
     * @param path - folder to compute
     */
    private void computeSize(String path) {
        try {
            Thread.sleep(DELAY);
        } catch (Exception e) {
        }
        try {
            // -1 is sent as the size if neither branch assigns one.
            long size = -1;
            IFile file = IFile.getFile(path);
            file.update(this);
            // No listener is passed, so the folder walk is given no way to be cancelled.
            if (file != null && file.isDirectory())
                size = file.dirLength(this, null);
            else if (file != null)
                size = file.length();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(DialogFileInfoFragment.ACTION_SIZE);
            broadcastIntent.putExtra(EXTRA_RETURN_RESULT, Activity.RESULT_OK);
            broadcastIntent.putExtra(EXTRA_FILE, path);
            broadcastIntent.putExtra(EXTRA_SIZE, size);
            // Limiting the broadcast to this package keeps it from receivers in other apps.
            broadcastIntent.setPackage("fc.manager");
            sendBroadcast(broadcastIntent);
        } catch (Exception e1) {
            e1.printStackTrace();
            // On any failure the receiver still gets a reply for the same path, marked
            // RESULT_CANCELED with size -1.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(DialogFileInfoFragment.ACTION_SIZE);
            broadcastIntent.putExtra(EXTRA_RETURN_RESULT, Activity.RESULT_CANCELED);
            broadcastIntent.putExtra(EXTRA_FILE, path);
            broadcastIntent.putExtra(EXTRA_SIZE, -1l);
            broadcastIntent.setPackage("fc.manager");
            sendBroadcast(broadcastIntent);
        }
    }

}
