/*
 * Trims the app's external cache directories, and leaves them untouched while Tools reports any
 * other service running. With the delete-all extra set, each directory loses all its plain files
 * and the contents of its subfolders, except the subfolder matching the temp cache folder.
 * Otherwise the newest files are kept up to the size from Prefs, and empty subfolders older than a
 * day are removed. Afterwards a .nomedia file is made in every cache directory.
 */
package fc.manager.services;

import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import fc.manager.storage.FileTools;
import fc.manager.utils.Prefs;
import fc.manager.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class ClearCacheService extends AbstractSimpleIntentService implements IIntentService {

    /**
     * Boolean extra; when true the cache is wiped instead of trimmed to the size limit. If it is
     * absent, or the intent is null, the cache is trimmed.
     */
    public static final String EXTRA_DELETE_ALL = "fc.manager.services.ClearCacheService.EXTRA_DELETE_ALL";

    public ClearCacheService() {
        super("ClearCacheService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // check if any other service is running, if it is, skip clearing cache
        if (Tools.isAnyServiceRunning(this)) {
            Tools.log("Cannot clear cache, other services are running and might need the files...");
            return;
        }
        boolean deleteAll = false;
        if (intent != null)
            deleteAll = intent.getBooleanExtra(EXTRA_DELETE_ALL, false);
        // One entry per storage volume the platform reports. Each one is handled in its own try
        // block, so an exception in one directory does not stop the others.
        File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(this);
        for (int f = 0; f < externalCacheDirs.length; f++) {
            if (deleteAll) {
                // delete all files
                Tools.log("Deleting all cached files...");
                try {
                    File[] fileList = externalCacheDirs[f].listFiles();
                    for (int i = 0; i < fileList.length; i++) {
                        File file = fileList[i];
                        if (file.isFile()) {
                            file.delete();
                        } else if (file.isDirectory()) {
                            // The subfolder whose path equals the temp cache folder is left as is.
                            // Every other subfolder stays, but its contents are removed.
                            if (!file.getAbsolutePath().equals(FileTools.getTempCacheFolder(this))) {
                                FileUtils.cleanDirectory(file);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Tools.log("Limiting size of cached files...");
                    List<File> files = new ArrayList<File>(Arrays.asList(externalCacheDirs[f].listFiles()));
                    // Sorted newest first, so the running total below counts recent files first,
                    // and the oldest ones are deleted once the limit is reached.
                    Collections.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                    Tools.log("Cached files: " + files.size());
                    long size = 0;
                    long maxSize = Prefs.getCacheSize(this);
                    for (int i = 0; i < files.size(); i++) {
                        File file = files.get(i);
                        if (file.isFile()) {
                            Tools.log("Cached file: " + file.getName() + ", size: " + file.length() + ", cacheSize: " + size + ", maxSize: " + maxSize);
                            // Example with maxSize 100 and files of 40, 50, 30 and 120 bytes in
                            // that order: 40 and 50 are kept (total 90). The 30 raises the total
                            // to 120 and is itself deleted, and so is every later file, since the
                            // total only grows. The 120-byte file is deleted here without being
                            // counted.
                            if (file.length() >= maxSize) {
                                Tools.log("Deleting cached file (maxSize): " + file.getName());
                                file.delete();
                            } else {
                                size += file.length();
                                if (size >= maxSize) {
                                    Tools.log("Deleting cached file: " + file.getName());
                                    file.delete();
                                }
                            }
                        } else if (file.isDirectory()) {
                            if (!file.getAbsolutePath().equals(FileTools.getTempCacheFolder(this))) {
                                // empty subfolder, if older than 1 day, delete
                                long yesterday = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                                // yesterday is now minus 86,400,000 ms, a product that fits in int
                                // arithmetic. Only an empty subfolder last modified before then is
                                // deleted; non-empty ones are kept whatever their age.
                                if (file.listFiles().length == 0) {
                                    if (file.lastModified() < yesterday) {
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // This runs after the cleanup because delete-all removes every plain file, .nomedia
        // included. Trimming also deletes it when the limit is zero or less, since its length 0 is
        // then at or above the limit.
        for (int f = 0; f < externalCacheDirs.length; f++) {
            try {
                File noMedia = new File(externalCacheDirs[f], ".nomedia");
                if (!noMedia.exists()) {
                    noMedia.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
