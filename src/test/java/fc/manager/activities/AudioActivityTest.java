/*
 * Robolectric tests for audio playback. Before each test a music folder is filled with two empty
 * mp3 files and one text file, and the static MainActivity.mediaPlayer is cleared. The tests then
 * drive MainActivity, AudioActivity and NotificationService through intents, draining the main
 * looper after each step so posted work has run before the asserts. Robolectric records service
 * starts instead of running them, so deliverStarts replays the recorded NotificationService starts
 * on one ServiceController, and trackName reads the shown track back out of that service's
 * foreground notification.
 */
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
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.fragments.DialogRenameFragment;
import fc.manager.fragments.DirFragment;
import fc.manager.services.NotificationService;
import fc.manager.storage.IFile;
import fc.manager.utils.Constants;

import java.io.File;
import java.io.Serializable;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {
    /**
     * Context for the files, intents, broadcasts and notification views used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;

    /**
     * Inflates the notification's RemoteViews into a throwaway FrameLayout parent and reads its
     * track-name TextView; it needs a notification whose contentView is set.
     */
    private String trackName(Notification n) {
        return ((TextView) n.contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.status_bar_track_name)).getText().toString();
    }

    /**
     * Flags 0 and start id 1; idling afterwards runs whatever the service posted to the main
     * looper, so its effects are visible to the caller's asserts.
     */
    private static void deliver(ServiceController<NotificationService> sc, Intent intent) {
        sc.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the NotificationService starts the app asked for on the one service. */
    private void deliverStarts(ServiceController<NotificationService> sc) {
        Intent i;
        // Each call removes one recorded start, so the loop ends once the queue is drained; starts
        // aimed at any other service are dropped.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (NotificationService.class.getName().equals(i.getComponent().getClassName())) {
                deliver(sc, i);
            }
        }
    }

    @Before
    public void makeTracks() throws Exception {
        // AsyncTask work runs inline on the calling thread, so folder listings and loads finish
        // before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports 60000 ms of length and no preparation delay, which lets the
        // empty files act as playable tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Registers mp3 as audio/mpeg so extension lookups on the shadow MimeTypeMap resolve for
        // the test files.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        // The player is static and outlives a test, so it is cleared to keep one test's player out
        // of the next.
        MainActivity.mediaPlayer = null;
        dir = new File(app.getFilesDir(), "music");
        dir.mkdirs();
        // The text file sits among the tracks so that moving to the next track has a non-audio
        // entry to skip.
        for (String name : new String[] {"a.mp3", "b.mp3", "notes.txt"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
    }

    @Test
    public void tappedTrackPlaysAndTheNotificationControlsIt() throws Exception {
        Intent open = new Intent(app, MainActivity.class).putExtra("file.manager.activities.EXTRA_PATH", dir.getAbsolutePath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the last DirFragment found; if none is attached, page stays null and the search
        // below throws.
        DirFragment page = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DirFragment) {
                page = (DirFragment) f;
            }
        }
        // The listing order is not assumed, so the position of a.mp3 is looked up; a missing a.mp3
        // would run past the list's end.
        int a = 0;
        while (!"a.mp3".equals(page.getFiles().get(a).getName())) {
            a++;
        }
        page.getListView().performItemClick(null, a, 0);

        // The tap opens the player, which plays the track and shows it in the notification.
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), player.getComponent().getClassName());
        // The recorded intent is not launched by itself; building the activity from it starts the
        // player.
        Robolectric.buildActivity(AudioActivity.class, player).setup();
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        // Only created here; its starts arrive later through deliverStarts.
        ServiceController<NotificationService> sc = Robolectric.buildService(NotificationService.class).create();
        deliverStarts(sc);
        assertEquals("a.mp3", trackName(shadowOf(sc.get()).getLastForegroundNotification()));

        // The play action toggles: with the track playing, it pauses.
        deliver(sc, new Intent(app, NotificationService.class).setAction(Constants.ACTION.PLAY_ACTION));
        assertFalse(MainActivity.mediaPlayer.isPlaying());

        // Next plays the folder's next track (notes.txt is no track) and the notification follows.
        deliver(sc, new Intent(app, NotificationService.class).setAction(Constants.ACTION.NEXT_ACTION));
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        // The loaded track's path is kept in pathCannotDelete, so it moving to b.mp3 shows which
        // track is loaded.
        assertEquals(new File(dir, "b.mp3").getAbsolutePath(), MainActivity.pathCannotDelete);
        // Switching tracks asks for further service starts, which are replayed so the notification
        // is rebuilt.
        deliverStarts(sc);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("b.mp3", trackName(n));

        // Opens the player the way a tap on the notification would, from the intent saved in its
        // content PendingIntent.
        AudioActivity shown = Robolectric.buildActivity(AudioActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals("b.mp3", ((TextView) shown.findViewById(R.id.audio_name)).getText().toString());
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        ImageView play = (ImageView) shown.findViewById(R.id.audio_play);
        // The drawable's source resource tells which icon is shown; the pause icon means the
        // screen shows the track as playing.
        assertEquals(R.drawable.button_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bothCheckBoxesShowTheirWholeLabel() {
        Intent open = new Intent(app, AudioActivity.class)
                .putExtra(AudioActivity.EXTRA_FILE, (Serializable) IFile.getFile(new File(dir, "a.mp3").getAbsolutePath()));
        AudioActivity player = Robolectric.buildActivity(AudioActivity.class, open).setup().get();
        // One second of looper time lets posted layout passes run before the sizes are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        for (int id : new int[] {R.id.audio_shuffle, R.id.audio_repeat}) {
            View box = player.findViewById(id);
            int width = box.getWidth();
            // measure(0, 0) asks for UNSPECIFIED in both directions, giving the width the box
            // wants for its whole label; that must fit the laid-out width, and the right edge must
            // stay inside the parent.
            box.measure(0, 0);
            assertTrue(box.getMeasuredWidth() <= width && box.getRight() <= ((View) box.getParent()).getWidth());
        }
    }

    @Test
    public void renamedLoadedTrackStaysLoadedUnderItsNewName() {
        Intent open = new Intent(app, AudioActivity.class)
                .putExtra(AudioActivity.EXTRA_FILE, (Serializable) IFile.getFile(new File(dir, "a.mp3").getAbsolutePath()));
        AudioActivity player = Robolectric.buildActivity(AudioActivity.class, open).setup().get();
        // Renaming is allowed only while paused (AbstractFilesListFragment); the rename dialog then
        // sends the renamed file.
        MainActivity.mediaPlayer.pause();
        File renamed = new File(dir, "c.mp3");
        assertTrue(new File(dir, "a.mp3").renameTo(renamed));
        // The action and the extra key are both RENAME_FILE; the extra carries the file under its
        // new name.
        app.sendBroadcast(new Intent(DialogRenameFragment.RENAME_FILE)
                .putExtra(DialogRenameFragment.RENAME_FILE, (Serializable) IFile.getFile(renamed.getAbsolutePath())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(renamed.getAbsolutePath(), MainActivity.pathCannotDelete);
        assertEquals("c.mp3", ((TextView) player.findViewById(R.id.audio_name)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(MainActivity.mediaPlayer).getState());
        // Two tracks remain after the rename, b.mp3 and the renamed c.mp3; the text file is not
        // counted.
        assertEquals(2, AudioActivity.tracks.size());
    }

    @Test
    public void musicFoldersComeFromTheTrackPathsWhateverTheTitles() throws Exception {
        final File root = android.os.Environment.getExternalStorageDirectory();
        for (String track : new String[] {"Rock/a.mp3", "Jazz/b.mp3"}) {
            new File(root, track).getParentFile().mkdirs();
            assertTrue(new File(root, track).createNewFile());
        }
        // A fake provider under the "media" authority answers any query with the same two rows in
        // the requested columns, path first and title second, so it assumes two columns are asked
        // for.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media",
                new android.content.ContentProvider() {
            @Override
            public android.database.Cursor query(android.net.Uri u, String[] columns, String s, String[] args,
                    String order) {
                // A track with no title, then one whose title is not its file name.
                android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
                c.addRow(new Object[] {root + "/Rock/a.mp3", null});
                c.addRow(new Object[] {root + "/Jazz/b.mp3", "Blue"});
                return c;
            }
            public boolean onCreate() { return true; }
            public String getType(android.net.Uri u) { return null; }
            public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
            public int delete(android.net.Uri u, String s, String[] args) { return 0; }
            public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] args) { return 0; }
        });
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        IFile music = IFile.getFile(root + "/" + fc.manager.storage.AudioFile.AUDIO);
        music.update(a);
        // A TreeSet sorts the names, so the string compared below does not depend on listing
        // order.
        java.util.Set<String> names = new java.util.TreeSet<>();
        for (IFile f : music.getFiles(a)) {
            names.add(f.getName());
        }
        // Jazz and Rock are the parent folders of the two paths, found although one title is null
        // and the other is not a file name.
        assertEquals("[Jazz, Rock]", names.toString());
    }
}
