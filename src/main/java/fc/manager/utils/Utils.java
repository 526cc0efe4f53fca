/*
 * Collects unrelated helpers: MIME lookup, media time and progress conversions, app version and
 * device id lookups, storage path choices, numeric price cleanup, and a cloud bookmark count. The
 * static helpers that need a context read the shared FileExplorerApp.context.
 */
package fc.manager.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import fc.manager.FileExplorerApp;
import fc.manager.adapters.Bookmark;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Utils {
	
	public static String getMimeType(String url)
    {
        String type = "";
        if (url != null) {
	        String extension = "";
	        // Takes the text after the last dot, so "a.b.MP3" gives mp3. A name without a dot is
	        // used whole, and the map returns null for unknown extensions.
	        String[] sArr = url.split("[.]");
	        if (sArr.length > 0) {
	        	extension = sArr[sArr.length - 1];
	            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
	        }
        }

        return type;
    }
	
	public String milliSecondsToTimer(long milliseconds){
		String finalTimerString = "";
		String secondsString = "";
 
		// Convert total duration into time
		   int hours = (int)( milliseconds / (1000*60*60));
		   int minutes = (int)(milliseconds % (1000*60*60) / (1000*60));
		   int seconds = (int) ((milliseconds % (1000*60*60) % (1000*60) / 1000));
		   // Add hours if there
		   if(hours > 0){
		       finalTimerString = hours + ":";
		   }
 
		   // Prepending 0 to seconds if it is one digit
		   if(seconds < 10){ 
		       secondsString = "0" + seconds;
		   }else{
		       secondsString = "" + seconds;}
 
		   finalTimerString = finalTimerString + minutes + ":" + secondsString;
 
		// return timer string
		return finalTimerString;
	}
 
	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration){
		Double percentage = (double) 0;
 
		// Both values are truncated to whole seconds first, so 1500 of 3000 ms is 1 of 3 seconds,
		// giving 33.
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);
 
		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;
 
		// return percentage
		return percentage.intValue();
	}
 
	/**
	 * Function to change progress to timer
	 * @param progress
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		// Progress 50 of 5500 ms becomes 5 s times 0.5, truncated to 2, so the result is 2000 ms.
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);
 
		// return current duration in milliseconds
		return currentDuration * 1000;
	}
	
	public static int getCurrentVersion() {
		PackageManager pm = FileExplorerApp.context.getPackageManager();
		PackageInfo pInfo = null;
		try {
			pInfo = pm.getPackageInfo(FileExplorerApp.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		int currentVersion = pInfo.versionCode;
		
		return currentVersion;
	}
	
	public static String getDeviceID() {
		
		String android_id = Settings.Secure.getString(FileExplorerApp.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return android_id;
	}
	
	public static String pathStorage() {
		String path = "";
		// Uses primary external storage when mounted, else /mnt/emmc if it exists, else the empty
		// string.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			File file = new File("/mnt/emmc");
			if (file.exists()) {
				path = "/mnt/emmc";
			}
		}
		
		return path;
	}
	
	private List<String> getListWord() {
		List<String> listWord = new ArrayList<String>();
		listWord.add("0");
		listWord.add("1");
		listWord.add("2");
		listWord.add("3");
		listWord.add("4");
		listWord.add("5");
		listWord.add("6");
		listWord.add("7");
		listWord.add("8");
		listWord.add("9");
		listWord.add(".");
		listWord.add(",");
		return listWord;
	}
	
	/**
	 * Keeps only digits, dots and commas. The first slot is "," if any comma was seen and "."
	 * otherwise, and the second holds the kept text with commas as dots, so "1,234 x" gives ","
	 * and "1.234".
	 */
	public String[] repalceString(String value) {
		
		String result = "";
		String[] retval = new String[2];
		
		char[] temp = value.toCharArray();
		List<String> list = getListWord();
		retval[0] = ".";
		for (int i = 0; i < temp.length; i++) {
			if (list.contains(String.valueOf(temp[i]))) {
				result += String.valueOf(temp[i]);
				if (String.valueOf(temp[i]).equals(",")) {
					retval[0] = String.valueOf(temp[i]);
					result = result.replace(String.valueOf(temp[i]), ".");
				}
			}
		}
		
		retval[1] = result;
		return retval;
	}
	
	/**
	 * Same filtering without reporting the separator, so "$12,50" gives "12.50".
	 */
	public String repalcePrice(String value) {
		
		String result = "";
		
		char[] temp = value.toCharArray();
		List<String> list = getListWord();
		for (int i = 0; i < temp.length; i++) {
			if (list.contains(String.valueOf(temp[i]))) {
				result += String.valueOf(temp[i]);
				if (String.valueOf(temp[i]).equals(",")) {
					result = result.replace(String.valueOf(temp[i]), ".");
				}
			}
		}
		
		return result;
	}
	
	public static String getPathThumnail() {
		String path = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			File file = new File("/mnt/emmc");
			if (file.exists()) {
				path = "/mnt/emmc";
			} else
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		// Appends the app's files directory; unlike pathStorage, it falls back to primary external
		// storage instead of an empty path.
		path+= "/Android/data/fc.manager/files";
		return path;
	}
	
	@SuppressWarnings("unused")
	private static int getCountStore() {
		
		int retval = 0;
		
		List<Bookmark> all = Bookmark.getCloudBookmarks(FileExplorerApp.context);
		retval = all.size();
		
		int gdSize = Bookmark.getGoogleDriveBookmarks(all).size();
		int dbSize = Bookmark.getDropboxBookmarks(all).size();
		
		if (gdSize > 1)
			retval = retval - (gdSize - 1);
		
		if (dbSize > 1)
			retval = retval - (dbSize - 1);
		
		return retval;
	}
}
