/*
 * Downloads a list of remote files into their local cache folders on the intent worker, and
 * reports progress through an EventBus that the service itself subscribes to. onHandleIntent
 * starts a foreground progress notification, runs download, then posts EventFinished when at least
 * one local copy exists, or EventError otherwise. The matching onEvent handlers clear the progress
 * notification and post a result notification. A user cancel arrives as EventCanceledByUser, which
 * sets the shared canceled flag that the copy loop polls. id and currentFolder are set per intent
 * and copied into every event, so each notification can reopen MainActivity at the destination.
 */
package fc.manager.services;

import android.app.Notification;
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
import fc.manager.storage.BoxFile;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DownloadService extends AbstractSimpleIntentService implements IIntentService{
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	/**
	 * Written by the cancel handler and read by the copy loop, which may run on different threads,
	 * hence volatile. Reset to false at the start of each intent.
	 */
	private volatile boolean canceled = false;
	private String id;
	private String currentFolder;
	
	public DownloadService()
	{
		super("DownloadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		EventBus.getDefault().register(this);
		mBuilder = new NotificationCompat.Builder(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	 
	/**
	 * Rebuilds the single ongoing progress notification. num is zero-based, so the title shows num
	 * + 1: with num 0 and totalFiles 3 it reads as file 1 of 3.
	 */
	public void onEvent(EventUpdate event) {
		Tools.log("EventUpdate");
		String title = getString(R.string.message_downloaded_files, (event.num + 1), event.totalFiles);
		String subtitle = getString(R.string.message_downloaded, 
				Tools.humanReadableByteCount(event.totalBytesRead,false),
				Tools.humanReadableByteCount(event.totalSize,false));
		// Uses the same notification id as startForeground, so this replaces the foreground
		// notification instead of adding a second one.
		mNotificationManager.notify(R.string.notifications_download,getUpdateNotifiation(event.id, event.currentFolder,title,subtitle,event.progress));		
	}
	
	/**
	 * Reuses the shared mBuilder so that repeated updates change one notification, and
	 * setOnlyAlertOnce keeps them silent. Progress is on a 0 to 100 scale. Each PendingIntent
	 * here uses its notification's id as request code, so FLAG_UPDATE_CURRENT replaces only that
	 * notification's extras.
	 */
	private Notification getUpdateNotifiation(String id,String dest, String title, String subtitle, int totalProgress)
	{
		mBuilder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
				.setContentText(subtitle)
				.setOngoing(true).setOnlyAlertOnce(true).setProgress(100, totalProgress, false);
		Intent i = new Intent(this,MainActivity.class);	
		i.putExtra("file.manager.activities.EXTRA_PATH", dest);
		i.putExtra("file.manager.activities.EXTRA_SHOW_DIALOG_DOWNLOAD", true);
		i.putExtra(Intent.EXTRA_UID, id);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// PendingIntent      
		PendingIntent pendingIntent = PendingIntent.getActivity(this, R.string.notifications_download,
				i, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		return mBuilder.build();
	}
	
	
	/**
	 * Only flips the flag. The copy loop sees it before its next buffer read, so a cancel takes
	 * effect once the current read returns.
	 */
	public void onEvent(EventCanceledByUser event) {
		Tools.log("EventCanceledByUser");
		this.canceled = true;
	}
	
	
	public void onEvent(EventError event) {
		Tools.log("EventError");
		// Foreground state and the progress notification are dropped before any failure notice is
		// shown, so the ongoing notice does not linger.
		stopForeground(true);
		mNotificationManager.cancel(R.string.notifications_download);
		// A cancel also ends in EventError, because download returns null, and the flag carried in
		// the event suppresses the failure notice in that case.
		if (!event.canceledByUser)
		{
			NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this);
			localBuilder.setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.message_download_fail))
					.setContentText(getString(R.string.message_click_to_open_folder))
					.setOnlyAlertOnce(true).setAutoCancel(true);
			Intent i = new Intent(this,MainActivity.class);	
			i.putExtra("file.manager.activities.EXTRA_PATH", event.dest);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The hash of the current time gives each result notification its own id and request
			// code, so successive results stack instead of replacing each other or the progress
			// notification.
			String uniqueID = "" + System.currentTimeMillis();
			// PendingIntent      
			PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueID.hashCode(),
					i, PendingIntent.FLAG_UPDATE_CURRENT);
			localBuilder.setContentIntent(pendingIntent);			
			mNotificationManager.notify(uniqueID.hashCode(), localBuilder.build());		
		}
		
	}
	
	public void onEvent(EventFinished event) {
		Tools.log("EventFinished");
		stopForeground(true);
		mNotificationManager.cancel(R.string.notifications_download);
		// Reads the service-wide flag rather than the event. A cancel that arrives after the last
		// streamed copy still yields EventFinished, and this check keeps the success notice hidden
		// then.
		if (!canceled)
		{
			NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this);
			// The count is the number of local copies, which can be smaller than the number
			// requested, since files whose copy threw are skipped.
			localBuilder.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle(getString(R.string.message_download_ok,event.cachedFiles.size()))
					.setContentText(getString(R.string.message_click_to_open_folder))
					.setOnlyAlertOnce(true).setAutoCancel(true);
			Intent i = new Intent(this,MainActivity.class);	
			i.putExtra("file.manager.activities.EXTRA_PATH", event.currentFolder);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			String uniqueID = "" + System.currentTimeMillis();
			// PendingIntent      
			PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueID.hashCode(),
					i, PendingIntent.FLAG_UPDATE_CURRENT);
			localBuilder.setContentIntent(pendingIntent);			
			mNotificationManager.notify(uniqueID.hashCode(), localBuilder.build());				
		}
	}
	
	/**
	 * Posted once per intent when download produced at least one local copy. intent carries the
	 * caller's EXTRA_INTENT string unchanged.
	 */
	public class EventFinished {
		public String id;
		public ArrayList<IFile> cachedFiles;
		public String intent;
		public String currentFolder;
		public EventFinished(String id, ArrayList<IFile> cachedFiles, String intent, String currentFolder) {
			this.id = id;
			this.cachedFiles = cachedFiles;
			this.intent = intent;
			this.currentFolder = currentFolder;
		}
	}
	
	/**
	 * Posted when download returned null or an empty list. canceledByUser holds the canceled flag
	 * as it was at that moment.
	 */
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
	
	/**
	 * A progress snapshot. num is the zero-based index of the file being handled, totalBytesRead
	 * and totalSize are summed over the whole batch, and progress is an integer percent of the
	 * whole batch.
	 */
	public class EventUpdate {
		public String id;
		public int num;
		public int totalFiles;
		public long totalBytesRead;
		public long totalSize;
		public int progress;
		public String name;
		public String currentFolder;
		public EventUpdate(String id, int num, int totalFiles, long totalBytesRead, long totalSize, int progress, String name, String currentFolder) {
			this.id = id;
			this.num = num;
            this.totalFiles = totalFiles;
        	this.totalBytesRead = totalBytesRead;
        	this.totalSize = totalSize;
        	this.progress = progress;
			this.name = name;
			this.currentFolder = currentFolder;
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
    		// Reset for each intent, because the same service object handles successive intents
    		// and an earlier cancel would otherwise stop this download at once.
    		canceled = false;
    		id = intent.getStringExtra(Intent.EXTRA_UID);
    		currentFolder = intent.getStringExtra(IIntentService.EXTRA_DESTINATION_FOLDER);
    		// Foreground starts before any sizes are fetched, so the preparing text at 0 progress
    		// shows during the first pass of download.
    		startForeground(R.string.notifications_download,getUpdateNotifiation(id, currentFolder, getString(R.string.message_downloading), getString(R.string.message_preparing), 0));
    		ArrayList<IFile> files = intent.getParcelableArrayListExtra(IIntentService.EXTRA_FILES);
    		ArrayList<IFile> locals = download(files);
    		// A null result means a cancel and an empty list means nothing could be fetched. Both
    		// lead to EventError.
    		if (locals != null && locals.size() > 0)
    		{
        		EventBus.getDefault().post(new EventFinished(id, locals, intent.getStringExtra(Intent.EXTRA_INTENT), currentFolder));    			
    		}
    		else
    		{
    			EventBus.getDefault().post(new EventError(id, currentFolder, canceled));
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
     * Returns the local files in input order and skips any file whose copy threw. Returns null
     * only when a cancel interrupted a streamed copy, after deleting that partial file. A null
     * input gives an empty list.
     */
    private ArrayList<IFile> download(ArrayList<IFile> inputFiles)
	{		
    	ArrayList<IFile> cache = new ArrayList<IFile>();
    	if (inputFiles != null){
    		long totalBytesRead = 0;
    		long total = 0;
    		 InputStream input = null;
             OutputStream output = null;
             int BUFFER_SIZE = 8192;
             
             // The first pass refreshes each file's metadata and sums the lengths into total, so
             // progress is measured against the whole batch. A file that fails here simply adds
             // nothing to total.
             for (int i = 0; i < inputFiles.size(); i++) {
 				try {
 					IFile inFile =  inputFiles.get(i);
 					Tools.log("Updating file: " + inFile.getAbsolutePath());
 					inFile.update(getApplicationContext());
 					total = total + inFile.length();
 				} catch (Exception e1) {
 					e1.printStackTrace();
 				}
 			}
             
             // Kept across files, so throttling spans the whole batch rather than restarting for
             // each file.
             double previousPercentage = 0;
             long lastBroadCastTime = 0;
             for (int i = 0; i < inputFiles.size(); i++) {
            	File file = null;
 				try {
					IFile inFile = inputFiles.get(i);
					// Files that are already cached count as fully read without any copying, and
					// an update with progress 0 is posted for them.
					if (inFile.isCached(this))
					{
						 cache.add(inFile.getCache(this));
						 totalBytesRead = totalBytesRead + inFile.length();
						 EventBus.getDefault().post(new EventUpdate(id,i, inputFiles.size(),totalBytesRead,total,0,inFile.getName(),currentFolder));					
					}
					else
					{
	 					Tools.log("Opening inputstream: " + inFile.getName());
	 					input = inFile.getInputStream(this);
	 					Tools.log("Opened inputstream");		
	 					byte[] bytes = new byte[BUFFER_SIZE];
	 					int read = -1;
	 					// Box and Amazon files leave a temporary copy on the SD card that is removed afterwards
	 					File fileTmp = null;
	 	                try {
	 	                	// The cache folder is created first so that the FileOutputStream below
	 	                	// can open its target.
	 	                	File folder = new File(inFile.getCacheFolder(DownloadService.this).getAbsolutePath());
	 	                	if (!folder.exists())
	 	                		folder.mkdirs();
	 	                	file = new File(inFile.getCache(DownloadService.this).getAbsolutePath());
	 	                	output = new FileOutputStream(file);
	 	                	
	 	                	// For these two protocols, a file with the same name in
	 	                	// BoxFile.getDownloadPath() is remembered so it can be deleted once
	 	                	// the input stream closes.
	 	                	if (inFile.getAbsolutePath().contains(BoxFile.PROTOCOL) || inFile.getAbsolutePath().contains(AmazonFile.PROTOCOL))
	 	                	{
	 	                		String path = BoxFile.getDownloadPath() + "/" + inFile.getName();
	 	                		fileTmp = new File(path);
	 	                	}
	 	                	
	 	                	EventBus.getDefault().post(new EventUpdate(id,i, inputFiles.size(),totalBytesRead,total,0,inFile.getName(),currentFolder));
	 	                	try {			                
		 	                	// The cancel flag is checked before each read of up to BUFFER_SIZE
		 	                	// bytes. The loop ends on end of stream (-1) or on cancel.
		 	                	while (!canceled) {                    
		 	                		read = input.read(bytes);
		 	                        if (read == -1)
		 	                            break;
		 	                        output.write(bytes, 0, read);
		 	                        totalBytesRead = totalBytesRead + read;
		 	                        // This is a percent of the whole batch, not of this file: with
		 	                        // total 2,000,000 and totalBytesRead 500,000 the value is
		 	                        // 25.0.
		 	                        double percentage = Tools.round((double) totalBytesRead / total * 100.0, 2);
		 	                        long elapsedTime = System.currentTimeMillis() - lastBroadCastTime; 
		 	                        // Posts only when the percentage changed and more than 250 ms
		 	                        // have passed, so the notification is not rebuilt for every 8
		 	                        // KB chunk. lastBroadCastTime starts at 0, so the first change
		 	                        // is posted at once.
		 	                        if (previousPercentage != percentage && elapsedTime > 250)
		 	                        {
		 	                        	Tools.log("Progress: " + totalBytesRead + ", total:" + total + ", percentage:" + percentage);
		 	                        	// The int cast truncates, so 37.86 is posted as 37.
		 	                        	EventBus.getDefault().post(new EventUpdate(id,i, inputFiles.size(),totalBytesRead,total,(int)percentage,inFile.getName(),currentFolder));		 	                        	
		 	                        	previousPercentage = percentage;
		 	                        	lastBroadCastTime = System.currentTimeMillis();
		 	                        }
		 	                    }  
	 	                	}
	 	                	finally{
	 	                		Tools.log("Closing OutputStream..."); 
	 	    					output.close();
	 	    					Tools.log("Closed");
	 	                	}
	 	                } finally {
	 	                	// Runs whether the copy finished, was canceled or threw. The output is
	 	                	// closed first in the inner finally, then the input, then any
	 	                	// temporary protocol copy is removed.
	 	                	Tools.log("Closing InputStream...");
	 			    		input.close();
	 			    		if (fileTmp != null)
	 			    			fileTmp.delete();
	 			    		Tools.log("Closed");
	 	                }
	 	                
	 	                // If the copy of an uncomplete file has been canceled it deletes the file
	 	                // to avoid undesired cache scenarios. (a non complete downloaded file in cache)
	 	                if (canceled)
	 	                {
	 	                	file.delete();
	 	                	if (fileTmp != null)
	 	                		fileTmp.delete();
	 	                	// Returning null abandons the remaining files and the list built so
	 	                	// far. onHandleIntent turns this into EventError with the cancel flag
	 	                	// set.
	 	                	return null;
	 	                }
	 	                // The entry added is the written cache file, resolved through
	 	                // IFile.getFile, not the remote source.
	 	                cache.add(IFile.getFile(file.getAbsolutePath()));
	 				}
 				} catch (Exception e) {
 					// A failure on one file deletes its partial cache copy and moves on, so the
 					// batch continues without that file.
 					if (file != null)
 						file.delete();
 					e.printStackTrace();
 				}				
 			}
    	}
    	return cache;
	}
}
