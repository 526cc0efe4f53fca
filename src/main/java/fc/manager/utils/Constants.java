/*
 * Holds shared constants: intent action strings for a notification-driven player, a
 * foreground-service notification id, and pieces for building subscription purchase request paths.
 * It also holds purchase field names, the package name and event labels, plus a helper that loads
 * the default album art bitmap.
 */
package fc.manager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fc.manager.R;

public class Constants {

	public interface ACTION {
		public String MAIN_ACTION = "com.marothiatechs.customnotification.action.main";
		public String PREV_ACTION = "com.marothiatechs.customnotification.action.prev";
		public String PLAY_ACTION = "com.marothiatechs.customnotification.action.play";
		public String NEXT_ACTION = "com.marothiatechs.customnotification.action.next";
		public String STARTFOREGROUND_ACTION = "com.marothiatechs.customnotification.action.startforeground";
		public String STOPFOREGROUND_ACTION = "com.marothiatechs.customnotification.action.stopforeground";
		public String INIT_ACTION = "com.marothiatechs.customnotification.action.init";
		public String AUDIO_ACTION = "com.marothiatechs.customnotification.action.audio";
	}

	public interface NOTIFICATION_ID {
		public int FOREGROUND_SERVICE = 101;
	}

	/**
	 * Decodes the album_cover drawable. Any Exception or Error, such as running out of memory, is
	 * swallowed and null is returned, so callers must handle a null bitmap.
	 */
	public static Bitmap getDefaultAlbumArt(Context context) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			bm = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.album_cover, options);
		} catch (Error ee) {
		} catch (Exception e) {
		}
		return bm;
	}

	public static int version1 = 234;
	public static int version2 = 235;
	public static String HOST_GOOGLE = "https://www.googleapis.com/androidpublisher/v2/applications/";
	public static String PURCHASE_SUB = "/purchases/subscriptions/";
	public static String TOKEN = "/tokens/";
	public static String PRODUCT_ID = "productId";
	public static String PURCHASE_TOKEN = "purchaseToken";
	
	public static String PACKAGE_NAME = "fc.manager";
	public static String AUDIO_POPUP = "New Live- Audio Popup Upgrade Click";
	public static String CLOUD_POPUP = "New Live - Add Cloud Storage Click";
	
}
