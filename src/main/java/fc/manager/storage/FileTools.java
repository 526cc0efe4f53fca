/*
 * Static helpers that open local files, start downloads of remote files, choose a free name for a
 * copy, store per-path tree URIs and turn a content URI into a path. openFile and
 * openFileOtherApps first require an existing, local, non-directory file. When MainActivity is in
 * get-file mode, they hand the file back as the activity result through returnIntentResults
 * instead of opening it. The public download methods all go through downloadFiles and
 * startDownloadService, which share the progress dialog and DownloadService through one id string.
 * The static listIdDownload is shared by every caller in the process and lets a repeated
 * single-file request reuse the id already made for that path.
 */
package fc.manager.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import fc.manager.MainActivity;
import fc.manager.activities.ScreenshotsActivity;
import fc.manager.fragments.DialogDownloadingFileFragment;
import fc.manager.fragments.DialogExtractZipFragment;
import fc.manager.fragments.DialogGrantSDCardPermission;
import fc.manager.fragments.DialogOpenFileWithFragment;
import fc.manager.providers.FileManagerProvider;
import fc.manager.services.DownloadService;
import fc.manager.services.IIntentService;
import fc.manager.utils.Prefs;
import fc.manager.utils.StorageManager;
import fc.manager.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class FileTools {

    /**
     * Each entry is "downloadReceiver<millis>;<absolute path>" for a single-file download;
     * getIdDownload finds an entry by the path at its end.
     */
    public static List<String> listIdDownload = new ArrayList<String>();

    /**
     * Chooses a handler from the extension and MIME type, in this order. An "epub" extension gets
     * a VIEW intent typed application/epub+zip. An archive goes to extraction when the
     * internal-archiver preference is on. A non-SVG image goes to the internal gallery when that
     * preference is on. Anything else gets a VIEW intent with the file's own MIME type. Any
     * exception, including no activity able to handle the intent, falls back to the open-with
     * dialog.
     */
    public static void openFile(IFile localFile, FragmentActivity a, String currentFolder) {
        if (localFile == null) return;
        if (!localFile.exists()) return;
        if (localFile.isDirectory()) return;
        if (!localFile.isLocal()) return;
        // When MainActivity is acting as a file picker, the flag is cleared and the chosen file is
        // returned as the result instead of being opened.
        if (a instanceof MainActivity) {
            final MainActivity m = (MainActivity) a;
            if (m.isGetFile()) {
                m.setGetFile(false);
                returnIntentResults(m, localFile);
                return;
            }
        }
        try {
            // Lowercasing with Locale.US makes "BOOK.EPUB" yield "epub" on any device locale; a
            // locale-specific lowercase of "I" could otherwise break the match.
            String ext = FilenameUtils.getExtension(localFile.getName().toLowerCase(Locale.US));
            String mimeType = localFile.getMime();
            if (TextUtils.equals(ext, "epub")) {
                Uri path = localFile.getUri();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path = FileManagerProvider.getUriForFile(localFile);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "application/epub+zip");
                // Content and provider URIs are readable by the receiving app only with a grant;
                // plain file URIs before N need none.
                if (localFile instanceof ContentFile || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // NEW_TASK starts the viewer in its own task, and EXCLUDE_FROM_RECENTS keeps that
                // task out of the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                a.startActivity(intent);
            } else if (Tools.isArchive(localFile, mimeType) && Prefs.useInternalArchiver(a)) {
                // On Lollipop and later, if write permission can still be requested for the
                // current folder, the grant dialog is shown instead and nothing is extracted in
                // this call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageManager.getInstance().canAskWritePermissions(a, currentFolder)) {
                    DialogGrantSDCardPermission.show(a.getSupportFragmentManager());
                } else {
                    DialogExtractZipFragment dd = DialogExtractZipFragment.newInstance(localFile, currentFolder);
                    dd.show(a.getSupportFragmentManager(), DialogExtractZipFragment.TAG);
                }
            } else if (!mimeType.contains("image/svg+xml") && mimeType.contains("image") && Prefs.useInternalGallery(a)) {
                ScreenshotsActivity.showImage(localFile, a);
            } else {
                Uri path = localFile.getUri();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path = FileManagerProvider.getUriForFile(localFile);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, mimeType);
                if (localFile instanceof ContentFile || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                a.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DialogOpenFileWithFragment dd = DialogOpenFileWithFragment.newInstance(localFile);
            dd.show(a.getSupportFragmentManager(), DialogOpenFileWithFragment.TAG);
        }
    }

    /**
     * Applies the same guards and get-file handling as openFile, then goes straight to a VIEW
     * intent with the file's MIME type, skipping the epub, archive and gallery branches.
     */
    public static void openFileOtherApps(IFile localFile, FragmentActivity a) {
        if (localFile == null) return;
        if (!localFile.exists()) return;
        if (localFile.isDirectory()) return;
        if (!localFile.isLocal()) return;
        if (a instanceof MainActivity) {
            final MainActivity m = (MainActivity) a;
            if (m.isGetFile()) {
                m.setGetFile(false);
                returnIntentResults(m, localFile);
                return;
            }
        }
        try {
            String mimeType = localFile.getMime();
            Uri path = localFile.getUri();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                path = FileManagerProvider.getUriForFile(localFile);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, mimeType);
            if (localFile instanceof ContentFile || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            a.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            DialogOpenFileWithFragment dd = DialogOpenFileWithFragment.newInstance(localFile);
            dd.show(a.getSupportFragmentManager(), DialogOpenFileWithFragment.TAG);
        }
    }

    /**
     * Fills in the intent that launched the activity and returns it. The URI is taken from the
     * media store when possible; otherwise it is a provider URI on M and later, or the file's own
     * URI before M. A failure in the ringtone extra is ignored. Any other exception sets
     * RESULT_CANCELED, and the activity finishes in both cases.
     */
    private static void returnIntentResults(MainActivity m, IFile data) {
        try {
            Intent ret = m.getIntent();
            Uri uri = Tools.getMediaUri(data, m);
            if (uri == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uri = FileManagerProvider.getUriForFile(data);
                } else {
                    uri = data.getUri();
                }
            }
            Tools.log("URI: " + uri);
            ret.setData(uri);
            try {
                ret.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Tools.getRingtoneMediaUri(data.getAbsolutePath(), m));
            } catch (Exception e) {
            }
            // Concatenating with "" means a null name is sent as the text "null".
            ret.putExtra(Intent.EXTRA_SUBJECT, "" + data.getName());
            ret.putExtra(Intent.EXTRA_TITLE, "" + data.getName());
            // setFlags replaces every flag already on the reused launch intent with the read grant
            // alone.
            ret.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            m.setResult(Activity.RESULT_OK, ret);
            m.finish();
        } catch (Exception e) {
            m.setResult(Activity.RESULT_CANCELED);
            m.finish();
            e.printStackTrace();
        }
    }

    /**
     * Returns "<first external cache dir>/temp", creating that folder and a ".nomedia" marker in
     * the cache dir so media scanners skip its contents. It returns null if anything throws, for
     * example when the first entry of getExternalCacheDirs is null because storage is unavailable.
     */
    public static String getTempCacheFolder(Context c) {
        String path = null;
        try {
            File externalCacheDir = ContextCompat.getExternalCacheDirs(c)[0];
            if (!externalCacheDir.exists()) {
                externalCacheDir.mkdirs();
            }
            try {
                File noMedia = new File(externalCacheDir, ".nomedia");
                if (!noMedia.exists()) {
                    noMedia.createNewFile();
                }
            } catch (IOException e) {
            }
            File folder = new File(externalCacheDir, "temp");
            if (!folder.exists()) {
                folder.mkdir();
            }
            path = folder.getAbsolutePath();
        } catch (Exception e) {
        }
        return path;
    }

    /**
     * Google-native Drive documents use MIME types under this prefix. A null MIME type gives
     * false.
     */
    public static boolean isGoogleDocs(String mimeType) {
        return mimeType != null && mimeType.startsWith("application/vnd.google-apps.");
    }


    /**
     * Each of these wrappers puts one file in a list and passes a type tag. Null adds no type
     * extra; "other_apps", "share" and "wallpaper" are sent to the service as EXTRA_INTENT.
     */
    public static void downloadFileAndOpen(FragmentActivity a, IFile file, String currentFolder) {
        ArrayList<IFile> files = new ArrayList<IFile>();
        files.add(file);
        downloadFiles(a, files, null, currentFolder);
    }

    public static void downloadFileAndOpenWithOtherApps(FragmentActivity a, IFile file, String currentFolder) {
        ArrayList<IFile> files = new ArrayList<IFile>();
        files.add(file);
        downloadFiles(a, files, "other_apps", currentFolder);
    }

    public static void downloadFileAndShare(FragmentActivity a, IFile file, String currentFolder) {
        ArrayList<IFile> files = new ArrayList<IFile>();
        files.add(file);
        downloadFiles(a, files, "share", currentFolder);
    }

    public static void downloadFilesAndShare(FragmentActivity a, ArrayList<IFile> files, String currentFolder) {
        downloadFiles(a, files, "share", currentFolder);
    }

    public static void downloadFileAndSetWallpaper(FragmentActivity a, IFile file, String currentFolder) {
        ArrayList<IFile> files = new ArrayList<IFile>();
        files.add(file);
        downloadFiles(a, files, "wallpaper", currentFolder);
    }

    /**
     * Deduplication applies to single files by path. An unknown path gets an id such as
     * "downloadReceiver123;/x/a.pdf", which is added to listIdDownload before the service starts.
     * A known path only reopens the progress dialog for its existing id, so the new type and
     * folder are not used. Batches get "downloadReceiver<millis>" with no path and are never added
     * to the list.
     */
    private static void downloadFiles(FragmentActivity a, ArrayList<IFile> files, String type, String currentFolder) {
        if (a == null) return;
        if (files == null) return;
        try {
            if (files.size() == 1) {
                String id = getIdDownload(files.get(0).getAbsolutePath());
                if (id.equals("")) {
                    id = "downloadReceiver" + System.currentTimeMillis() + ";" + files.get(0).getAbsolutePath();
                    listIdDownload.add(id);
                    startDownloadService(a, files, type, currentFolder, id);
                } else {
                    DialogDownloadingFileFragment dd = DialogDownloadingFileFragment.newInstance(id);
                    dd.show(a.getSupportFragmentManager(), DialogDownloadingFileFragment.TAG);
                }
            } else {
                String id = "downloadReceiver" + System.currentTimeMillis();
                startDownloadService(a, files, type, currentFolder, id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is created with the same id that the service receives in EXTRA_UID. The files
     * travel as a parcelable list, so each IFile must survive writeToParcel and its Parcel
     * constructor.
     */
    private static void startDownloadService(FragmentActivity a, ArrayList<IFile> files, String type, String currentFolder, String id) {
        DialogDownloadingFileFragment dd = DialogDownloadingFileFragment.newInstance(id);
        dd.show(a.getSupportFragmentManager(), DialogDownloadingFileFragment.TAG);
        Intent msgIntent = new Intent(a, DownloadService.class);
        msgIntent.putExtra(Intent.EXTRA_UID, id);
        if (!TextUtils.isEmpty(type)) {
            msgIntent.putExtra(Intent.EXTRA_INTENT, type);
        }
        msgIntent.putParcelableArrayListExtra(IIntentService.EXTRA_FILES, files);
        msgIntent.putExtra(IIntentService.EXTRA_DESTINATION_FOLDER, currentFolder);
        a.startService(msgIntent);
    }

    /**
     * Returns the first registered id whose suffix matches the path, or "" when none does; callers
     * test for "" rather than null.
     */
    private static String getIdDownload(String pathFile) {
        String id = "";
        for (int i = 0; i < listIdDownload.size(); i++) {
            // Ids end with ";" and the path, so a longer path starting with this one does not match.
            if (listIdDownload.get(i).endsWith(";" + pathFile)) {
                id = listIdDownload.get(i);
                break;
            }
        }
        return id;
    }

    /**
     * Returns the first name that no child uses, comparing names exactly and case-sensitively
     * through containsName. A folder "Photos" clashing once becomes "Photos 2". For files the
     * counter goes before the extension: with "report.pdf" and "report 2.pdf" present,
     * "report.pdf" becomes "report 3.pdf". A null children array throws.
     */
    public static String getAvilableFileName(IFile fileToCopy, IFile destFolder, IFile[] childrenInDestFolder) {
        String completeName;
        if (fileToCopy.isDirectory()) {
            String name = fileToCopy.getName();
            completeName = name;
            int i = 2;
            while (IFile.containsName(childrenInDestFolder, completeName)) {
                completeName = name + " " + i;
                i++;
            }
        } else {
            String rawName = fileToCopy.getName(destFolder);
            // Only the last extension is split off, so "a.tar.gz" becomes "a.tar 2.gz". ".bashrc"
            // splits into an empty name and "bashrc", so a clash gives " 2.bashrc".
            String name = FilenameUtils.removeExtension(rawName);
            String extension = FilenameUtils.getExtension(rawName);
            int i = 2;
            if (TextUtils.isEmpty(extension)) {
                completeName = name;
            } else {
                completeName = name + "." + extension;
            }
            while (IFile.containsName(childrenInDestFolder, completeName)) {
                if (TextUtils.isEmpty(extension)) {
                    completeName = name + " " + i;
                } else {
                    completeName = name + " " + i + "." + extension;
                }
                i++;
            }
        }
        return completeName;
    }

    /**
     * Tree URIs live in the default shared preferences under the key "tree:" + path. A null
     * context or a missing key gives null.
     */
    public static String getTreeUri(String path, Context context) {
        String treeUri = null;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            treeUri = prefs.getString("tree:" + path, null);
        }
        return treeUri;
    }

    /**
     * A null or empty treeUri removes the key. commit() writes synchronously, so the change is
     * stored before the method returns.
     */
    public static void setTreeUri(String path, String treeUri, Context context) {
        if (context == null || path == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(treeUri)) {
            prefs.edit().remove("tree:" + path).commit();
        } else {
            prefs.edit().putString("tree:" + path, treeUri).commit();
        }
    }

    public static String getRealPathFromURI(Context c, Uri contentURI) {
        String path;
        if (c == null || contentURI == null) {
            return null;
        }
        // Without a cursor the URI's own path is used; otherwise the first row's DATA column, or
        // null when there is no row or no such column.
        Cursor cursor = c.getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            path = contentURI.getPath();
        } else {
            try {
                int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                path = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
            } finally {
                // Closing in finally releases the cursor even when reading the column throws.
                cursor.close();
            }
        }
        return path;
    }

}
