/*
 * Keeps process-wide state for the file manager: a clipboard of absolute paths with a cut/copy
 * flag, an LRU cache of IFile objects keyed by string, and per-account clients for five cloud
 * storage services held in lazily created maps. onCreate records the instance, starts crash
 * reporting, builds the cache and, on Lollipop and later, starts SDCardService. onLowMemory
 * empties the cache. Screens reach this state through getInstance or the static fields, so every
 * screen shares one clipboard and one set of client maps.
 */
package fc.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.util.LruCache;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.box.androidsdk.content.models.BoxSession;
import com.crashlytics.android.Crashlytics;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.services.drive.Drive;
import com.onedrive.sdk.extensions.IOneDriveClient;

import fc.manager.services.SDCardService;
import fc.manager.storage.IFile;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FileExplorerApp extends MultiDexApplication {
    private FileCache fileCache;
    public static FileExplorerApp mInstance;
    public static Context context;
    /**
     * Absolute paths chosen for the next paste. Null means nothing is selected, and destroy sets
     * it back to null.
     */
    private ArrayList<String> selectedForPaste;
    /**
     * True when the pending paste should move the selected paths rather than copy them.
     */
    private boolean isCut = false;

    /**
     * Each map goes from an account name to that account's client. A map is created on its first
     * add or get, so a get before any add returns null instead of throwing.
     */
    private HashMap<String, Drive> driveServices;
    private HashMap<String, DropboxAPI<AndroidAuthSession>> dropboxServices;
    private HashMap<String, AmazonCloudDrive> amazonServices;
    private HashMap<String, BoxSession> boxServices;
    private HashMap<String, IOneDriveClient> oneDriveServices;

    public static FileExplorerApp getInstance() {
        if (mInstance == null)
            mInstance = new FileExplorerApp();
        return mInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
        // on older platforms.
        MultiDex.install(this);
    }

    public void destroy() {
        isCut = false;
        // The list is emptied before the field is dropped, so a caller still holding it from
        // getSelectedForPaste also sees it empty.
        if (selectedForPaste != null)
            selectedForPaste.clear();
        selectedForPaste = null;
    }

    public ArrayList<String> getSelectedForPaste() {
        return selectedForPaste;
    }

    public void setSelectedForPaste(ArrayList<String> paste) {
        selectedForPaste = paste;
    }

    public boolean isCut() {
        return isCut;
    }

    public void setIsCut(boolean cut) {
        this.isCut = cut;
    }

    /**
     * Compares f's absolute path with each stored path by exact string equality. It returns false
     * when the list is null or empty, or when f is null.
     */
    public boolean isSelectedForPaste(IFile f) {
        boolean isSelected = false;

        if (selectedForPaste != null && selectedForPaste.size() > 0 && f != null) {
            for (String path : selectedForPaste) {
                if (path.equals(f.getAbsolutePath())) {
                    isSelected = true;
                    break;
                }
            }
        }

        return isSelected;
    }

    public void revalidateSelectedForPaste() {
        if (selectedForPaste != null) {
            // Removing through the iterator lets the list change while it is walked. Paths whose
            // file no longer exists are dropped.
            for (Iterator<String> it = selectedForPaste.iterator(); it.hasNext();) {
                IFile f = IFile.getFile(it.next());
                if (!f.exists())
                    it.remove();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is stored first, so getInstance returns this application object from here on.
        mInstance = this;
        Fabric.with(this, new Crashlytics());

        fileCache = new FileCache();

        // SDCardService is only started on API 21 and higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startService(new Intent(this, SDCardService.class));
        }

        context = getApplicationContext();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (fileCache != null) {
            fileCache.evictAll();
        }
    }

    public LruCache<String, IFile> getFileCache() {
        return fileCache;
    }

    public void addDriveService(String account, Drive session) {
        if (driveServices == null) {
            driveServices = new HashMap<>();
        }
        // A null client is ignored and any existing entry for the account is kept. A non-null
        // client replaces the earlier one.
        if (session != null)
            driveServices.put(account, session);
    }

    public Drive getDriveService(String account) {
        if (driveServices == null) {
            driveServices = new HashMap<>();
        }
        return driveServices.get(account);
    }

    public void addDropboxService(String account, DropboxAPI<AndroidAuthSession> dropboxSession) {
        if (dropboxServices == null) {
            dropboxServices = new HashMap<>();
        }
        if (dropboxSession != null)
            dropboxServices.put(account, dropboxSession);
    }

    public DropboxAPI<AndroidAuthSession> getDropboxService(String account) {
        if (dropboxServices == null) {
            dropboxServices = new HashMap<>();
        }
        return dropboxServices.get(account);
    }

    public void addAmazonService(String account, AmazonCloudDrive session) {
        if (amazonServices == null) {
            amazonServices = new HashMap<>();
        }
        if (session != null)
            amazonServices.put(account, session);
    }

    public AmazonCloudDrive getAmazonService(String account) {
        if (amazonServices == null) {
            amazonServices = new HashMap<>();
        }
        return amazonServices.get(account);
    }

    public void addBoxService(String account, BoxSession session) {
        if (boxServices == null) {
            boxServices = new HashMap<>();
        }
        if (session != null)
            boxServices.put(account, session);
    }

    public BoxSession getBoxService(String account) {
        if (boxServices == null) {
            boxServices = new HashMap<>();
        }
        return boxServices.get(account);
    }

    public void addOneDriveService(String account, IOneDriveClient session) {
        if (oneDriveServices == null) {
            oneDriveServices = new HashMap<>();
        }
        if (session != null)
            oneDriveServices.put(account, session);
    }

    public IOneDriveClient getOnedriveService(String account) {
        if (oneDriveServices == null) {
            oneDriveServices = new HashMap<>();
        }
        return oneDriveServices.get(account);
    }

    public static class FileCache extends LruCache<String, IFile> {

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final static int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        /**
         * The limit is one eighth of the maximum heap in kilobytes. For example, a 256 MB heap
         * gives maxMemory 262144 and a limit of 32768.
         */
        public FileCache() {
            // Use 1/8th of the available memory for this memory cache.
            super(maxMemory / 8);
        }
    }
}
