/*
 * Sets up external storage with Download and a work folder, opens MainActivity, and adds a folder
 * bookmark plus a cloud-account row written straight to the bookmarks provider. It stores that
 * account's free-space text and refreshes the drawer. The row helper finds a drawer item by path
 * and returns -1 when there is none. Tests cover what the drawer lists and subtitles, opening and
 * deleting entries, recovery after a refused refresh, USB and SD-card tree grants, and mount
 * broadcasts. AsyncTasks go through JOINED, so every background step has finished before the next
 * looper drain.
 */
package fc.manager.jobs;

import static fc.manager.jobs.BrowseJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.widget.ListView;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.adapters.Bookmark;
import fc.manager.fragments.*;
import fc.manager.receivers.MountReceiver;
import fc.manager.storage.AudioFile;
import fc.manager.storage.DropboxFile;
import fc.manager.storage.FileTools;

import java.io.File;
import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Jobs 18 and 19 of issue 10: the bookmarks drawer, SD card and USB access, mounts. */
@RunWith(RobolectricTestRunner.class)
public class DrawerStorageJobsTest {
    private File ext;
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /** Background work runs on its own thread (the bookmarks refuse the main one), joined at once. */
    private static final java.util.concurrent.Executor JOINED = r -> {
        Thread t = new Thread(r);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            // Executor.execute cannot throw checked exceptions, so an interrupt while joining is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    };

    @Before
    public void start() {
        ShadowPausedAsyncTask.overrideExecutor(JOINED);
        ext = Environment.getExternalStorageDirectory();
        // Creating Download gives the drawer a standard storage folder to list.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        new File(ext, "work").mkdirs();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        a = controller.get();
        Bookmark.addBookmark(new File(ext, "work").getAbsolutePath(), "work", a);
        ContentValues cloud = new ContentValues();
        // The account's root URI string serves as the bookmark path, and the same string is used
        // to find the row later.
        cloud.put("bookmark_path", DropboxFile.buildUri("db1", DropboxFile.FOLDER_ROOT).toString());
        cloud.put("bookmark_name", "db1");
        a.getContentResolver().insert(Uri.parse("content://fc.manager.providers.BookmarksProvider/bookmarks"), cloud);
        // The preference key ends with the account name; the drawer shows this text as the row's
        // subtitle.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("bookmark:dropbox:spaceLeft:db1", "2 GB free").commit();
        drawerRefresh();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private void drawerRefresh() {
        BookmarksFragment.requestUpdate(a);
        // The clock moves forward 300 ms so a delayed refresh comes due, and idle then runs
        // whatever is queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idle();
    }

    private ListView drawer() {
        return ((BookmarksFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_bookmarks)).getListView();
    }

    private int row(String path) {
        for (int i = 0; i < drawer().getAdapter().getCount(); i++) {
            // Every drawer item is cast to Bookmark, so a row of any other type would throw here.
            if (path.equals(((Bookmark) drawer().getAdapter().getItem(i)).getPath())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void drawerListsStorageFoldersBookmarksAndAccountsOpensAndHides() {
        String download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // The storage root, the installed-apps page, Download and the work bookmark must all be
        // listed.
        for (String path : new String[] {ext.getAbsolutePath(), "apps://installed", download, new File(ext, "work").getAbsolutePath()}) {
            assertTrue(path, row(path) >= 0);
        }
        int cloud = row(DropboxFile.buildUri("db1", DropboxFile.FOLDER_ROOT).toString());
        assertEquals("2 GB free", ((Bookmark) drawer().getAdapter().getItem(cloud)).getSubtitle(a));

        // The tap starts an activity; passing that intent back as a new intent makes the page open
        // Download.
        drawer().performItemClick(null, row(download), row(download));
        controller.newIntent(shadowOf(a).getNextStartedActivity());
        idle();
        assertEquals(download, page(a).getPath());

        // The storage itself cannot go; Download can, and stays hidden.
        drawer().getOnItemLongClickListener().onItemLongClick(drawer(), null, row(ext.getAbsolutePath()), 0);
        assertEquals(a.getString(R.string.message_deleted_fail), ShadowToast.getTextOfLatestToast());
        drawer().getOnItemLongClickListener().onItemLongClick(drawer(), null, row(download), 0);
        okOn(a, "delete_bookmark_dialog");
        drawerRefresh();
        assertEquals(-1, row(download));
        assertTrue(row(ext.getAbsolutePath()) >= 0);
        // So can the music bookmark.
        String music = ext.getAbsolutePath() + "/" + AudioFile.AUDIO;
        drawer().getOnItemLongClickListener().onItemLongClick(drawer(), null, row(music), 0);
        okOn(a, "delete_bookmark_dialog");
        drawerRefresh();
        assertEquals(-1, row(music));
    }

    @Test
    public void aRefreshTheExecutorRefusedDoesNotBlockTheNextOne() {
        // An executor that throws makes this refresh fail as it is submitted. The test then checks
        // that the next refresh is not held back by it.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            throw new java.util.concurrent.RejectedExecutionException();
        });
        drawerRefresh();
        ShadowPausedAsyncTask.overrideExecutor(JOINED);
        File more = new File(ext, "more");
        more.mkdirs();
        Bookmark.addBookmark(more.getAbsolutePath(), "more", a);
        drawerRefresh();
        assertTrue(row(more.getAbsolutePath()) >= 0);
    }

    @Test
    public void usbGrantIsStoredUnlinkForgetsItAndMountsRefreshTheDrawer() {
        a.askPermissionUSB("usb://1234");
        okOn(a, DialogGrantUSBPermission.TAG);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", pick.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234%3A");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), FileTools.getTreeUri("usb://1234", a));

        // Unlinking removes the stored grant, so the lookup returns null.
        DialogUnlinkUSBFragment.show(a.getSupportFragmentManager(), "usb://1234", "Stick");
        okOn(a, DialogUnlinkUSBFragment.TAG);
        assertNull(FileTools.getTreeUri("usb://1234", a));

        // An SD-card pick of a tree that does not cover the folder is refused.
        DialogGrantSDCardPermission.show(a.getSupportFragmentManager());
        okOn(a, DialogGrantSDCardPermission.TAG);
        // The USB tree is returned for the SD-card request, and because it does not cover external
        // storage, no grant is stored for it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(tree));
        assertNull(FileTools.getTreeUri(ext.getAbsolutePath(), a));

        File card = new File(a.getFilesDir(), "card");
        card.mkdirs();
        // Delivered as the system would: Robolectric does not route this file-scheme broadcast to the receiver.
        new MountReceiver().onReceive(a, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        drawerRefresh();
        assertTrue(row(card.getAbsolutePath()) >= 0);
        // An unmount for the same path removes the drawer entry again after a refresh.
        new MountReceiver().onReceive(a, new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
        drawerRefresh();
        assertEquals(-1, row(card.getAbsolutePath()));
    }
}
