/*
 * Deletes a list of paths as a foreground service with a progress notification, taking the list
 * from a static map keyed by the job id rather than from the intent. deleteFiles walks the paths,
 * deleting local folders depth first and clearing their media entries; a non-local path is deleted
 * with a single call. Progress, finish and failure are posted on EventBus and handled by this same
 * service's onEvent methods, which keep or replace the notification. A cancel event sets a
 * volatile flag that stops the loops at the next item. The caller must put the list into
 * getFilesToDeleteList under an id and pass that id as EXTRA_UID.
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
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DeleteService extends AbstractSimpleIntentService implements IIntentService {

    /**
     * The path lists are handed over through this synchronized map, keyed by the operation id, not
     * inside the intent.
     */
    private static Map<String, ArrayList<String>> sFilesToDelete = null;
    /**
     * Set by the cancel event and read by the deletion loops; it is reset for each job. A cancel
     * breaks out of the loops instead of throwing, so a partial job still posts EventFinished.
     */
    private volatile boolean canceled = false;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;

    public DeleteService() {
        super("DeleteService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration lets the EventUpdate, EventError and EventFinished posted by deleteFiles
        // reach this instance's onEvent methods, which run on the posting thread.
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
        // Uses the foreground notification id, so each file name shown replaces the previous one.
        mNotificationManager.notify(R.string.notifications_delete, getUpdateNotifiation(update.id, update.dest, update.name));
    }

    private Notification getUpdateNotifiation(String id, String dest, String subtitle) {
        // these things have to be set for the notification to show progress
        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getText(R.string.message_deleting))
                .setContentText(subtitle)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, 100, true);
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("file.manager.activities.EXTRA_PATH", dest);
        // Tapping opens MainActivity at the destination folder, with the delete dialog flag and
        // this job's id.
        i.putExtra("file.manager.activities.EXTRA_SHOW_DIALOG_DELETE", true);
        i.putExtra(Intent.EXTRA_UID, id);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, R.string.notifications_delete, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        return mBuilder.build();
    }

    public static class EventCanceledByUser {}

    public void onEvent(EventCanceledByUser cancel) {
        Tools.log("EventCanceledByUser");
        this.canceled = true;
    }

    public class EventError {
        public String id;
        public String dest;
        public boolean canceledByUser = false;

        public EventError(String id, String dest, boolean cbu) {
            this.id = id;
            this.dest = dest;
            canceledByUser = cbu;
        }
    }

    public void onEvent(EventError error) {
        Tools.log("EventError");
        stopForeground(true);
        mNotificationManager.cancel(R.string.notifications_delete);
        // No failure notice is shown when the user canceled.
        if (error.canceledByUser == false) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_deleted_fail))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("file.manager.activities.EXTRA_PATH", error.dest);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The hash of the time string is both the request code and the notification id, so
            // each failure gets its own notification.
            String time = "" + System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, time.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            mNotificationManager.notify(time.hashCode(), mBuilder.build());
        }
    }

    public class EventFinished {
        public String id;
        public String dest;
        /**
         * Absolute paths of the local folders and of every existing non-local path, recorded
         * whether or not the deletion succeeded.
         */
        public ArrayList<String> foldersDeleted;
        /**
         * Count of top-level paths deleted, not of nested items.
         */
        public int num;

        public EventFinished(String id, String dest, ArrayList<String> foldersDeleted, int num) {
            this.id = id;
            this.dest = dest;
            this.foldersDeleted = foldersDeleted;
            this.num = num;
        }
    }

    public void onEvent(EventFinished finished) {
        Tools.log("EventFinished");
        stopForeground(true);
        mNotificationManager.cancel(R.string.notifications_delete);
        // Checks the service's flag. Because a cancel breaks out rather than throwing, a canceled
        // job still posts EventFinished, and its notification is suppressed here.
        if (canceled == false) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_deleted_ok, finished.num))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("file.manager.activities.EXTRA_PATH", finished.dest);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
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

    /**
     * Synchronized so that concurrent first calls create only one map. The map itself is
     * synchronized for the caller's put and the removes in onHandleIntent.
     */
    public static synchronized Map<String, ArrayList<String>> getFilesToDeleteList() {
        if (sFilesToDelete == null)
            sFilesToDelete = Collections.synchronizedMap(new HashMap<String, ArrayList<String>>());
        return sFilesToDelete;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            canceled = false;
            String id = intent.getStringExtra(Intent.EXTRA_UID);
            String destinationFolder = intent.getStringExtra(EXTRA_DESTINATION_FOLDER);
            startForeground(R.string.notifications_delete, getUpdateNotifiation(id, destinationFolder, getString(R.string.message_preparing)));
            try {
                // remove returns the list and drops it from the map in one step. A missing id
                // yields null, which makes deleteFiles fail in its loop and post EventError.
                deleteFiles(id, destinationFolder, DeleteService.getFilesToDeleteList().remove(id));
            } catch (Exception e) {
            } finally {
                // Removes the entry again after the job, so nothing is left in the static map
                // under this id.
                if (id != null)
                    DeleteService.getFilesToDeleteList().remove(id);
            }
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Returns every item removed, nested ones included, while EventFinished reports only top-level
     * paths. Example: a folder A holding two files, plus a file b, gives 2 nested + A + b = 4
     * returned and 2 reported. Any exception ends the job with EventError.
     */
    public int deleteFiles(String id, String destinationFolder, ArrayList<String> filesToDelete) {
        try {
            Thread.sleep(DELAY);
        } catch (Exception e) {
        }
        int deleted = 0;
        int pathsDeleted = 0;
        ArrayList<String> foldersDeleted = new ArrayList<String>();
        try {
            for (String path : filesToDelete) {
                if (canceled)
                    break;
                IFile file = IFile.getFile(path);
                file.update(this);
                Tools.log("Deleting: " + file.getAbsolutePath());
                if (file.exists()) {
                    EventBus.getDefault().post(new EventUpdate(id, file.getName(), destinationFolder));
                    if (file.isLocal()) {
                        // The folder's contents are deleted and its media entries cleared before
                        // the folder itself is deleted below.
                        if (file.isDirectory()) {
                            // Recorded before the deletion, so the folder is listed even if the
                            // delete below fails.
                            foldersDeleted.add(file.getAbsolutePath());
                            deleted += deleteFiles(file.getFiles(this));
                            Tools.removeFolderFromMedia(file.getAbsolutePath(), this);
                        }
                        if (file.delete(this)) {
                            deleted += 1;
                            pathsDeleted += 1;
                            Tools.removeFromMedia(new String[]{file.getAbsolutePath()}, this, false);
                        }
                    } else {
                        // A non-local path is recorded whether it is a file or a folder, and it is
                        // deleted with one call without walking its contents.
                        foldersDeleted.add(file.getAbsolutePath());
                        if (file.delete(this)) {
                            deleted += 1;
                            pathsDeleted += 1;
                        }
                    }
                }
            }
            EventBus.getDefault().post(
                    new EventFinished(id, destinationFolder, foldersDeleted, pathsDeleted));
            Tools.triggerMediaScanner(this.getApplicationContext(), Environment.getExternalStorageDirectory());
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new EventError(id, destinationFolder, canceled));
        }
        return deleted;
    }

    /**
     * Deletes depth first, so a folder's children go before the folder. A cancel stops at the next
     * item and returns the partial count; items already deleted stay deleted.
     */
    private int deleteFiles(IFile[] files) {
        int deleted = 0;
        for (IFile file : files) {
            if (canceled)
                break;
            if (file.isDirectory()) {
                deleted += deleteFiles(file.getFiles(this));
            }
            if (file.delete(this)) {
                deleted += 1;
            }
        }
        return deleted;
    }

}
