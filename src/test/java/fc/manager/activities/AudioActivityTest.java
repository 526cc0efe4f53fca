package fc.manager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.fragments.DirFragment;
import fc.manager.services.NotificationService;
import fc.manager.utils.Constants;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    private static String trackName(Notification n, Application app) {
        return ((TextView) n.contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.status_bar_track_name)).getText().toString();
    }

    /** Runs the NotificationService start that the app asked for last, on the one service. */
    private static void deliver(ServiceController<NotificationService> sc, Intent intent) {
        sc.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappedTrackPlaysAndTheNotificationControlsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        MainActivity.mediaPlayer = null;
        File dir = new File(app.getFilesDir(), "music");
        dir.mkdirs();
        for (String name : new String[] {"a.mp3", "b.mp3", "notes.txt"}) {
            assertTrue(new File(dir, name).createNewFile());
        }

        Intent open = new Intent(app, MainActivity.class).putExtra("file.manager.activities.EXTRA_PATH", dir.getAbsolutePath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DirFragment page = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DirFragment) {
                page = (DirFragment) f;
            }
        }
        ListView list = page.getListView();
        list.performItemClick(null, page.getFiles().indexOf(new File(dir, "a.mp3").getAbsolutePath()), 0);

        // The tap opens the player, which plays the track and shows it in the notification.
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), player.getComponent().getClassName());
        Robolectric.buildActivity(AudioActivity.class, player).setup();
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        ServiceController<NotificationService> sc = Robolectric.buildService(NotificationService.class).create();
        deliver(sc, shadowOf(app).getNextStartedService());
        assertEquals("a.mp3", trackName(shadowOf(sc.get()).getLastForegroundNotification(), app));

        deliver(sc, new Intent(app, NotificationService.class).setAction(Constants.ACTION.PLAY_ACTION));
        assertFalse(MainActivity.mediaPlayer.isPlaying());

        // Next plays the folder's next track (notes.txt is no track) and the notification follows.
        deliver(sc, new Intent(app, NotificationService.class).setAction(Constants.ACTION.NEXT_ACTION));
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertEquals(new File(dir, "b.mp3").getAbsolutePath(), MainActivity.pathCannotDelete);
        Intent restart;
        while ((restart = shadowOf(app).getNextStartedService()) != null) {
            deliver(sc, restart);
        }
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("b.mp3", trackName(n, app));

        AudioActivity shown = Robolectric.buildActivity(AudioActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals("b.mp3", ((TextView) shown.findViewById(R.id.audio_name)).getText().toString());
        assertTrue(MainActivity.mediaPlayer.isPlaying());
    }
}
