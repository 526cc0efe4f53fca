/*
 * Runs the foreground media-control notification for audio playback and relays its button presses.
 * A STARTFOREGROUND_ACTION intent carries the playing IFile. It builds the collapsed and expanded
 * custom views, wires the play, next, previous and close buttons to PendingIntents that start this
 * same service with their own actions, and promotes the service to the foreground. Later button
 * presses arrive back in onStartCommand, which rebroadcasts NEXT, PREV, STOP and PLAY so screens
 * can react; for PLAY it also toggles the shared MainActivity.mediaPlayer and reposts the
 * notification. showNotification fills the RemoteViews, builder and manager fields and
 * updateNotification reuses them, so a play press expects a start intent to have come first.
 */
package fc.manager.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.activities.AudioActivity;
import fc.manager.storage.IFile;
import fc.manager.utils.Constants;

import java.io.Serializable;

public class NotificationService extends Service {

	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private NotificationCompat.Builder mBuilder;
	/**
	 * The file from the last start intent; it becomes the track name and the extra of the
	 * tap-to-open intent.
	 */
	private IFile iFile;

	// the custom notification view
	private RemoteViews views;
	/**
	 * Expanded layout shown when the notification is pulled down; every button, icon and text
	 * change is applied to both views so the two stay in step.
	 */
	private RemoteViews bigViews;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Dispatches on the intent action; a null or unknown action does nothing. START_STICKY lets
	 * the system restart the service after it is killed, and that restart can deliver a null
	 * intent, which the outer check absorbs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// the start foreground event, the file being played comes in this intent
			if (intent.getAction() != null && intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {
				// The extra is stored under the same key as the action string and read back as a
				// Serializable.
				iFile = (IFile) intent.getSerializableExtra(Constants.ACTION.STARTFOREGROUND_ACTION);
				showNotification(iFile);
			}
			// next event occurred, notify the activity/fragment
			else if (intent.getAction() != null && intent.getAction().equals(Constants.ACTION.NEXT_ACTION)) {
				Intent i = new Intent();
				i.setAction(Constants.ACTION.NEXT_ACTION);
				this.sendBroadcast(i);
			}
			// previous event occurred, notify the activity/fragment
			else if (intent.getAction() != null && intent.getAction().equals(Constants.ACTION.PREV_ACTION)) {
				Intent i = new Intent();
				i.setAction(Constants.ACTION.PREV_ACTION);
				this.sendBroadcast(i);
			}
			// stop event occurred, notify the activity/fragment
			else if (intent.getAction() != null && intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
				Intent i = new Intent();
				i.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
				this.sendBroadcast(i);
				// The broadcast goes out first so listeners learn of the stop, then
				// stopForeground(true) drops the notification with the foreground state, and
				// stopSelf ends the service; the player is paused, not released.
				stopForeground(true);
				stopSelf();

				if (MainActivity.mediaPlayer != null)
					MainActivity.mediaPlayer.pause();
			}
			// play event occurred from notification widget, notify the activity
			// showing playstate update
			else if (intent.getAction() != null && intent.getAction().equals(Constants.ACTION.PLAY_ACTION)) {
				// The player is flipped and the notification reposted before the broadcast, so
				// receivers see the new play state.
				updateNotification();
				Intent i = new Intent();
				i.setAction(Constants.ACTION.PLAY_ACTION);
				this.sendBroadcast(i);
			}
		}
		return Service.START_STICKY;
	}

    private void showNotification(IFile iFile)
    {
		Context context = FileExplorerApp.context;

        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The views are rebuilt on every start intent, so a new track replaces the previous
        // labels, icons and click targets.
        views = new RemoteViews(getPackageName(), R.layout.status_bar);
        bigViews = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);

        // The collapsed view shows the app icon in place of album art, while the expanded view
        // gets the default album art bitmap.
        views.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
        views.setViewVisibility(R.id.status_bar_album_art, View.GONE);
        bigViews.setImageViewBitmap(R.id.status_bar_album_art, Constants.getDefaultAlbumArt(this));

        // Create new Intents
        Intent notificationIntent = new Intent(this, AudioActivity.class);
        notificationIntent.setAction(Constants.ACTION.INIT_ACTION);
        notificationIntent.putExtra(AudioActivity.EXTRA_FILE, (Serializable) iFile);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
	            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT replaces the extras on the existing activity PendingIntent with
        // request code 0, so a tap opens the file from the latest start intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent previousIntent = new Intent(this, NotificationService.class);
        previousIntent.setAction(Constants.ACTION.PREV_ACTION);
        // All four service PendingIntents share request code 0 but differ in action, and the
        // action takes part in intent matching, so they stay distinct instead of replacing one
        // another.
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);

        Intent playIntent = new Intent(this, NotificationService.class);
        playIntent.setAction(Constants.ACTION.PLAY_ACTION);
        PendingIntent pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        Intent nextIntent = new Intent(this, NotificationService.class);
        nextIntent.setAction(Constants.ACTION.NEXT_ACTION);
        PendingIntent pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        Intent closeIntent = new Intent(this, NotificationService.class);
        closeIntent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0, closeIntent, 0);

        views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

        views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

        views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);

        views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        // While playing, the button shows the pause icon, otherwise the play icon;
        // updateNotification flips this on each press.
        if (MainActivity.mediaPlayer.isPlaying())
        {
            views.setImageViewResource(R.id.status_bar_play, R.drawable.button_pause);
            bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.button_pause);
        }
        else
        {
            views.setImageViewResource(R.id.status_bar_play, R.drawable.button_play);
            bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.button_play);
        }

        views.setTextViewText(R.id.status_bar_track_name, iFile.getName());
        bigViews.setTextViewText(R.id.status_bar_track_name, iFile.getName());

        mBuilder = new NotificationCompat.Builder(this);
        final int apiVersion = Build.VERSION.SDK_INT;
        // Below Honeycomb the notification is assembled by hand through the Notification fields;
        // from Honeycomb on the support builder does it, with setOngoing(true) keeping it from
        // being swiped away.
        if (apiVersion < Build.VERSION_CODES.HONEYCOMB)
        {
            mNotification = new Notification(R.drawable.ic_launcher, "", System.currentTimeMillis());
            mNotification.contentView = views;
            mNotification.bigContentView = bigViews;
            mNotification.contentIntent = pendingIntent;
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
            mNotification.defaults |= Notification.DEFAULT_LIGHTS;

            // Both branches use the FOREGROUND_SERVICE id, which updateNotification reuses so its
            // notify call replaces this notification instead of adding one.
            startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, mNotification);
        }
        else if (apiVersion >= Build.VERSION_CODES.HONEYCOMB)
        {
            mBuilder.getNotification().flags |= Notification.FLAG_NO_CLEAR;
            mBuilder.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(false).setOngoing(true)
                    .setContentIntent(pendingIntent).setCustomContentView(views)
                    .setCustomBigContentView(bigViews).setTicker("");

            startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, mBuilder.build());
        }
    }

    /**
     * Toggles playback and the play icon together, then reposts under the same id. Example: while
     * playing, a press sets the play icon and pauses; the next press sets the pause icon and
     * starts again.
     */
    private void updateNotification()
    {
        final int api = Build.VERSION.SDK_INT;

        if (MainActivity.mediaPlayer.isPlaying())
        {
            views.setImageViewResource(R.id.status_bar_play, R.drawable.button_play);
            bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.button_play);
			MainActivity.mediaPlayer.pause();
        }
        else
        {
            views.setImageViewResource(R.id.status_bar_play, R.drawable.button_pause);
            bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.button_pause);
			MainActivity.mediaPlayer.start();
        }

        if (api < Build.VERSION_CODES.HONEYCOMB)
        {
            // On older APIs the same Notification object holds the views, so reposting it shows
            // the changed icon.
            mNotificationManager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, mNotification);
        }
        else if (api >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Rebuilding from the builder picks up the same RemoteViews objects, which now carry
            // the new icon.
            mNotificationManager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, mBuilder.build());
        }
    }
}
