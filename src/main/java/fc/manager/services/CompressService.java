/*
 * Zips a list of file and folder paths from the intent into one archive in a destination folder,
 * running as a foreground service with a progress notification. compressFiles writes to a
 * dot-prefixed hidden file and renames it to the final name only after the stream is closed.
 * Progress, completion and failure are posted on EventBus and handled by this same service's
 * onEvent methods, which update or replace the notification. A cancel event posted from elsewhere
 * sets a volatile flag that the writing loops check between files and between buffer chunks. The
 * fields id, destinationFolder and zip are set per job and read by the recursive helper and by
 * push.
 */
package fc.manager.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.greenrobot.event.EventBus;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.storage.FileTools;
import fc.manager.storage.LocalFile;
import fc.manager.utils.Tools;
import fc.manager.utils.UserCanceledException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressService extends AbstractSimpleIntentService implements IIntentService {

    /**
     * Written by the cancel handler, possibly on another thread, and read by the worker loops;
     * volatile makes the change visible to them without locking. It is reset at the start of each
     * job.
     */
    private volatile boolean canceled = false;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;

    String destinationFolder;
    String id;
    LocalFile zip = null;
    /**
     * Time of the last progress event posted by push, used to throttle updates.
     */
    long lastNotifcationTime = 0;

    public CompressService() {
        super("CompressService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here routes the EventUpdate, EventError and EventFinished posts from
        // compressFiles back to this instance. EventBus runs plain onEvent methods on the posting
        // thread, so notifications are updated from the worker thread.
        EventBus.getDefault().register(this, 0);
        mBuilder = new NotificationCompat.Builder(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public class EventUpdate {
        public String id;
        public String name;
        public String dest;

        public EventUpdate(String id, String name, String dest) {
            this.id = id;
            this.name = name;
            this.dest = dest;
        }
    }

    public void onEvent(EventUpdate update) {
        Tools.log("EventUpdate");
        // Every progress update uses the id R.string.notifications_compress, the same id given to
        // startForeground, so each one replaces the ongoing notification instead of adding
        // another.
        mNotificationManager.notify(R.string.notifications_compress, getUpdateNotifiation(update.id, update.dest, update.name));
    }

    /**
     * The shared builder is reused for every update. The request code is the notification id, so
     * with FLAG_UPDATE_CURRENT each update replaces this notification's own extras only.
     */
    private Notification getUpdateNotifiation(String id, String dest, String subtitle) {
        // these things have to be set for the notification to show progress
        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getText(R.string.message_compressing))
                .setContentText(subtitle)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, 100, true);
        // Tapping opens MainActivity at the destination folder, with the flag to show the
        // compressing dialog for this job id. SINGLE_TOP reuses the activity if it is already on
        // top.
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("file.manager.activities.EXTRA_PATH", dest);
        i.putExtra("file.manager.activities.EXTRA_SHOW_DIALOG_COMPRESSING", true);
        i.putExtra(Intent.EXTRA_UID, id);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, R.string.notifications_compress, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        return mBuilder.build();
    }

    public static class EventCanceledByUser {}

    public void onEvent(EventCanceledByUser cancel) {
        Tools.log("EventCanceledByUser");
        // Only sets the flag. The archive loops see it at their next check and throw
        // UserCanceledException, which leads to the cleanup in compressFiles.
        this.canceled = true;
    }

    public class EventError {
        public String id;
        public String name;
        public String dest;
        public boolean canceledByUser = false;

        public EventError(String id, String name, String dest, boolean cbu) {
            this.id = id;
            this.name = name;
            this.dest = dest;
            canceledByUser = cbu;
        }
    }

    public void onEvent(EventError error) {
        Tools.log("EventError");
        stopForeground(true);
        mNotificationManager.cancel(R.string.notifications_compress);
        // A user cancel only removes the progress notification; no failure notice is shown.
        if (error.canceledByUser == false) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_compressed_fail))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("file.manager.activities.EXTRA_PATH", error.dest);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The hash of the current time string is both the request code and the notification
            // id. Each failure therefore gets its own notification and PendingIntent instead of
            // replacing an earlier one.
            String time = "" + System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, time.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            mNotificationManager.notify(time.hashCode(), mBuilder.build());
        }
    }

    public class EventFinished {
        public String id;
        public String name;
        public String dest;
        public String file;

        public EventFinished(String id, String name, String dest, String file) {
            this.id = id;
            this.name = name;
            this.dest = dest;
            this.file = file;
        }
    }

    public void onEvent(EventFinished finished) {
        Tools.log("EventFinished");
        stopForeground(true);
        mNotificationManager.cancel(R.string.notifications_compress);
        // Uses the service's own canceled flag rather than a field of the event.
        if (canceled == false) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_compressed, finished.name))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("file.manager.activities.EXTRA_PATH", finished.dest);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Same timestamp-hash scheme as the failure notice, so successive results appear as
            // separate notifications.
            String time = "" + System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, time.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            mNotificationManager.notify(time.hashCode(), mBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Reset so that a cancel from an earlier job handled by this instance does not abort
            // this one.
            canceled = false;
            id = intent.getStringExtra(Intent.EXTRA_UID);
            destinationFolder = intent.getStringExtra(EXTRA_DESTINATION_FOLDER);
            ArrayList<String> filesToCompress = intent.getStringArrayListExtra(EXTRA_FILES);
            // Enters the foreground under the same id the update notifications use, so later
            // updates replace this preparing notice.
            startForeground(R.string.notifications_compress, getUpdateNotifiation(id, destinationFolder, getString(R.string.message_preparing)));
            compressFiles(filesToCompress);
            // compressFiles catches Exception itself, so this line is reached after success,
            // failure or cancel.
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops EventBus from holding this destroyed service and delivering events
        // to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void compressFiles(ArrayList<String> filesToCompress) {
        try {
            Thread.sleep(DELAY);
        } catch (Exception e) {
        }

        String name = "archive";
        // A single existing path names the archive after itself; for example [/sdcard/Docs] gives
        // Docs.zip. Any other count, or a path that does not exist, falls back to archive.zip.
        if (filesToCompress != null && filesToCompress.size() == 1) {
            File file = new File(filesToCompress.get(0));
            if (file.exists())
                name = file.getName();
        }
        ZipOutputStream out = null;
        LocalFile hiddenZip = null;
        try {
            LocalFile destFolder = new LocalFile(destinationFolder);
            zip = new LocalFile(destinationFolder + File.separator
                    + name + ".zip");
            // If the name is taken, FileTools picks an available one based on the folder's current
            // listing.
            if (zip.exists()) {
                String availableName = FileTools.getAvilableFileName(zip, destFolder,
                        destFolder.getFiles(this));
                zip = new LocalFile(destinationFolder + File.separator + availableName);
            }
            // the archive is written to a hidden file first and renamed when complete
            hiddenZip = new LocalFile(destinationFolder + File.separator + "."
                    + name + ".zip");
            // The hidden name is resolved the same way, independently of the final name.
            if (hiddenZip.exists()) {
                String availableName = FileTools.getAvilableFileName(hiddenZip, destFolder,
                        destFolder.getFiles(this));
                hiddenZip = new LocalFile(destinationFolder + File.separator + availableName);
            }
            // Posted before the output is opened, so the notification shows the archive name
            // early.
            EventBus.getDefault().post(new EventUpdate(id, zip.getName(), destinationFolder));
            out = new ZipOutputStream(new BufferedOutputStream(hiddenZip.openOutputStream(this)));
            BufferedInputStream origin = null;
            byte data[] = new byte[BUFFER];
            int count;
            // A null list fails at this loop and ends in the error path below. Paths that no
            // longer exist are skipped and get no entry.
            for (String path : filesToCompress) {
                EventBus.getDefault().post(new EventUpdate(id, zip.getName(), destinationFolder));
                if (canceled)
                    throw new UserCanceledException("Canceled by user");
                File file = new File(path);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        // A top-level folder gets an entry named with a trailing separator. Its
                        // contents are named relative to the folder's parent by the recursive call.
                        ZipEntry entry = new ZipEntry(file.getName() + File.separator);
                        out.putNextEntry(entry);
                        compressFiles(file, file.getParent(), out);
                    } else {
                        FileInputStream fi = new FileInputStream(file);
                        origin = new BufferedInputStream(fi, BUFFER);
                        try {
                            // Top-level files go into the archive root under their bare name.
                            ZipEntry entry = new ZipEntry(file.getName());
                            out.putNextEntry(entry);
                            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                                if (canceled)
                                    throw new UserCanceledException("Canceled by user");
                                out.write(data, 0, count);
                                // Called for every chunk, but push posts only when more than 600
                                // ms have passed since its last post.
                                push(id, zip.getName(), destinationFolder);
                            }
                        } finally {
                            origin.close();
                        }
                    }
                }
            }
            // Closing writes the zip's trailing directory, so the rename below must come after it,
            // or the final-named file would be incomplete.
            out.close();
            // Checked again because a file with the chosen name may have appeared while the
            // archive was being written.
            if (zip.exists()) {
                String availableName = FileTools.getAvilableFileName(zip, destFolder,
                        destFolder.getFiles(this));
                zip = new LocalFile(destinationFolder + File.separator + availableName);
            }
            hiddenZip.renameTo(this, zip.getName());
            EventBus.getDefault().post(
                    new EventFinished(id, zip.getName(), destinationFolder, zip.getAbsolutePath()));
            Tools.triggerMediaScanner(this.getApplicationContext(), Environment.getExternalStorageDirectory());
        } catch (Exception e) {
            // Every failure, including a cancel thrown as UserCanceledException, lands here. It
            // closes the stream, deletes both the final-named and the hidden file, and posts
            // EventError with the canceled flag, so the handler knows whether to show a failure
            // notice.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                }
            }
            if (zip != null) {
                zip.delete(this);
            }
            if (hiddenZip != null) {
                hiddenZip.delete(this);
            }
            e.printStackTrace();
            if (zip != null) {
                EventBus.getDefault().post(new EventError(id, zip.getName(), destinationFolder, canceled));
            } else {
                EventBus.getDefault().post(new EventError(id, "", destinationFolder, canceled));
            }
        }
    }

    private void push(String id, String name, String dest) {
        // Example: with the last post at t=1000, calls at 1400 and 1600 post nothing, while a call
        // at 1601 posts and moves the mark to 1601.
        if ((System.currentTimeMillis() - lastNotifcationTime) > 600) {
            EventBus.getDefault().post(new EventUpdate(id, name, dest));
            lastNotifcationTime = System.currentTimeMillis();
        }
    }

    /**
     * Adds the contents of a folder under entry names relative to currentPath, the top-level
     * folder's parent, so the folder's own name begins every entry path. UserCanceledException
     * propagates up to the public compressFiles.
     */
    private void compressFiles(File file, String currentPath, ZipOutputStream out) throws Exception {
        File[] files = file.listFiles();
        BufferedInputStream origin = null;
        byte data[] = new byte[BUFFER];
        int count;
        for (int i = 0; i < files.length; i++) {
            if (canceled)
                throw new UserCanceledException("Canceled by user");
            // Example with currentPath /sdcard: /sdcard/Docs/a.txt becomes Docs/a.txt, and the
            // folder /sdcard/Docs/sub becomes Docs/sub/.
            if (files[i].isDirectory() == false) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, BUFFER);
                try {
                    // entry name is the path relative to the current path
                    ZipEntry entry = new ZipEntry(files[i].getAbsolutePath().replace(
                            currentPath + File.separator, ""));
                    out.putNextEntry(entry);
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        if (canceled)
                            throw new UserCanceledException("Canceled by user");
                        out.write(data, 0, count);
                        push(id, zip.getName(), destinationFolder);
                    }
                } finally {
                    origin.close();
                }
            } else {
                // The trailing separator marks the entry as a directory in the zip. An empty
                // folder gets only this entry, with no recursion.
                ZipEntry entry = new ZipEntry(files[i].getAbsolutePath().replace(
                        currentPath + File.separator, "")
                        + File.separator);
                out.putNextEntry(entry);
                if (files[i].listFiles().length > 0)
                    compressFiles(files[i], currentPath, out);
            }
        }

    }

}
