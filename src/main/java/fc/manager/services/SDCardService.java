/*
 * On Android 5.0 and later, looks up the SD card paths through the shared StorageManager and
 * clears its stored SD card state. It then marks each path that fails the writability check as
 * read-only. On earlier versions it only logs the start.
 */
package fc.manager.services;

import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import fc.manager.utils.StorageManager;
import fc.manager.utils.Tools;

import java.util.ArrayList;

public class SDCardService extends AbstractSimpleIntentService {
    public SDCardService() {
        super("SDCardService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Tools.log("Starting SDCardService...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ArrayList<String> sdCards = StorageManager.getInstance().getSDCardsFromContextCompat(this);
            StorageManager.getInstance().clearSDcards();
            // One exception ends the loop, so paths after a failing one are neither checked nor
            // marked.
            try {
                for (String path : sdCards) {
                    if (!StorageManager.getInstance().isWritable(this, path)) {
                        Tools.log("SDCardService: Read only SD Card: " + path);
                        StorageManager.getInstance().setReadOnlySDCard(path);
                    } else {
                        Tools.log("SDCardService: Writable SD Card: " + path);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Tools.log("Finished SDCardService.");
        }
    }
}
