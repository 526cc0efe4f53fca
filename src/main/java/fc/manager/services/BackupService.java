/*
 * Copies the APK files of the apps passed in an intent into an "apps" folder under the backups
 * folder, while keeping a foreground progress notification. Work and UI are linked through
 * EventBus: backupApps and publishProgress post EventUpdate, EventError, EventFinished and
 * EventCanceledByUser. The onEvent handlers, registered in onCreate and unregistered in onDestroy,
 * then update or replace the notification or set isCanceled. onHandleIntent resets the shared
 * base-class counters before each backup, because one IntentService instance can handle several
 * intents in turn.
 */
package fc.manager.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.fragments.BookmarksFragment;
import fc.manager.storage.FileTools;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class BackupService extends AbstractIntentService implements IIntentService {

	/**
	 * Key for a serializable ArrayList of ApplicationInfo, which onHandleIntent reads.
	 */
	public static final String EXTRA_APPS = "fc.manager.services.EXTRA_APPS";
	private String id; 
	private String destinationFolder;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	/**
	 * Time of the last progress notification, used to allow at most one update per 250 ms.
	 */
	private long lastUpdateNotification = 0;

	// Short cut to avoid updating too often
	double previousPercentage = 0;
	String previousName = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// Registering lets this service's own onEvent methods receive the events it posts.
		EventBus.getDefault().register(this, 0);
		
		mBuilder = new NotificationCompat.Builder(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@SuppressWarnings("unused")
	public void onEvent(EventUpdate update) {

		Tools.log("EventUpdate");

		// Example: if updates arrive every 100 ms after a notification is shown, the next two are
		// dropped and the third one is shown.
		if (System.currentTimeMillis() - lastUpdateNotification > 250) {
			mNotificationManager
					.notify(R.string.notifications_backup, getUpdateNotifiation(update.id, 
							update.dest, 
							getString(R.string.message_backing_up),
							update.name));
			lastUpdateNotification = System.currentTimeMillis();
		}
	}

	@SuppressWarnings("unused")
	public void onEvent(EventCanceledByUser cancel) {
		Tools.log("EventCanceledByUser");
		// backupApps checks this flag before each app. publishProgress answers it by posting this
		// same event again.
		isCanceled = true;
	}

	@SuppressWarnings("unused")
	public void onEvent(EventError error) {

		Tools.log("EventError");

		// Both the error and the finish handler first drop the foreground state and the ongoing
		// progress notification, then post a separate result notification.
		stopForeground(true);
		mNotificationManager.cancel(R.string.notifications_backup);

		// No failure notification is shown when the user canceled.
		if (!error.canceledByUser ) {
			NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this);
			localBuilder.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle(getText(R.string.message_backup_fail))
			.setContentText(getString(R.string.message_click_to_open_folder))
			.setOnlyAlertOnce(true).setAutoCancel(true);
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("file.manager.activities.EXTRA_PATH", error.dest);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			String time = ""+System.currentTimeMillis();
			PendingIntent pendingIntent = PendingIntent.getActivity(this, time.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
			localBuilder.setContentIntent(pendingIntent);
			// The id comes from the current time's hash, so each result gets its own notification
			// and pending intent instead of replacing the last one.
			mNotificationManager.notify(time.hashCode(), localBuilder.build());
		}
	}

	@SuppressWarnings("unused")
	public void onEvent(EventFinished finished) {

		Tools.log("EventFinished");

		stopForeground(true);
		mNotificationManager.cancel(R.string.notifications_backup);

		// Success is shown based on the service's own isCanceled, not on the event's
		// canceledByUser.
		if (!isCanceled) {
			NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this);
			localBuilder.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle(getText(R.string.message_backup_ok))
			.setContentText(getString(R.string.message_click_to_open_folder))
			.setOnlyAlertOnce(true).setAutoCancel(true);
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("file.manager.activities.EXTRA_PATH", finished.dest);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			String time = ""+System.currentTimeMillis();
			PendingIntent pendingIntent =
					PendingIntent.getActivity(this, time.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
			localBuilder.setContentIntent(pendingIntent);
			mNotificationManager.notify(time.hashCode(), localBuilder.build());
		}
	}

	public BackupService() {
		super("BackupService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	} 

	/** Back up the apps passed in the intent */
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			isCanceled = false;
			isCut = false;
			totalSize = 0;
			totalFiles = 0;
			uploadedFiles = 0;
			uploadedSize = 0;
			// With -1, the first progress value always counts as a change.
			previousPercentage=-1;
			previousName = null;
			id = intent.getStringExtra(Intent.EXTRA_UID);

			try {

				// If the extra is missing, apps is null, apps.size() throws inside backupApps'
				// copy block, and an EventError is posted.
				ArrayList<ApplicationInfo> apps = (ArrayList<ApplicationInfo>) intent
						.getSerializableExtra(EXTRA_APPS);

				backupApps(id, apps);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Passing true also removes the progress notification.
			stopForeground(true);
		}
	}

	/**
	 * Reuses the single builder with an indeterminate progress bar. Tapping the notification opens
	 * MainActivity at dest with the paste-dialog extra and the operation id.
	 */
	private Notification getUpdateNotifiation(String id, String dest, String title,
			String subtitle) {

		mBuilder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
				.setContentText(subtitle).setOngoing(true).setOnlyAlertOnce(true)
				.setProgress(0, 0, true);

		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("file.manager.activities.EXTRA_PATH", dest);
		i.putExtra("file.manager.activities.EXTRA_SHOW_DIALOG_PASTE", true);
		i.putExtra(Intent.EXTRA_UID, id);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code is the notification id, so with FLAG_UPDATE_CURRENT each update
		// replaces this notification's own extras only.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, R.string.notifications_backup, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);

		return mBuilder.build();
	}

	@Override
	public void onDestroy() {

		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}

	/**
	 * Non-static, so only code holding a BackupService instance can create it. EventError and
	 * EventFinished are the same.
	 */
	public class EventUpdate {

		public String id, name, dest;

		public EventUpdate(String id, String name, String dest) {
			this.id = id;
			this.name = name;
			this.dest = dest;
		}
	}

	public static class EventCanceledByUser {
	}

	public class EventError {

		public String id, dest;
		public boolean canceledByUser = false;

		public EventError(String id, String dest, boolean canceledByUser) {
			this.id = id;
			this.dest = dest;
			this.canceledByUser = canceledByUser;
		}
	}

	public class EventFinished {

		public String id, dest;
		public boolean canceledByUser = false;

		public EventFinished(String id, String dest) {
			this.id = id;
			this.dest = dest;
		}

		public EventFinished setCanceledByUser(boolean cbu) {
			canceledByUser = cbu;
			return this;
		}
	}

	public void backupApps(String id, ArrayList<ApplicationInfo> apps) {

		// Wait for a while before starting
		try {
			// Sleeps DELAY milliseconds before starting; an interruption just ends the wait.
			Thread.sleep(DELAY);
		} catch (Exception e) {
		}

		// Create destination folder
		this.destinationFolder = Tools.getBackupsFolder().getAbsolutePath() + "/apps";
		File destFolder = new File(this.destinationFolder);

		if (!destFolder.exists()) {
			// The result of mkdirs is ignored; the check below catches a folder that could not be
			// made.
			destFolder.mkdirs();
		}

		// Start in forground to keep task running when app is in background
		startForeground(R.string.notifications_backup,
				getUpdateNotifiation(id,
						this.destinationFolder, 
						getString(R.string.message_backing_up),
						getString(R.string.message_preparing)));

		try{
			// A missing, non-directory or unwritable folder ends the backup with an EventError.
			if(!destFolder.exists() || !destFolder.isDirectory()
					|| !destFolder.canWrite()){
				EventBus.getDefault().post(new EventError(id, this.destinationFolder, isCanceled));
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
			EventBus.getDefault().post(new EventError(id, this.destinationFolder, isCanceled));
			return;
		}

		// Copy files
		try {

			// An empty list skips copying and falls through to the EventError at the end.
			if (apps.size() > 0) {

				IFile backupFolder = IFile.getFile(this.destinationFolder);

				PackageManager pm = getPackageManager();

				for (ApplicationInfo app : apps) {

					if(isCanceled){
						break;
					}

					// Apps are skipped without notice when the external storage directory does not
					// exist.
					if (Environment.getExternalStorageDirectory().exists()) {
						File f = new File(app.sourceDir);

						Tools.log("Backup source: " + f.getAbsolutePath());

						EventBus.getDefault().post(
								new EventUpdate(id, app.loadLabel(pm).toString().trim(),
										this.destinationFolder));

						String versionName = pm.getPackageInfo(app.packageName, 0).versionName;

						// The name is the label, a space and the version name, such as "Notes
						// 2.0.apk". A taken name is replaced with the one from
						// getAvilableFileName.
						IFile dest = IFile.getFile(this.destinationFolder + File.separator
								+ app.loadLabel(pm) + " " + versionName + ".apk");

						if (dest.exists()) {
							String name = FileTools.getAvilableFileName(dest, backupFolder,
									backupFolder.getFiles(this));
							dest = IFile.getFile(this.destinationFolder + File.separator + name);
						}

						// Copies the installed APK at sourceDir as a plain file to the chosen
						// path.
						FileUtils.copyFile(f, new File(dest.getAbsolutePath()));
					}
				}

				// EventFinished is posted even after a cancel, with the flag carried in
				// canceledByUser.
				EventBus.getDefault().post(
						new EventFinished(id, this.destinationFolder).setCanceledByUser(isCanceled));

				BookmarksFragment.requestUpdate(this);

				return;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reached when the list is empty or an exception ends the copying.
		EventBus.getDefault().post(new EventError(id, this.destinationFolder, isCanceled));
	}

	@Override
	public void publishProgress(String name, double progress, long filesize) {

		try {

			if (isCanceled) {
				EventBus.getDefault().post(new EventCanceledByUser());

			} else {

				double percentage = Tools.round(progress, 3);

				// An EventUpdate is posted only when the rounded progress or the name changes, so
				// repeated calls with the same values post once.
				if (previousPercentage != percentage || !TextUtils.equals(previousName, name)) {
					Tools.log("Service backup progress: " + progress);
					EventBus.getDefault().post(new EventUpdate(id, name, this.destinationFolder));
					previousPercentage = percentage;
					// Stored as ""+name, so a null name is kept as the text "null".
					previousName = ""+name;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
