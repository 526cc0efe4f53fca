package fc.manager.services;

import android.content.Intent;
import android.os.IBinder;

import fc.manager.utils.Tools;

/**
 * Adds the path in EXTRA_DESTINATION_FOLDER (a file, or a folder with its contents) to the media
 * store.
 */
public class MediaService extends AbstractSimpleIntentService implements IIntentService {
	public MediaService() {
		super("MediaService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Tools.addToMedia(intent.getStringExtra(EXTRA_DESTINATION_FOLDER), this);
		}
	}
}
