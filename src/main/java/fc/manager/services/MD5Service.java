/*
 * Computes a file's MD5 checksum on the intent worker and returns it to this package in a
 * broadcast with action DialogFileInfoFragment.ACTION_MD5.
 */
package fc.manager.services;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import fc.manager.fragments.DialogFileInfoFragment;
import fc.manager.utils.MD5Checksum;

import java.io.File;

public class MD5Service extends AbstractSimpleIntentService implements
		IIntentService {
	public MD5Service() {
		super("MD5Service");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String file = intent
					.getStringExtra(IIntentService.EXTRA_FILE);
			computeMD5(file);
		}
	}
	
	/**
	 * Broadcasts RESULT_OK with the path, plus the checksum in EXTRA_TEXT if one was computed,
	 * when the path names a readable regular file. A missing or unreadable file, or an exception
	 * such as a null path, falls through to a RESULT_CANCELED broadcast that carries the same
	 * path.
	 */
	public void computeMD5(String file) {
		try {
			Thread.sleep(DELAY);
		} catch (Exception e) {
		}
		try {
			File fl = new File(file);
			if (fl.exists() && fl.isFile() && fl.canRead()) {
				Intent i = new Intent();
				i.setAction(DialogFileInfoFragment.ACTION_MD5);
				i.putExtra(IIntentService.EXTRA_RETURN_RESULT, Activity.RESULT_OK);
				i.putExtra(IIntentService.EXTRA_FILE, file);
				String md5 = MD5Checksum.getMD5Checksum(fl.getAbsolutePath());				
				if (md5 != null)
					i.putExtra(Intent.EXTRA_TEXT, md5);
				i.setPackage("fc.manager");
				sendBroadcast(i);
				return;
			}
		} catch (Exception e) {
		}
		Intent i = new Intent();
		i.setAction(DialogFileInfoFragment.ACTION_MD5);
		i.putExtra(IIntentService.EXTRA_RETURN_RESULT, Activity.RESULT_CANCELED);
		i.putExtra(IIntentService.EXTRA_FILE, file);
		i.setPackage("fc.manager");
		sendBroadcast(i);

	}
}
