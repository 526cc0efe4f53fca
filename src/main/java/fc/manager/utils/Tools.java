/*
 * Static helpers used across the file manager: listing installed apps, building share, store and
 * feedback intents, starting the extract, backup, compress, delete and new-folder services behind
 * a progress dialog, reading and updating the platform media store, measuring storage and mapping
 * file names to MIME types. The class keeps no state beyond two constants. Each service launcher
 * makes one id from a prefix plus the current time and hands it both to a dialog fragment and to
 * the service intent. The share helpers ask getMediaUri for a media-store URI first and fall back
 * to FileManagerProvider or the file's own URI, and the getMime overloads feed isArchive,
 * addToMedia and the share type choice.
 */
package fc.manager.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.fragments.DialogBackingUpFragment;
import fc.manager.fragments.DialogCompressingFragment;
import fc.manager.fragments.DialogCreatingFolderFragment;
import fc.manager.fragments.DialogDeletingFragment;
import fc.manager.fragments.DialogExtractingFragment;
import fc.manager.providers.FileManagerProvider;
import fc.manager.services.BackupService;
import fc.manager.services.CompressService;
import fc.manager.services.DeleteService;
import fc.manager.services.ExtractService;
import fc.manager.services.FolderService;
import fc.manager.services.IIntentService;
import fc.manager.storage.IFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class Tools
{
    public static final String TAG = "File Exploer";
    /**
     * Pseudo-path for the installed-apps view rather than a real folder; addShortcut compares
     * against it exactly and, on a match, skips the filesystem existence check and uses the apps
     * label.
     */
    public static final String APPS_PATH = "apps://installed";

    /**
     * Returns a new list, empty when the context is null or the package listing itself throws; an
     * exception while examining one package only drops that package and the loop goes on.
     */
    public static List<ApplicationInfo> getInstalledApps(Context context, boolean getSysPackages)
    {
        List<ApplicationInfo> res = new ArrayList<ApplicationInfo>();
        
        if(context == null)
        {
            log("Could not load apps: context is null");
        }
        else
        {
            PackageManager packageManager = context.getPackageManager();
            
            try
            {
                // Flag 0 asks for basic ApplicationInfo only, with no extra metadata, which keeps
                // the per-app checks below cheap.
                List<ApplicationInfo> packs = packageManager.getInstalledApplications(0);
                
                for(ApplicationInfo p : packs)
                {
                    try
                    {
                        // An app is kept when it is an updated system app, a non-system app, or a
                        // system app that has a launcher intent; plain system packages with no
                        // launcher entry are left out.
                        boolean load = false;
                                               
                        //if app is an updated system app...
                        if((p.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                        {
                            load = true;
                        }
                        //if app is not system...
                        else if ((p.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                        {
                            load = true;
                        }
                        //if app is system with launcher...
                        else if(packageManager.getLaunchIntentForPackage(p.packageName) != null)
                        {
                            load = true;
                        }
                        
                        if(load)
                        {
                            // Despite its name the boolean filters nothing; when true, each kept
                            // app's label is resolved once and stored in nonLocalizedLabel so
                            // later readers need not call loadLabel again.
                            if(getSysPackages)
                                p.nonLocalizedLabel = p.loadLabel(packageManager);
                            res.add(p);
                        }
                    }
                    catch(Exception ex)
                    {
                        // Only this app is skipped; the loop continues with the next package.
                        ex.printStackTrace();
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                log("Could not load apps.");
            }
        }
        
        return res;
    }

    public static void log(String log)
    {
    }
    
    /**
     * Picks the largest unit that keeps the value at or above 1. Example with si false: 1536 bytes
     * gives exp 1, prefix "K", 1536/1024 = 1.5, so "1.50 KB"; with si true the same input gives
     * "1.54 kB". Values below the unit, including negatives, are printed as plain bytes.
     */
    public static String humanReadableByteCount(long bytes, boolean si)
    {
        int unit = si ? 1000 : 1024;
        String result;
        if (bytes < unit)
        {
            result = bytes + " B";
        }
        else
        {
            // Integer part of the base-unit logarithm: 1,048,576 with unit 1024 gives exactly 2,
            // selecting the "M" prefix.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            
            // exp starts at 1 for the first prefix, hence the minus one; the SI table uses a
            // lowercase k, the binary table an uppercase K.
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
            // String.format uses the default locale, so the decimal separator may be a comma on
            // some devices.
            result = String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
        }
        
        return result;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String getExternalStorageName(Context context)
    {
        String result;
        if(context == null)
        {
            result = "";
        }
        else
        {
            result = context.getString(R.string.bookmark_internal_memory);
            // A removable primary storage is labelled as an SD card; otherwise, including on
            // versions before the removable check exists, the internal memory label is kept.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Environment.isExternalStorageRemovable())
                result = context.getString(R.string.bookmark_sd_card);
        }
        
        return result;
    }
    
    /**
     * Returns null for a null path, a path not ending in ".apk" (case-sensitive), an archive the
     * package manager cannot parse, or an archive without an icon. The context must be non-null
     * here.
     */
    public static Bitmap getApkIcon(Context context, String apkFilePath)
    {
        if(apkFilePath != null && apkFilePath.endsWith(".apk"))
        {
            if(apkFilePath.startsWith("file://"))
            {
                apkFilePath = apkFilePath.substring("file://".length());
            }
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
            if(packageInfo != null)
            {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    // Pointing both source directories at the archive makes loadIcon read
                    // resources from the archive file itself instead of looking for an installed
                    // copy.
                    appInfo.sourceDir = apkFilePath;
                    appInfo.publicSourceDir = apkFilePath;
                }
                Drawable icon = appInfo.loadIcon(context.getPackageManager());
                if(icon != null)
                {
                    return getBitmap(icon);
                }
            }
        }
        return null;
    }
    
    /**
     * Builds a plain-text send intent whose body opens with two blank lines for the user's
     * message, followed by a separator block holding the device manufacturer and this app's
     * version code.
     */
    public static Intent getSendFeedback(Context context)
    {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        String extra = "\n\n----------------------------\n";
        extra += ("MANUFACTURER: " + android.os.Build.MANUFACTURER + "\n");
        // If the version lookup fails, the version line is simply left out and the rest of the
        // body is still sent.
        try
        {
            String appName = context.getPackageName();
            int versionCode = context.getPackageManager().getPackageInfo(appName, 0).versionCode;
            
            extra += ("APP VERSION: " + versionCode + "\n");
        } catch(Exception e){}
        extra += "----------------------------\n\n";
        
        i.putExtra(Intent.EXTRA_TEXT, extra);
        
        return i;
    }
    
    /**
     * Chooses between the installed app's own URI scheme and the plain web address, depending on
     * whether the package in FACEBOOK_PACKAGE_NAME is installed.
     */
    public static Intent getLikeOnFacebook(Context context)
    {
        final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
        
        Intent intent;
        try
        {
            // getPackageInfo throws when the package is missing, which sends control to the catch
            // and the web fallback; its return value is not needed.
            context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE_NAME, 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + "http://www.facebook.com"));
        }
        catch (Exception e)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com"));
        }
        return intent;
    }
    
    public static Intent getShareLink(Context context)
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.share_this_title));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.share_this_message));
        return emailIntent;
    }
    
    public static Intent getRateOnPlay(Context context)
    {
        // Store page for this app, using the package name lowercased with a fixed locale so the id
        // does not change with the device language.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName().toLowerCase(Locale.US)));
    }
    
    public static Intent getWebsite(String site)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(site));
    }
    
    /**
     * Opens the store page for appId with a referrer query attached, then shows a toast; if
     * starting the activity throws, a different toast is shown instead. Null context or null appId
     * does nothing.
     */
    public static void openMarket(String appId, Context context)
    {
        if(context == null || appId == null)
            return;
        try
        {
            String url = URLEncoder.encode(context.getString(R.string.app_name), "UTF-8");
            // The app name is URL-encoded (e.g. "My App" becomes "My+App"), and the inner '=' and
            // '&' are written pre-encoded as %3D and %26 so the utm fields stay inside the single
            // referrer parameter.
            String cmp = "&referrer=utm_source%3D" + url + "%26utm_medium%3Ddevice%26utm_campaign%3D" + url;
            
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId + cmp)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            Toast.makeText(context, R.string.message_open_app_in_play, Toast.LENGTH_SHORT).show();
        }
        catch(Exception e)
        {
            Toast.makeText(context, R.string.message_cannot_open_play, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * True only when the package manager knows appId; a missing package throws, which leaves the
     * result false, and null arguments also give false.
     */
    public static boolean isInstalled(Context context, String appId)
    {
        boolean result = false;
        if(context != null && appId != null)
        {
            try
            {
                context.getPackageManager().getApplicationInfo(appId, 0);
                result = true;
            } catch (Exception e) {}
        }
        return result;
    }
    
    /**
     * Does nothing unless the app is installed; any exception from resolving or starting its
     * launch intent is shown to the user as a toast rather than thrown.
     */
    public static void launch(String appId, Context context)
    {
        if(context == null || appId == null)
            return;
        PackageManager pm = context.getPackageManager();
        if (isInstalled(context, appId))
        {
            try
            {
                Intent intent = pm.getLaunchIntentForPackage(appId);
                context.startActivity(intent);
            }
            catch(Exception e)
            {
                Toast.makeText(context, R.string.message_cannot_launch_app, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * ACTION_DELETE with a package: URI opens the system uninstall prompt for that package; the
     * user still has to confirm. Both arguments must be non-null.
     */
    public static void uninstall(String appId, Context context)
    {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + appId));
        context.startActivity(intent);
    }
    
    public static File getBackupsFolder()
    {
        // Fixed "backups" folder at the external storage root; compressFiles uses it as the
        // default destination. When the root does not exist, a File with an empty path is returned
        // rather than null.
        return Environment.getExternalStorageDirectory().exists() ? new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "backups") : new File("");
    }
    
    public static File getWhatsappFolder()
    {
        return Environment.getExternalStorageDirectory().exists() ? new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media") : new File("");
    }

    /**
     * Screenshots folder inside the public pictures directory, or a File with an empty path when
     * that directory is missing, so callers always get a non-null File.
     */
    public static File getScreenshotsFolder()
    {
        File screenshots = null;
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if(pictures != null && pictures.exists())
            screenshots = new File(pictures.getAbsolutePath() + File.separator + "Screenshots");
        else
            screenshots = new File("");
        return screenshots;
    }
    
    /**
     * Maps each entry to its absolute path, keeping order; the list itself must not be null.
     */
    public static ArrayList<String> getPaths(ArrayList<IFile> list)
    {
        ArrayList<String> paths = new ArrayList<String>();
        for(IFile current : list)
        {
            paths.add(current.getAbsolutePath());
        }
        return paths;
    }

    public static ArrayList<String> getPaths(IFile[] list)
    {
        ArrayList<String> paths = new ArrayList<String>();
        for(IFile current : list)
        {
            paths.add(current.getAbsolutePath());
        }
        return paths;
    }
    
    /**
     * Collects the keys (list positions) whose value is true, in ascending order.
     */
    public static ArrayList<Integer> sparseBooleanArrayToIntArrayList(SparseBooleanArray sba)
    {
        ArrayList<Integer> ints = new ArrayList<Integer>();
        for(int i = 0; i < sba.size(); i++)
        {
            if(sba.valueAt(i))
                ints.add(sba.keyAt(i));
        }
        return ints;
    }

    /**
     * Remainder by Integer.MAX_VALUE keeps the value in 0..2147483646, so it fits an int without
     * turning negative; it wraps roughly every 24.8 days of clock time.
     */
    public static int currentTimeMillis()
    {
        long aux = System.currentTimeMillis();
        int id = (int)(aux % Integer.MAX_VALUE); 
        return id;
    }

    /**
     * Shows the extracting dialog, then starts ExtractService with the archive path, destination
     * and optional password. Null activity, file or destination does nothing.
     */
    public static void extractFile(FragmentActivity activity, IFile file, String dest_folder, String password)
    {
        if(activity == null || file == null || dest_folder == null)
            return;
        
        // The same id is passed to the dialog and, as EXTRA_UID, to the service; the timestamp
        // suffix keeps ids of operations started at different times apart.
        String id = "extractReceiver" + System.currentTimeMillis();
        DialogExtractingFragment extractingDialog = DialogExtractingFragment.newInstance(id);
        extractingDialog.show(activity.getSupportFragmentManager(), DialogExtractingFragment.TAG);
        
        log("Extracting: " + file.getAbsolutePath() + "; to: " + dest_folder);
        // Construct our Intent specifying the Service
        Intent msgIntent = new Intent(activity, ExtractService.class);
        // Add extras to the bundle
        msgIntent.putExtra(Intent.EXTRA_UID, id);
        msgIntent.putExtra(IIntentService.EXTRA_FILE, file.getAbsolutePath());
        msgIntent.putExtra(IIntentService.EXTRA_DESTINATION_FOLDER, dest_folder);
        // The password extra is only added when given, so the service can tell a missing password
        // from an empty one.
        if(password != null)
        {
            msgIntent.putExtra(IIntentService.EXTRA_PASSWORD, password);
        }
        // Start the service
        activity.startService(msgIntent);
    }

    /**
     * Same dialog-plus-service pattern as extractFile; a null or empty app list returns before
     * anything is shown.
     */
    public static void backupApps(FragmentActivity activity, ArrayList<ApplicationInfo> apps)
    {
        if(activity == null || apps == null || apps.size() <= 0)
            return;
        
        String id = "backupReceiver" + System.currentTimeMillis();
        DialogBackingUpFragment backingUpDialog = DialogBackingUpFragment.newInstance(id);
        backingUpDialog.show(activity.getSupportFragmentManager(), DialogBackingUpFragment.TAG);
        
        // Construct our Intent specifying the Service
        Intent msgIntent = new Intent(activity, BackupService.class);
        // Add extras to the bundle
        msgIntent.putExtra(Intent.EXTRA_UID, id);
        // ApplicationInfo is Parcelable, so the whole list travels inside the intent.
        msgIntent.putExtra(BackupService.EXTRA_APPS, apps);
        // Start the service
        activity.startService(msgIntent);
    }
    
    /**
     * Shows the compressing dialog and starts CompressService with the selected paths; null
     * activity or an empty path list does nothing.
     */
    public static void compressFiles(FragmentActivity activity, ArrayList<String> paths, String dest_folder)
    {
        if(activity == null || paths == null || paths.size() <= 0)
            return;
        
        String destination;
        // A null or empty destination falls back to the backups folder at the storage root.
        if(TextUtils.isEmpty(dest_folder))
            destination = getBackupsFolder().getAbsolutePath();
        else
            destination = dest_folder;
        
        String id = "compressReceiver" + System.currentTimeMillis();
        DialogCompressingFragment compressingDialog = DialogCompressingFragment.newInstance(id);
        compressingDialog.show(activity.getSupportFragmentManager(), DialogCompressingFragment.TAG);
        
        // Construct our Intent specifying the Service
        Intent msgIntent = new Intent(activity, CompressService.class);
        // Add extras to the bundle
        msgIntent.putExtra(Intent.EXTRA_UID, id);
        msgIntent.putExtra(IIntentService.EXTRA_FILES, paths);
        msgIntent.putExtra(IIntentService.EXTRA_DESTINATION_FOLDER, destination);
        // Start the service
        activity.startService(msgIntent);
    }
    
    /**
     * Starts DeleteService for the given paths. Unlike the other launchers, the path list is not
     * put in the intent but registered in DeleteService's shared map under the generated id.
     */
    public static void deleteFiles(FragmentActivity activity, ArrayList<String> paths, String dest_folder)
    {
        if(activity == null || paths == null || paths.size() <= 0)
            return;
        
        String id = "deleteReceiver" + System.currentTimeMillis();

        DialogDeletingFragment deletingDialog = DialogDeletingFragment.newInstance(id);
        // The dialog is added through a transaction committed with state loss allowed, and only
        // while the activity is not finishing; the service is started either way.
        if(!activity.isFinishing())
        {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(deletingDialog, DialogDeletingFragment.TAG);
            ft.commitAllowingStateLoss();
        }
        
        // Construct our Intent specifying the Service
        Intent msgIntent = new Intent(activity, DeleteService.class);
        // Add extras to the bundle
        msgIntent.putExtra(Intent.EXTRA_UID, id);
        // The destination extra defaults to the home path from Prefs when none is given.
        if(dest_folder != null)
            msgIntent.putExtra(IIntentService.EXTRA_DESTINATION_FOLDER, dest_folder);
        else
            msgIntent.putExtra(IIntentService.EXTRA_DESTINATION_FOLDER, Prefs.getHomePath(activity));        

        // This registration has to happen before startService, since the intent carries only the
        // id the service uses as the key.
        DeleteService.getFilesToDeleteList().put(id, paths);
        
        // Start the service
        activity.startService(msgIntent);
    }
    
    /**
     * Starts FolderService to create a folder called name inside dest_folder; the name travels
     * under EXTRA_FILE. Any null argument does nothing.
     */
    public static void createNewFolder(FragmentActivity activity, String name, String dest_folder)
    {
        if(activity == null || name == null || dest_folder == null)
            return;

        String id = "newFolderReceiver" + System.currentTimeMillis();
        DialogCreatingFolderFragment creatingDialog = DialogCreatingFolderFragment.newInstance(id);
        creatingDialog.show(activity.getSupportFragmentManager(), DialogCreatingFolderFragment.TAG);

        // Construct our Intent specifying the Service
        Intent msgIntent = new Intent(activity, FolderService.class);
        // Add extras to the bundle
        msgIntent.putExtra(Intent.EXTRA_UID, id);
        msgIntent.putExtra(IIntentService.EXTRA_FILE, name);
        msgIntent.putExtra(IIntentService.EXTRA_DESTINATION_FOLDER, dest_folder);
        // Start the service
        activity.startService(msgIntent);
    }
    
    /**
     * True only when the path resolves to an existing, writable entry; a missing path or any
     * exception while resolving gives false.
     */
    public static boolean canWrite(String path)
    {
        try
        {
            IFile f = IFile.getFile(path);
            if(f.exists() && f.canWrite())
                return true;
        }
        catch(Exception ex) { }
        return false;
    }

    /****md5*****/
    public final static String md5(final String s)
    {
        try
        {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                                        .getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII input depends
            // on that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for(int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
            return hexString.toString();

        }
        catch(Exception e)
        {
        }
        // Reached only when hashing throws, for example for a null input.
        return null;
    }
    
    public static boolean checkRootCommand()
    {
        try
        {
            // Returns true when su runs the command and exits with status 0, so a denied su gives
            // false. exec throws when no su binary is found, which gives false too.
            Process p = Runtime.getRuntime().exec(new String[] {"su"});
            OutputStreamWriter osw = new OutputStreamWriter(p.getOutputStream());
            // Writing "exit" ends the su shell so waitFor can return its exit status instead of
            // blocking forever.
            osw.write("exit\n"); //command
            osw.flush();
            osw.close();
            return p.waitFor() == 0;
        }
        catch(Exception ex) { return false; }
    }
    
    /**
     * Matches by file name suffix (.tar.bz2, .tbz, .tar.gz, .gz) or by one of the gzip, zip and
     * tar MIME types; the rar types only count on Gingerbread and later. A null file or empty name
     * is never an archive.
     */
    public static boolean isArchive(IFile f, String mime)
    {
        return (f != null &&
                !TextUtils.isEmpty(f.getName()) &&
                (f.getName().endsWith(".tar.bz2") ||
                 f.getName().endsWith(".tbz") ||
                 f.getName().endsWith(".tar.gz") ||
                 f.getName().endsWith(".gz") ||
                 (mime != null && mime.equals("application/gzip")) ||
                 (mime != null && mime.equals("application/x-gzip")) ||
                 (mime != null && mime.equals("application/zip")) ||
                 (mime != null && mime.equals("application/x-gtar")) ||
                 (mime != null && mime.equals("application/x-tar")) ||
                 (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && mime != null && (mime.equals("application/rar") || mime.equals("application/vnd.rar")))));
    }
    
    /**
     * This overload calls f.getMime() before any null check, so f must not be null here.
     */
    public static boolean isArchive(IFile f)
    {
        String mime = f.getMime();
        return isArchive(f, mime);
    }

    /**
     * Replaces the six newer office document and template types with the older word, powerpoint
     * and excel types; comparison is on the trimmed value, but any other type is returned
     * untrimmed. Null stays null.
     */
    private static String getSafeMimeType(String mime)
    {
        String result;
        if(mime == null)
        {
            result = null;
        }
        else if(mime.trim().equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
        {
            result = "application/msword";
        }
        else if(mime.trim().equals("application/vnd.openxmlformats-officedocument.wordprocessingml.template"))
        {
            result = "application/msword";
        }
        else if(mime.trim().equals("application/vnd.openxmlformats-officedocument.presentationml.presentation"))
        {
            result = "application/vnd.ms-powerpoint";
        }
        else if(mime.trim().equals("application/vnd.openxmlformats-officedocument.presentationml.template"))
        {
            result = "application/vnd.ms-powerpoint";
        }
        else if(mime.trim().equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
        {
            result = "application/vnd.ms-excel";
        }
        else if(mime.trim().equals("application/vnd.openxmlformats-officedocument.spreadsheetml.template"))
        {
            result = "application/vnd.ms-excel";
        }
        else
        {
            result = mime;
        }
        return result;
    }

    public static void removeFolderFromMedia(String folder, Context context)
    {
        removeFolderFromMedia(folder, context, true);
    }
    
    /**
     * Deletes every image, audio and video row whose path lies under folder, then optionally
     * broadcasts a scan of the storage root. Any exception, including a null folder, is swallowed.
     */
    public static void removeFolderFromMedia(String folder, Context context, boolean triggerMediaScan)
    {
        try
        {
            // The trailing separator keeps "/a/b" from matching rows of a sibling folder such as
            // "/a/bc".
            if(!folder.endsWith(File.separator))
                folder = folder + File.separator;
            // % and _ are LIKE wildcards, so they are escaped with a backslash, matching the
            // escape clause in the queries: "/sd/my_dir/" becomes "/sd/my\_dir/" and the pattern
            // "/sd/my\_dir/%".
            folder = folder.replace("%", "\\%").replace("_", "\\_");
            String[] args = new String[] { folder + "%" };
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + " LIKE ? escape '\\'", args);
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.DATA + " LIKE ? escape '\\'", args);
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DATA + " LIKE ? escape '\\'", args);
            if(triggerMediaScan)
                triggerMediaScanner(context, Environment.getExternalStorageDirectory());
        }
        catch (Exception ex) { }
    }
    
    public static void removeFromMedia(String[] paths, Context context)
    {
        removeFromMedia(paths, context, true);
    }

    /**
     * Removes exact-path rows from the image, audio and video tables in turn, then optionally
     * triggers a scan. Null or empty paths return at once; errors are swallowed.
     */
    public static void removeFromMedia(String[] paths, Context context, boolean triggerMediaScan)
    {
        try
        {
            String[] FIELDS = { BaseColumns._ID };

            if(paths == null || paths.length == 0)
                return;

            // Build the selection matching any of the paths
            Uri uri = null;
            String select = "";
            // One "DATA=?" clause per path joined by OR, so the paths array can be passed directly
            // as the bind arguments: two paths give "_data=? OR _data=?".
            for(final String s : paths)
            {
                if(!select.equals(""))
                    select += " OR ";
                select += MediaStore.MediaColumns.DATA + "=?";
            }

            // Query for the ids of media matching the file path
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Each matching id is deleted through its own item URI; the same select and arguments
            // are reused for the audio and video tables below.
            Cursor c = context.getContentResolver().query(uri, FIELDS, select, paths, null);
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                // Remove the media record
                int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                context.getContentResolver().delete(uri, null, null);
                c.moveToNext();
            }
            c.close();

            // Query for the ids of media matching the file path
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            c = context.getContentResolver().query(uri, FIELDS, select, paths, null);
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                // Remove the media record
                int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                context.getContentResolver().delete(uri, null, null);
                c.moveToNext();
            }
            c.close();
            
            // Query for the ids of media matching the file path
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            c = context.getContentResolver().query(uri, FIELDS, select, paths, null);
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                // Remove the media record
                int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                context.getContentResolver().delete(uri, null, null);
                c.moveToNext();
            }
            c.close();
            
            if(triggerMediaScan)
                triggerMediaScanner(context, Environment.getExternalStorageDirectory());
        }
        catch(Exception e) { }
    }

    public static void addToMedia(String file, Context context)
    {
        addToMedia(file, context, true);
    }

    /**
     * A directory is walked recursively and the flag is passed down; a file is announced to the
     * scanner only when its MIME type starts with image, video or audio. A null path does nothing.
     */
    public static void addToMedia(String file, Context context, boolean triggerMediaScan)
    {
        log("Adding media resource to Media Storage: " + file);
        if(file != null)
        {
            File f = new File(file);
            if(f.isDirectory())
            {
                try
                {
                    // If listing fails, the exception ends the walk of that directory silently.
                    File[] all = f.listFiles();
                    for(File current : all)
                    {
                        addToMedia(current.getAbsolutePath(), context, triggerMediaScan);
                    }
                }
                catch (Exception e) {}
            }
            else
            {
                String mime = Tools.getMime(IFile.getFile(f.getAbsolutePath()));
                if(mime.startsWith("image") || mime.startsWith("video") || mime.startsWith("audio"))
                {
                    Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScannerIntent.setData(Uri.fromFile(f));
                    context.getApplicationContext().sendBroadcast(mediaScannerIntent);
                }
            }
            
            if(triggerMediaScan)
                triggerMediaScanner(context, Environment.getExternalStorageDirectory());
        }
    }

    /**
     * Looks up the image row whose path equals path exactly, then asks for its micro thumbnail;
     * returns null when either argument is null or no row matches.
     */
    public static Bitmap getImageThumbnail(ContentResolver cr, String path) throws Exception
    {
        Bitmap bitmap = null;
        if(cr != null && path != null)
        {
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
            if(cursor != null && cursor.moveToFirst())
            {
                int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                int id = cursor.getInt(idColumn);
                // The cursor is closed as soon as the id is read, before the thumbnail call, which
                // may take time.
                cursor.close();
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }
            else
                cursor.close();
        }
        return bitmap;
    }

    public static Bitmap getVideoThumbnail(ContentResolver cr, String path) throws Exception
    {
        Bitmap bitmap = null;
        if(cr != null && path != null)
        {
            String file = path.startsWith("file://") ? path.substring("file://".length()) : path;
            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=?", new String[] { file }, null);
            if(cursor != null && cursor.moveToFirst())
            {
                int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                int id = cursor.getInt(idColumn);
                cursor.close();
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
            }
            else
                cursor.close();
        }
        return bitmap;
    }

    /**
     * Broadcasts a media-mounted event for path with its absolute path as an extra; failures are
     * ignored.
     */
    public static void triggerMediaScanner(final Context context, final File path)
    {   
        try
        {
            // Broadcasts MEDIA_MOUNTED so the media scanner detects changes
            Intent i = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(path));
            i.putExtra("path", path.getAbsolutePath());
            context.getApplicationContext().sendBroadcast(i);
        }
        catch(Exception e) { }
    }
    
    /**
     * When several rows share the path, the loop keeps the last id read.
     */
    public static Uri getRingtoneMediaUri(String path, Context context)
    {
        Uri uri = null;
        try
        {
            String[] FIELDS = { BaseColumns._ID };

            if(path == null)
                return uri;

            String[] paths = new String[] { path };
            
            // Query for the ids of media matching the file path
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, FIELDS, MediaStore.MediaColumns.DATA + "=?", paths, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                // Get mediaUri
                int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                cursor.moveToNext();
            }
            cursor.close();
        }
        catch(Exception e)
        {
            uri = null;
        }
        // Null comes back for a null path, a file with no row in the audio table, or an exception.
        return uri;
    }
    
    /**
     * Returns a media-store content URI for an existing image, audio or video file, or null for
     * anything else, for unindexed files and on any exception, including a null MIME type.
     */
    @SuppressLint("NewApi")
    public static Uri getMediaUri(final IFile f, Context context)
    {
        try
        {
            String[] FIELDS = { BaseColumns._ID };

            if(f == null || !f.exists())
                return null;
            
            String mime = f.getMime();
            String path = f.getAbsolutePath();
            
            // Only media files
            if(mime.startsWith("image") || mime.startsWith("audio") || mime.startsWith("video"))
            {
                String[] paths = new String[] { path };
                
                // Query for the ids of media matching the file path
                Uri uri = null;
                Cursor cursor = null;
                boolean found = false;
                
                // API 11+
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    // On Honeycomb and later the single files table covers all media kinds, so one
                    // query is enough; as in the other loops, the last matching row wins.
                    uri = MediaStore.Files.getContentUri("external");
                    cursor = context.getContentResolver().query(uri, FIELDS, MediaStore.MediaColumns.DATA + "=?", paths, null);
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast())
                    {
                        // Get mediaUri
                        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
                        found = true;
                        cursor.moveToNext();
                    }
                    cursor.close();
                    if(found)
                        return uri;
                }
                // Legacy support
                else
                {
                    // Check images
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // Older versions have no files table, so images, audio and video are queried
                    // in that order and the first table with a match decides.
                    cursor = context.getContentResolver().query(uri, FIELDS, MediaStore.MediaColumns.DATA + "=?", paths, null);
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast())
                    {
                        // Get mediaUri
                        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        found = true;
                        cursor.moveToNext();
                    }
                    cursor.close();
                    if(found)
                        return uri;
                    
                    // Check audio
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    cursor = context.getContentResolver().query(uri, FIELDS, MediaStore.MediaColumns.DATA + "=?", paths, null);
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast())
                    {
                        // Get mediaUri
                        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                        found = true;
                        cursor.moveToNext();
                    }
                    cursor.close();
                    if(found)
                        return uri;
                    
                    // Check video
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    cursor = context.getContentResolver().query(uri, FIELDS, MediaStore.MediaColumns.DATA + "=?", paths, null);
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast())
                    {
                        // Get mediaUri
                        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                        found = true;
                        cursor.moveToNext();
                    }
                    cursor.close();
                    if(found)
                        return uri;
                }
            }
        }
        catch(Exception e) { }
        return null;
    }

    /**
     * Both factors are widened to long before multiplying: 4096-byte blocks times 1,000,000 blocks
     * is 4,096,000,000, which would overflow an int. Returns 0 when StatFs fails.
     */
    public static long getBytesTotal(File f)
    {
        long total = 0;
        try
        {
            StatFs stat = new StatFs(f.getPath());
            total = (long)stat.getBlockSize() * (long)stat.getBlockCount();
        }
        catch(Exception e) { }
        return total;
    }

    public static long getBytesFree(File f)
    {
        // File may not be a directory, in that case free space is calculated
        // on the directory
        if(f.exists() && f.isFile())
            f = f.getParentFile();

        // Create a new StatFs with the desired folder
        long free = 0;
        try
        {
            StatFs stat = new StatFs(f.getPath());
            // Available blocks exclude those reserved for the system, so this can be lower than
            // the raw free count.
            free = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        }
        catch(Exception e) { }
        return free;
    }

    public static long getBytesUsed(File f)
    {
        // Total minus available, so space reserved for the system counts as used; each term is 0
        // when its StatFs call fails.
        return getBytesTotal(f) - getBytesFree(f);
    }

    /**
     * Asks the launcher to install a home-screen shortcut that opens MainActivity at path. Returns
     * true once the broadcast is sent, false when path is neither the apps pseudo-path nor an
     * existing directory, or on any exception.
     */
    @SuppressWarnings("deprecation")
    public static boolean addShortcut(Context context, String path, String name)
    {
        boolean result = false;
        try
        {
            // Init text
            String shortcutName = "";

            if(APPS_PATH.equals(path))
            {
                shortcutName = context.getString(R.string.bookmark_apps);
            }
            else
            {
                IFile f = IFile.getFile(path);
                // The root "/" gets the system memory label and the external storage root gets its
                // storage name; any other folder keeps the given name.
                if(f.exists() && f.isDirectory())
                {
                    // Default title is the name of the folder
                    shortcutName = name;

                    // System title
                    if(File.separator.equals(path))
                        shortcutName = context.getString(R.string.bookmark_system_memory);
                    // SDcard title
                    try
                    {
                        if(Environment.getExternalStorageDirectory().getAbsolutePath().equals(path))
                            shortcutName = getExternalStorageName(context);
                    }
                    catch(Exception e) {}
                }
                else
                    return result;
            }
            
            // Shortcut
            Intent shortcutIntent = new Intent();
            // The path rides in an extra on an explicit intent to MainActivity; NEW_TASK and
            // CLEAR_TOP let the launcher start it from outside the app.
            shortcutIntent.setComponent(new ComponentName(context.getPackageName(), MainActivity.class.getName()));
            shortcutIntent.putExtra("file.manager.activities.EXTRA_PATH", path);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent putShortCutIntent = new Intent();
            putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "" + shortcutName);
            putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
            // Install requests go out as a broadcast with this launcher action rather than through
            // a system API call.
            putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(putShortCutIntent); // CALL BROADCAST
            result = true;
        }
        catch(Exception e){}
        return result;
    }
    
    /**
     * Counts a network that is still connecting as online; a null context, no active network or
     * any exception gives false.
     */
    public static boolean isOnline(Context context)
    {
        boolean result = false;
        try
        {
            if(context != null)
            {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                result = (netInfo != null && netInfo.isConnectedOrConnecting());
            }
        }
        catch(Exception ex) { }
        
        return result;
    }
    
    /**
     * For files the parent folder is measured. Two paths count as one volume when both StatFs
     * results report the same block count and block size; any error gives false.
     */
    public static boolean isSameStorage(File first, File second)
    {
        try
        {
            // Check if this FO is a file, then take its parent
            File source = first.isFile() ? first.getParentFile() : first;
            File target = second.isFile() ? second.getParentFile() : second;
            
            StatFs statA = new StatFs(source.getPath());
            StatFs statB = new StatFs(target.getPath());
            
            return statA.getBlockCount() == statB.getBlockCount() && statA.getBlockSize() == statB.getBlockSize();
        }
        catch(Exception e) { }
        return false;
    }
    
    /**
     * Decides by file extension alone through MimeTypeMap: "photo.JPG" is lowercased to "jpg" and
     * maps to an image type. Missing files and directories give false.
     */
    public static boolean isImage(IFile f)
    {
        boolean result = false;
        
        if(f != null && f.exists() && !f.isDirectory())
        {
            String mime = null;
            try
            {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(f.getName().toLowerCase(Locale.US)));
            }
            catch(Exception ex){}
            result = mime != null && mime.contains("image");
        }
        
        return result;
    }
    
    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is drawn into a new ARGB_4444
     * bitmap of its intrinsic size.
     */
    public static Bitmap getBitmap(Drawable drawable)
    {
        Bitmap bitmap;
        if(drawable == null)
            bitmap = null;
        else if(drawable instanceof BitmapDrawable)
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        else
        {
            try
            {
                // Drawables without an intrinsic size report -1, which makes createBitmap throw;
                // the catch turns that into a null result.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            catch(Exception e)
            {
                bitmap = null;
            }
        }
        return bitmap;
    }
    
    /**
     * True when child is base or lies anywhere below it; both must be existing directories,
     * otherwise the result is false.
     */
    public static boolean isSubDirectory(File base, File child)
    {
        boolean result = false;
        
        if(base.isDirectory() && child.isDirectory())
        {
            try
            {
                // Canonical forms resolve ".." and symbolic links before the upward walk, so
                // "/a/b/../c" compares as "/a/c". The walk climbs parent by parent: child "/a/b/c"
                // with base "/a" matches after two steps.
                base = base.getCanonicalFile();
                
                File parentFile = child.getCanonicalFile();
                while(parentFile != null)
                {
                    if(base.equals(parentFile))
                    {
                        result = true;
                        break;
                    }
                    parentFile = parentFile.getParentFile();
                }
            }
            catch(Exception ex)
            {
                result = false;
            }
        }
        return result;
    }
    
    public static String getMime(Uri uri)
    {
        String mime = "*/*";
        if(uri == null)
            mime = "";
        else
        {
            try
            {
                mime = Tools.getMime(FilenameUtils.getExtension(uri.getPath().toLowerCase(Locale.US)));
            } catch (Exception ex) {}
        }
        
        return mime;
    }
    
    private static String getMime(final String extension)
    {
        String mime = "*/*";
        try
        {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String my_mime = myMime.getMimeTypeFromExtension(extension);
            if(!TextUtils.isEmpty(my_mime))
                mime = my_mime;
        }
        catch(Exception ex) {}
        log("Mime: " + mime);
        return mime;
    }

    /**
     * Null files and directories give an empty string, so callers can use emptiness to mean there
     * is no type at all.
     */
    public static String getMime(IFile f)
    {
        String mime;
        if(f == null)
            mime = "";
        else if(f.isDirectory())
            mime = "";
        else
        {
            mime = "*/*";
            try
            {
                mime = Tools.getMime(FilenameUtils.getExtension(f.getName().toLowerCase(Locale.US)));
            } catch (Exception ex) {}
            // Example: "Report.DOCX" is lowercased to "docx"; if the map knows it, the newer word
            // type is then replaced by the older one.
            mime = getSafeMimeType(mime);
        }
        
        return mime;
    }

    /**
     * Finds the first element of list1 that also appears in list2 and returns the element just
     * before it in list1. With list1 [a, b, c] and list2 [c, d] the result is b. A match at index
     * 0 asks for index -1, which throws and is caught as null; no match, or a null list, also
     * gives null.
     */
    public static String getBeforeFirstOccurrence(List<String> list1, List<String> list2)
    {
        if(list1 == null || list2 == null)
            return null;
        
        String result = null;
        try
        {
            for(String str1 : list1)
            {
                if(list2.contains(str1))
                    return list1.get(list1.indexOf(str1) - 1);
            }
        }
        catch(IndexOutOfBoundsException e)
        {
            result = null;
        }
        
        return result;
    }

    /**
     * Opens a share chooser for one file, choosing a URI, a MIME type and an optional promotional
     * text.
     */
    public static void shareFile(IFile f, Activity activity)
    {
        String mimeType;

        // Preparing the intent to share a file
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        // A media-store URI is preferred when the file is indexed; otherwise Marshmallow and later
        // use the app's provider URI and older versions the file's own URI.
        Uri uri = Tools.getMediaUri(f, activity);
        if(uri != null)
        {
            log("Share intent: " + uri.toString());
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else
        {
            log("Share intent: " + f.getUri());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileManagerProvider.getUriForFile(f));
            }
            else
            {
                shareIntent.putExtra(Intent.EXTRA_STREAM, f.getUri());
            }
        }

        mimeType = f.getMime();
        if(TextUtils.isEmpty(mimeType))
        {
            shareIntent.setType("*/*");
        }
        else
        {
            // Package archives are announced as zip so receiving apps that handle zip files accept
            // them.
            if(mimeType.contains("vnd.android.package-archive")) //Preparing the apk like zip file
                shareIntent.setType("application/zip");
            else
                shareIntent.setType(mimeType);
        }
        
        // Do not add text if disabled or if pushbullet is installed
        if(Prefs.isDisabledSharedWithMessage(activity))
        {
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        }
        else if(isInstalled(activity, "com.pushbullet.android"))
        {
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        }
        else
        {
            // The promotional text is used only when the preference does not disable it and the
            // named package is not installed; in both of those cases an empty text is sent
            // instead.
            String msg = "\n\n" + activity.getString(R.string.message_shared_with) + "\n" + "https://play.google.com/store/apps/details?id=fc.manager" + "\n\n";
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        }

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "" + f.getName());
        shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "" + f.getName());
        // The read-permission grant lets the receiving app open a provider or media-store URI
        // without its own storage permission.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.dialog_share_with)));
    }

    /**
     * Shares several files in one chooser, collecting one URI per file with the same fallback
     * order as shareFile.
     */
    public static void shareFiles(final ArrayList<IFile> files, Activity activity)
    {
        // Preparing the intent to share a file
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        
        // Do not add text if the shared-with message is disabled
        if(Prefs.isDisabledSharedWithMessage(activity))
        {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        }
        else
        {
            String msg = "\n\n" + activity.getString(R.string.message_shared_with) + "\n" + "https://play.google.com/store/apps/details?id=fc.manager" + "\n\n";
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        }
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        boolean allSameMimeTypes = true;
        String mimeType;
        String generalMimeType;
        Uri uri;
        ArrayList<Uri> uris;

        // The first file's type serves as the reference, so files must hold at least one entry;
        // get(0) throws on an empty list.
        generalMimeType = files.get(0).getMime();
        if(TextUtils.isEmpty(generalMimeType))
            generalMimeType = "*/*";
        
        uris = new ArrayList<Uri>();
        for(IFile file : files)
        {
            // Get MimeType and check if all files has the same MimeType
            mimeType = file.getMime();
            if(mimeType == null || (allSameMimeTypes && !mimeType.equals(generalMimeType)))
                allSameMimeTypes = false;
            
            uri = Tools.getMediaUri(file, activity);
            if(uri == null)
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    uri = FileManagerProvider.getUriForFile(file);
                }
                else
                {
                    uri = file.getUri();
                }
            }
            uris.add(uri);
        }
        
        if(allSameMimeTypes)
            emailIntent.setType(generalMimeType);
        else
            emailIntent.setType("*/*");
        
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.dialog_share_with)));
    }
    
    /**
     * Rounds half up at the given number of decimal places: round(1.25, 1) gives 1.3. Negative
     * places throw.
     */
    public static double round(double value, int places)
    {
        if (places < 0)
            throw new IllegalArgumentException();
     
        double result = 0;
        try
        {
            // new BigDecimal(double) keeps the exact binary value; NaN and infinities make it
            // throw NumberFormatException, which is turned into 0.
            BigDecimal bd = new BigDecimal(value);
            bd = bd.setScale(places, RoundingMode.HALF_UP);
            result = bd.doubleValue();
        }
        catch(NumberFormatException ex)
        {
            result = 0;
        }
        return result;
    }
    
    /**
     * Everything after the first '@'; with no '@', indexOf gives -1 and the whole string comes
     * back.
     */
    public static String getEmailDomain(String email)
    {
        return email.substring(email.indexOf("@") + 1);
    }
    
    /**
     * True as soon as a running service whose class name starts with the app's package prefix is
     * found, except the bookmark-update, cache-clearing, size and MD5 services, which are passed
     * over.
     */
    public static boolean isAnyServiceRunning(Context context)
    {
        boolean running = false;

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service rather than a capped count.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        ActivityManager.RunningServiceInfo service;
        for(int i = 0; i < services.size(); i++)
        {
            service = services.get(i);
            if(service.service.getClassName().startsWith("fc.manager"))
            {
                if(service.service.getClassName().contains("BookmarkUpdateService"))
                    continue;
                else if(service.service.getClassName().contains("ClearCacheService"))
                    continue;
                else if(service.service.getClassName().contains("SizeService"))
                    continue;
                else if(service.service.getClassName().contains("MD5Service"))
                    continue;

                running = true;
                log("Running service: " + service.service.getClassName());
                break;
            }
        }

        return running;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: 10 dp at 320 dpi gives 20 px, at 480 dpi 30
     * px.
     */
    public static float convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    
    /**
     * Returns the pixel width read from the image header; 0 when anything throws, and -1 when the
     * file cannot be decoded.
     */
    public static int getImageWidth(String path)
    {
        int width = 0;
        try
        {
            String mPath = (path != null && path.startsWith("file://")) ? (path.substring("file://".length())) : (path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding reads the header and fills outWidth and outHeight without
            // allocating pixel memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPath, options);
            width = options.outWidth;
        }
        catch(Exception e) {}

        return width;
    }

    public static int getImageHeight(String path)
    {
        int height = 0;
        try
        {
            String mPath = (path != null && path.startsWith("file://")) ? (path.substring("file://".length())) : (path);
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPath, options);
            height = options.outHeight;
        }
        catch(Exception e) {}

        return height;
    }
    
    /**
     * Re-encodes the bitmap as PNG into memory and wraps the bytes in a stream; the whole encoded
     * image stays in memory. A null bitmap gives null.
     */
    public static InputStream bitmapToInputStream(Bitmap bitmap)
    {
        InputStream is;
        if(bitmap == null)
        {
            is = null;
        }
        else
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();
            
            is = new ByteArrayInputStream(bitmapdata);
        }
        return is;
    }

    /**
     * Checks whether the named package holds the read-storage permission; the context must be
     * non-null.
     */
    public static boolean hasPermissionReadStorage(Context context, String packagename)
    {
        int hasPerm = context.getPackageManager().checkPermission("android.permission.READ_EXTERNAL_STORAGE", packagename);
        return hasPerm == PackageManager.PERMISSION_GRANTED;
    }
}
