/*
 * Supplies the comparator used to order installed applications. It can sort by label ignoring
 * case, by the size of each app's source file, or by first install time, each ascending or
 * descending. The public getAppsComparator reads the saved order and sort key for the apps path
 * and stores the context's PackageManager in a shared static field. It then maps the key to one of
 * six fixed comparator instances. The install-time comparators read that field, so they only order
 * anything after the public method has run with a non-null context.
 */
package fc.manager.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.Comparator;

public class AppsComparatorFactory {

	/**
	 * Set on each call of getAppsComparator(Context); while it is null the install-time
	 * comparators return 0 for every non-null pair.
	 */
	private static PackageManager pm = null;

    /**
     * Compares nonLocalizedLabel upper-cased; a null first argument sorts first and a null second
     * one last. Any exception, such as a null label, is swallowed and leaves 0, so that pair
     * counts as equal.
     */
    static final Comparator<ApplicationInfo> NAME_INSENSITIVE_COMPARATOR = new Comparator<ApplicationInfo>() {
        public int compare(ApplicationInfo object1, ApplicationInfo object2) {
        	int ret = 0;
        	try {
        		ret = (object1 == null ? -1 : (object2 == null ? 1 :
	        		object1.nonLocalizedLabel.toString().toUpperCase().compareTo(object2.nonLocalizedLabel.toString().toUpperCase())));
        	} catch (Exception e) {
        	}
        	return ret;
        }
    };
    
    static final Comparator<ApplicationInfo> NAME_INSENSITIVE_REVERSE = new Comparator<ApplicationInfo>() {
    	@SuppressLint("DefaultLocale")
		public int compare(ApplicationInfo object1, ApplicationInfo object2) {
    		int ret = 0;
        	try {
        		// Null ends are flipped and the compareTo operands swapped, so for labels "alpha"
        		// and "Beta" the result is positive and "Beta" comes first.
        		ret = (object1 == null ? 1 : (object2 == null ? -1 :
	        		object2.nonLocalizedLabel.toString().toUpperCase().compareTo(object1.nonLocalizedLabel.toString().toUpperCase())));
        	} catch (Exception e) {
        	}
        	return ret;
    	}
    };

    /**
     * Orders by the byte length of each sourceDir file, so sizes 10 and 20 give -1. File.length is
     * 0 for a missing file. The starting value of -1 makes a null first argument sort first.
     */
    static final Comparator<ApplicationInfo> SIZE_COMPARATOR = new Comparator<ApplicationInfo>() {
        public int compare(ApplicationInfo object1, ApplicationInfo object2) {
        	int ret = -1;
        	if (object1 != null) {
        		if (object2 == null)
        			ret = 1;
        		else {
        			ret = 0;
        			try {
        				File app1 = new File(object1.sourceDir);
                		File app2 = new File(object2.sourceDir);
                		if (app1.length() < app2.length())
                			ret = -1;
                		else if (app1.length() > app2.length())
                			ret = 1;	
                		else
                			ret = 0;	
        			} catch (Exception e) {
        			}
        		}
        	} 
        	return ret;
        }
    };
    
    static final Comparator<ApplicationInfo> SIZE_REVERSE = new Comparator<ApplicationInfo>() {
    	public int compare(ApplicationInfo object1, ApplicationInfo object2) {
    		// A null first argument starts at +1 and goes last, and the lengths are compared
    		// second against first, so 20 bytes versus 10 gives -1 and the larger app comes first.
    		int ret = +1;
        	if (object1 != null) {
        		if (object2 == null)
        			ret = -1;
        		else {
        			ret = 0;
        			try {
	        			File app1 = new File(object1.sourceDir);
	            		File app2 = new File(object2.sourceDir);
	            		if (app2.length() < app1.length())
	            			ret = -1;
	            		else if (app2.length() > app1.length())
	            			ret = 1;	
	            		else
	            			ret = 0;
        			} catch (Exception e) {
        			}
        		}
        	} 
        	return ret;
    	}
    };

    /**
     * Compares PackageInfo.firstInstallTime, earliest first. A package that cannot be found throws
     * inside the try, and the pair then compares equal.
     */
    static final Comparator<ApplicationInfo> LASTMODIFIED_COMPARATOR = new Comparator<ApplicationInfo>() {
        @SuppressLint("NewApi")
		public int compare(ApplicationInfo object1, ApplicationInfo object2) {
        	int ret = -1;
        	if (object1 != null) {
        		if (object2 == null)
        			ret = 1;
        		else {
        			ret = 0;
        			try {
        				if (pm != null) {
        					PackageInfo info1 = pm.getPackageInfo(object1.packageName, 0);
        					PackageInfo info2 = pm.getPackageInfo(object2.packageName, 0);
	                		long lastmod1 = info1.firstInstallTime;
	                		long lastmod2 = info2.firstInstallTime;
	                		if (lastmod1 < lastmod2)
	                			ret = -1;
	                		else if (lastmod1 > lastmod2)
	                			ret = 1;	
	                		else
	                			ret = 0;
        				}
        			} catch (Exception e) {
        			}
        		}
        	} 
        	return ret;
        }
    };
    
    static final Comparator<ApplicationInfo> LASTMODIFIED_REVERSE = new Comparator<ApplicationInfo>() {
        @SuppressLint("NewApi")
		public int compare(ApplicationInfo object1, ApplicationInfo object2) {
        	int ret = 1;
        	if (object1 != null) {
        		if (object2 == null)
        			ret = -1;
        		else {
        			ret = 0;
        			try {
        				if (pm != null) {
        					PackageInfo info1 = pm.getPackageInfo(object1.packageName, 0);
        					PackageInfo info2 = pm.getPackageInfo(object2.packageName, 0);
	                		// The times are read into swapped variables, so installs at 100 and
	                		// 200 give 1 and the later install comes first.
	                		long lastmod2 = info1.firstInstallTime;
	                		long lastmod1 = info2.firstInstallTime;
	                		if (lastmod1 < lastmod2)
	                			ret = -1;
	                		else if (lastmod1 > lastmod2)
	                			ret = 1;	
	                		else
	                			ret = 0;
        				}
        			} catch (Exception e) {
        			}
        		}
        	} 
        	return ret;
        }
    };

    private AppsComparatorFactory() {
    }

    /**
     * A null context returns the ascending name comparator without touching the shared
     * PackageManager.
     */
    public static Comparator<ApplicationInfo> getAppsComparator(Context c) {
    	Comparator<ApplicationInfo> retval = null;
    	if (c != null) {
    		boolean ascending = Prefs.isAscendingOrder(c, Tools.APPS_PATH);
	    	int sortBy = Prefs.getSortBy(c, Tools.APPS_PATH);
	    	pm = c.getPackageManager();
	    	retval = getAppsComparator(sortBy, ascending);
    	} else
    		retval = NAME_INSENSITIVE_COMPARATOR;
    	return retval;
    }
    
    private static Comparator<ApplicationInfo> getAppsComparator(final int sortBy,
            final boolean ascending) {
    	Comparator<ApplicationInfo> retval = null;
        // Key 1 selects size, 2 install time, and any other value the name comparators.
        switch (sortBy) {
            case 1:
            	retval = ascending ? SIZE_COMPARATOR : SIZE_REVERSE;
                break;
                
            case 2:
            	// install time needs API 9, otherwise sort by name
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            		retval = ascending ? LASTMODIFIED_COMPARATOR : LASTMODIFIED_REVERSE;
            		// The break sits inside the check, so when it fails control falls through into
            		// default.
            		break;
            	}
                
            default:
            	retval = ascending ? NAME_INSENSITIVE_COMPARATOR : NAME_INSENSITIVE_REVERSE;
                break;
        }
    	return retval;
    }
    
}
