/*
 * Copies or moves a list of paths into a destination folder in the background, showing progress in
 * a foreground notification. onHandleIntent resets the per-job counters, then counts the files and
 * bytes under the sources with a depth-first walk. It then hands off to the inherited execute,
 * which reports through publishProgress. publishProgress, the job's end and a cancel request all
 * post events on the default EventBus. The service is registered for those same types, so its
 * onEvent handlers throttle progress notifications, set the cancel flag, and swap the progress
 * notification for a success or failure notice. The job counters and isCanceled come from the
 * superclass and are shared by the worker and these handlers.
 */
package fc.manager.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

/**
 * New Paste Service
 *
 */
public class PasteService extends AbstractIntentService implements IIntentService {
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;

    /**
     * Time of the last posted progress notification, used to limit updates to one per 250 ms.
     */
    private long lastUpdateNotification = 0;

    public static final String EXTRA_FILES_TO_REPLACE = "fc.manager.services.PasteService.EXTRA_FILES_TO_REPLACE";
    public static final String EXTRA_IS_CUT = "fc.manager.services.PasteService.EXTRA_IS_CUT";
    String id;
    String destinationFolder;

    /**
     * String resource for the "n of total" line; switched to the moved-files text for cut jobs and
     * carried in every EventUpdate.
     */
    int textResource = R.string.message_copied_files;

    public PasteService() {
        super("NewPasteService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers with priority 0 so the onEvent methods receive the events this service posts;
        // undone in onDestroy.
        EventBus.getDefault().register(this, 0);
        mBuilder = new NotificationCompat.Builder(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void onEvent(EventUpdate update) {
        Tools.log("EventUpdate");

        // Throttle example: after a notification at t=1000 ms, an update at 1100 is dropped and
        // one at 1300 is shown. Dropped updates are not replayed, so the final progress before the
        // job ends may never be displayed.
        if (System.currentTimeMillis() - lastUpdateNotification > 250L) {
            // totalFilesUploaded is zero based, so the first file reads as 1 of the total.
            String updateTotal = getString(update.textResource, update.totalFilesUploaded + 1, update.totalFiles);
            // A total size of zero or less is shown as the unknown string instead of a byte count.
            String s = (update.totalSize > 0) ? Tools.humanReadableByteCount(update.totalSize, false) : getString(R.string.unknown);
            String updateText = getString(R.string.message_uploaded, Tools.humanReadableByteCount(update.totalUploaded, false), s);
            mNotificationManager.notify(R.string.notifications_paste, getUpdateNotifiation(update.id, update.dest, updateTotal, updateText, update.totalProgress));
            lastUpdateNotification = System.currentTimeMillis();
        }
    }

    /**
     * Reuses the one builder, so each call overwrites the title, text and 0–100 progress of the
     * same ongoing notification.
     */
    private Notification getUpdateNotifiation(String id, String dest, String title, String subtitle, int progress) {
        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, false);

        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("file.manager.activities.EXTRA_PATH", dest);
        i.putExtra("file.manager.activities.EXTRA_SHOW_DIALOG_PASTE", true);
        i.putExtra(Intent.EXTRA_UID, id);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code is the notification id, so with FLAG_UPDATE_CURRENT every update replaces
        // the path and id extras of this notification's own pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, R.string.notifications_paste, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        return mBuilder.build();
    }

    public void onEvent(EventCanceledByUser cancel) {
        Tools.log("EventCanceledByUser");
        // Only sets the flag; the running job sees it in findFiles, in the directory walk and in
        // publishProgress. EventFinished then skips its success notice.
        isCanceled = true;
    }

    public void onEvent(EventError error) {
        Tools.log("EventError");
        // Ends the foreground state and removes the progress notification before deciding on a
        // notice; a user cancel ends with no notice at all.
        stopForeground(true);
        mNotificationManager.cancel(R.string.notifications_paste);
        if (!error.canceledByUser) {
            NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this);
            localBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_cannot_paste))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("file.manager.activities.EXTRA_PATH", error.dest);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The id comes from the current time, so each result notice is a separate
            // notification with its own pending intent. Two posted in the same millisecond share an
            // id.
            String time = "" + System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, time.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
            localBuilder.setContentIntent(pendingIntent);

            mNotificationManager.notify(time.hashCode(), localBuilder.build());
        }
    }

    public void onEvent(EventFinished finished) {
        Tools.log("EventFinished");
        stopForeground(true);
        mNotificationManager.cancel(R.string.notifications_paste);
        // A cancel that arrived while execute still returned true also suppresses the success
        // notice.
        if (!isCanceled) {
            // finished.num is the number of top-level paths passed in, not the file count found by
            // the walk.
            int title = (finished.isCut) ? R.string.message_moved_ok : R.string.message_copied_ok;
            NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this);
            localBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(title, finished.num))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("file.manager.activities.EXTRA_PATH", finished.dest);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            String time = "" + System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, time.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
            localBuilder.setContentIntent(pendingIntent);
            mNotificationManager.notify(time.hashCode(), localBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Queued intents are handled one after another on the same instance, so every counter,
            // the cancel flag and the progress memory are reset for each job.
            isCanceled = false;
            isCut = false;
            totalSize = 0;
            totalFiles = 0;
            uploadedFiles = 0;
            uploadedSize = 0;
            textResource = R.string.message_copied_files;

            previousPercentage = -1;
            previousName = null;

            id = intent.getStringExtra(Intent.EXTRA_UID);
            // The replace list is handed straight to execute; the source and destination keys come
            // from the superclass.
            ArrayList<String> pathsToReplace = intent.getStringArrayListExtra(EXTRA_FILES_TO_REPLACE);
            destinationFolder = intent.getStringExtra(EXTRA_DESTINATION_FOLDER);
            ArrayList<String> files = intent.getStringArrayListExtra(EXTRA_FILES);
            isCut = intent.getBooleanExtra(EXTRA_IS_CUT, false);

            if (isCut) {
                textResource = R.string.message_moved_files;
            }

            // Enters the foreground with a "preparing" notification at 0% before the possibly long
            // file count.
            startForeground(R.string.notifications_paste, getStartForegroundNotifiation(id, destinationFolder, isCut));

            findFiles(files);
            Tools.log("Total files: " + totalFiles + "; Total size: " + Tools.humanReadableByteCount(totalSize, false));
            // findFiles runs first so totalFiles and totalSize are known before execute reports
            // progress against them.
            boolean result = execute(files, destinationFolder, pathsToReplace);

            if (result) {
                Tools.log("Paste successful");
                EventBus.getDefault().post(new EventFinished(id, destinationFolder, isCut, files.size()));
            } else {
                Tools.log("Paste not successful");
                Tools.log("Canceled by user: " + isCanceled);
                EventBus.getDefault().post(new EventError(id, destinationFolder, isCut, isCanceled));
            }

            stopForeground(true);
        }
    }

    private Notification getStartForegroundNotifiation(String id, String dest, boolean isCut) {
        int title = R.string.message_copying;
        if (isCut)
            title = R.string.message_moving;
        return getUpdateNotifiation(id, dest, getString(title), getString(R.string.message_preparing), 0);
    }

    private void findFiles(ArrayList<String> paths) {
        // A null list or an early cancel leaves the totals at zero.
        if (paths == null || isCanceled) return;

        IFile[] files = new IFile[paths.size()];

        for (int i = 0; i < paths.size(); i++) {
            if (isCanceled) return;

            // A path that fails to resolve or update leaves a null slot, which the walk skips, so
            // it adds nothing to the totals.
            try {
                IFile f = IFile.getFile(paths.get(i));
                f.update(this);
                files[i] = f;
            } catch (Exception e) {}
        }

        findFilesIterative(files);
    }

    /**
     * Walks the trees with an explicit stack instead of recursion, so deep folders do not grow the
     * call stack. A directory is replaced by its children, and only plain files add their length
     * and one to the count. A directory whose listing throws contributes nothing, and a cancel
     * stops the walk with partial totals.
     */
    private void findFilesIterative(IFile[] paths) {
        Stack<IFile> stack = new Stack<>();
        stack.addAll(Arrays.asList(paths));


        while (!stack.isEmpty() && !isCanceled) {
            IFile f = stack.pop();
            if (f != null && f.isDirectory()) {
                try {
                    stack.addAll(Arrays.asList(f.getFiles(this)));
                } catch (Exception e) {}
            } else if (f != null && f.isFile()) {
                totalSize += f.length();
                totalFiles++;
            }
        }
    }

    /**
     * Rounded percentage and file name from the last published update; a change in either triggers
     * a new event, and the rise in percentage gives the bytes to add.
     */
    double previousPercentage = -1;
    String previousName = null;

    /**
     * Called during execute with the current file's name, its progress as a fraction and its size.
     * On cancel it only posts EventCanceledByUser. Otherwise it posts an EventUpdate whenever the
     * rounded percentage or the file name changes.
     */
    @Override
    public void publishProgress(String name, double progress, long fileSize) {
        try {
            if (isCanceled) {
                EventBus.getDefault().post(new EventCanceledByUser());
            } else {
                double percentage = Tools.round(progress, 2);

                if (previousPercentage != percentage || !TextUtils.equals(previousName, name)) {

                    long downloaded = 0;
                    // Bytes are estimated from the rise in percentage times file size: going from
                    // 0.25 to 0.50 on a 1000-byte file adds 250. The first call has no baseline
                    // and adds nothing. When a new file starts below where the previous file
                    // ended, the difference is negative and ignored.
                    if (previousPercentage >= 0) {
                        downloaded = (long) ((percentage - previousPercentage) * fileSize);
                    }

                    if (downloaded > 0)
                        uploadedSize += downloaded;

                    // Overall progress is uploaded over total bytes, rounded and scaled: 250 of
                    // 1000 bytes gives 0.25, so 25.
                    int progressTotal = (int) (Tools.round((double) uploadedSize / totalSize, 2) * 100);

                    EventUpdate event = new EventUpdate(id, name, destinationFolder);
                    event.totalFiles = totalFiles;
                    // Negative values are clamped to zero, and totalUploaded is capped at
                    // totalSize because the byte estimate can overshoot.
                    event.totalSize = (totalSize >= 0) ? totalSize : 0;
                    event.totalFilesUploaded = uploadedFiles;
                    event.totalProgress = (progressTotal >= 0) ? progressTotal : 0;
                    event.totalUploaded = (uploadedSize >= 0) ? uploadedSize : 0;
                    event.fileProgress = (percentage >= 0) ? percentage : 0;
                    event.fileSize = fileSize;
                    event.textResource = textResource;
                    if (event.totalUploaded > event.totalSize)
                        event.totalUploaded = event.totalSize;

                    EventBus.getDefault().post(event);

                    Tools.log("Count: " + uploadedFiles + " of " + totalFiles);
                    Tools.log("Total - size: " + totalSize + ", uploaded: " + uploadedSize + ", progress: " + progressTotal);
                    Tools.log("File - size: " + fileSize + ", uploaded: " + uploadedSize + ", progress: " + percentage);

                    previousPercentage = percentage;
                    // Concatenating with "" stores the text "null" for a null name, which then
                    // differs from a null name on the next call.
                    previousName = "" + name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress snapshot passed from publishProgress to onEvent(EventUpdate); as a non-static inner
     * class each instance holds a reference to the service.
     */
    public class EventUpdate {
        public long totalSize;
        public int totalFiles;
        public long totalUploaded;
        public int totalFilesUploaded;
        public int totalProgress;

        public String dest;
        public String id;
        public String name;
        public double fileProgress;
        public long fileSize;
        public int textResource = R.string.message_copied_files;

        public EventUpdate(String id, String name, String dest) {
            this.id = id;
            this.name = name;
            this.dest = dest;
        }
    }

    public static class EventCanceledByUser {
    }

    /**
     * Posted when execute succeeds.
     */
    public class EventFinished {
        public String dest;
        public String id;
        public int num;
        public boolean isCut;

        public EventFinished(String id, String dest, boolean isCut, int num) {
            this.id = id;
            this.dest = dest;
            this.isCut = isCut;
            this.num = num;
        }
    }

    /**
     * Posted when execute returns false; canceledByUser decides whether a failure notice is shown.
     */
    public class EventError {
        public String dest;
        public String id;
        public boolean isCut;
        public boolean canceledByUser = false;

        public EventError(String id, String dest, boolean isCut, boolean cbu) {
            this.id = id;
            this.dest = dest;
            this.isCut = isCut;
            canceledByUser = cbu;
        }
    }
}
