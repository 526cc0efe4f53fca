/*
 * Keeps the storage list and the browsing UI in step with media mount and unmount broadcasts: a
 * mount adds the intent's data string as a secondary storage, and an unmount removes it. On
 * Lollipop and later it then starts SDCardService, and on KitKat and later it tells observers that
 * the document provider roots under the "fc.manager" authority have changed.
 */
package fc.manager.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.DocumentsContract;

import fc.manager.fragments.BookmarksFragment;
import fc.manager.services.SDCardService;
import fc.manager.utils.StorageManager;
import fc.manager.utils.Tools;

public class MountReceiver extends BroadcastReceiver {
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				StorageManager.getInstance().addSecondaryStorage(context, intent.getDataString());
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				StorageManager.getInstance().removeSecondaryStorage(intent.getDataString());
			}
			// This runs for any non-null action, not only the two media actions above.
			BookmarksFragment.requestUpdate(context);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				context.startService(new Intent(context, SDCardService.class));
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				Tools.log("Refreshing roots of DocumentsProvider");
				context.getApplicationContext().getContentResolver().notifyChange(DocumentsContract.buildRootsUri("fc.manager"), null, false);
			}
		}
	}
}
