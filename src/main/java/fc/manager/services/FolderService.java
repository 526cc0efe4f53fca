/*
 * Creates one named folder under a destination path on the intent worker, and reports through an
 * EventBus that the service itself subscribes to. createFolder waits DELAY, then posts EventUpdate
 * to show an indeterminate ongoing notification. It then lists the destination and refuses a name
 * that already exists; otherwise it calls mkdir and posts EventFinished on success or EventError
 * on any failure. The onEvent handlers replace the progress notification with a result
 * notification, and EventCanceledByUser sets the flag that is checked just before mkdir.
 */
package fc.manager.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.greenrobot.event.EventBus;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.storage.AmazonFile;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

public class FolderService extends AbstractSimpleIntentService implements IIntentService{
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	/**
	 * Reset for each intent in onHandleIntent. It is read only once, just before mkdir, so a
	 * cancel after that point has no effect.
	 */
	private boolean canceled = false;

	
	public FolderService()
	{
		super("NewFolderService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		EventBus.getDefault().register(this);
		mBuilder = new NotificationCompat.Builder(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	 
	public void onEvent(EventUpdate event) {
		Tools.log("EventUpdate");
		// Progress is indeterminate, set by the true argument. The fixed id
		// notifications_new_folder means any later update replaces this notification.
		mBuilder.setSmallIcon(R.drawable.ic_notification)
		.setContentTitle(event.name).setContentText(getText(R.string.message_creating_folder)).setOngoing(true).setOnlyAlertOnce(true)
		.setProgress(100, 100, true);
		Intent i = new Intent(this,MainActivity.class);	
		i.putExtra("file.manager.activities.EXTRA_PATH", event.dest);
		i.putExtra("file.manager.activities.EXTRA_SHOW_DIALOG_NEW_FOLDER", true);
		i.putExtra(Intent.EXTRA_UID, event.id);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// PendingIntent      
		PendingIntent pendingIntent = PendingIntent.getActivity(this, R.string.notifications_new_folder,
				i, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		mNotificationManager.notify(R.string.notifications_new_folder, mBuilder.build());
	}
	
	public void onEvent(EventCanceledByUser event) {
		Tools.log("EventCanceledByUser");
		this.canceled = true;
	}
	
	
	public void onEvent(EventError event) {
		Tools.log("EventError");
		mNotificationManager.cancel(R.string.notifications_new_folder);
		// An error caused by a cancel produces no notice, although the progress notification has
		// already been cleared above.
		if (!event.canceledByUser)
		{
			NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this);
			localBuilder.setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.message_cannot_create_folder))
					.setContentText(getString(R.string.message_click_to_open_folder))
					.setOnlyAlertOnce(true).setAutoCancel(true);
			Intent i = new Intent(this,MainActivity.class);	
			i.putExtra("file.manager.activities.EXTRA_PATH", event.dest);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// A time-based hash gives this notice its own id, so it stacks with earlier results.
			String uniqueID = "" + System.currentTimeMillis();
			// PendingIntent      
			PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueID.hashCode(),
					i, PendingIntent.FLAG_UPDATE_CURRENT);
			localBuilder.setContentIntent(pendingIntent);			
			mNotificationManager.notify(uniqueID.hashCode(), localBuilder.build());		
		}
		
	}
	
	/**
	 * Unlike the error path, the success notice is shown without checking the canceled flag.
	 */
	public void onEvent(EventFinished event) {
		Tools.log("EventFinished");
		mNotificationManager.cancel(R.string.notifications_new_folder);
		NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this);
		localBuilder.setSmallIcon(R.drawable.ic_notification)
		.setContentTitle(getString(R.string.message_folder_created_ok,event.name))
				.setContentText(getString(R.string.message_click_to_open_folder))
				.setOnlyAlertOnce(true).setAutoCancel(true);
		Intent i = new Intent(this,MainActivity.class);	
		i.putExtra("file.manager.activities.EXTRA_PATH", event.dest);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		String uniqueID = "" + System.currentTimeMillis();
		// PendingIntent      
		PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueID.hashCode(),
				i, PendingIntent.FLAG_UPDATE_CURRENT);
		localBuilder.setContentIntent(pendingIntent);			
		mNotificationManager.notify(uniqueID.hashCode(), localBuilder.build());				
	}
	
	public class EventFinished {
		public String id;
		public String dest;
		public String name;
		
		public EventFinished(String id, String dest, String name) {
			this.id = id;
			this.dest = dest;
			this.name = name;
		}
	}
	
	public class EventError {
		public String id;
		public String dest;
		public boolean canceledByUser = false; 
		public EventError(String id, String dest, boolean canceledByUser) {
			this.id = id;
			this.dest = dest;
			this.canceledByUser = canceledByUser;
		}
	}
	
	public class EventUpdate {
		public String id;
		public String dest;
		public String name;
		public EventUpdate(String id, String name, String dest) {
			this.id = id;
			this.name = name;
            this.dest = dest;
		}
	}
	
	public static class EventCanceledByUser {
	}
	
	@Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null)
    	{
    		// Cleared for each intent so that a cancel from an earlier folder request does not
    		// block this one.
    		canceled = false;
    		String id = intent.getStringExtra(Intent.EXTRA_UID);
    		String destinationFolder =intent.getStringExtra(IIntentService.EXTRA_DESTINATION_FOLDER);
    		String name =intent.getStringExtra(IIntentService.EXTRA_FILE);
	 		createFolder(id, destinationFolder, name);
    	}
    }

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
    
    /**
     * After the delay, each path posts one result event. EventFinished comes only when mkdir
     * returns a non-null file. EventError covers a duplicate name, a cancel, a null mkdir result
     * or an exception.
     */
    private void createFolder(String id, String destinationFolder, String name)
	{
    	 try {
 			Thread.sleep(DELAY);
 		} catch (Exception e) {
 		}
 		EventBus.getDefault().post(new EventUpdate(id,name,destinationFolder));
 		try {
 			IFile dest  = IFile.getFile(destinationFolder);
 			dest.update(this);
 			IFile files [] = null;
 			if (dest instanceof AmazonFile)
 			{
 				// wait needs dest's monitor, hence the synchronized block. It pauses for up to 3.5
 				// s before listing, unless dest is notified sooner.
 				synchronized (dest) {
 					// Short pause before listing an Amazon folder
 					dest.wait(3500);
 					files = dest.getFiles(this);
 				}
 			}
 			else
 				files = dest.getFiles(this);             		
 			// A name that is already present counts as failure, so an existing entry is never
 			// created a second time.
 			if (IFile.containsName(files, name)){
 				EventBus.getDefault().post(new EventError(id, destinationFolder, canceled));
 				return;
 			}
 			if (!canceled){
	 			IFile file = dest.mkdir(name, this);
	 			if (file != null)
	 				EventBus.getDefault().post(new EventFinished(id,destinationFolder, name));
	 			else
	 				EventBus.getDefault().post(new EventError(id,destinationFolder,canceled));
 			}
 			else
 				EventBus.getDefault().post(new EventError(id,destinationFolder,canceled));
 		} catch (Exception e) {
 			e.printStackTrace();
 			EventBus.getDefault().post(new EventError(id,destinationFolder,canceled));
 		}
	}
}
