/*
 * Lazily creates and caches two US-locale SimpleDateFormat instances, one RFC 822 style and one
 * ISO 8601 style, and hands the same shared object to every caller.
 */
package fc.manager.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FastDateFormat {
	
	private static SimpleDateFormat me = null;
	private static SimpleDateFormat meFacebook = null;
	
	public static SimpleDateFormat getInstance() {
		if (me == null)
			me = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		return me;
	}
	
	public static SimpleDateFormat getInstanceFacebook() {
		if (meFacebook == null)
			meFacebook = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZZZZZ", Locale.US);
		return meFacebook;
	}
	
	private FastDateFormat() {
	}

}
