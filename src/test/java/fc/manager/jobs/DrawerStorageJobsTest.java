package fc.manager.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.adapters.Bookmark;
import fc.manager.fragments.BookmarksFragment;
import fc.manager.fragments.DirFragment;
import fc.manager.fragments.DialogGrantSDCardPermission;
import fc.manager.fragments.DialogUnlinkUSBFragment;
import fc.manager.storage.DropboxFile;
import fc.manager.storage.FileTools;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18 and 19 of issue 10: the bookmarks drawer, SD card and USB access, mounts. */
@RunWith(RobolectricTestRunner.class)
public class DrawerStorageJobsTest {
    private Activity app;
    private File ext;
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void start() {
        // Background work runs on its own thread (the bookmarks refuse the main one), joined at once.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread t = new Thread(r);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ext = Environment.getExternalStorageDirectory();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        new File(ext, "work").mkdirs();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        a = controller.get();
        Bookmark.addBookmark(new File(ext, "work").getAbsolutePath(), "work", a);
        ContentValues cloud = new ContentValues();
        cloud.put("bookmark_path", DropboxFile.buildUri("db1", DropboxFile.FOLDER_ROOT).toString());
        cloud.put("bookmark_name", "db1");
        a.getContentResolver().insert(Uri.parse("content://fc.manager.providers.BookmarksProvider/bookmarks"), cloud);
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("bookmark:dropbox:spaceLeft:db1", "2 GB free").commit();
        drawerRefresh();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private void drawerRefresh() {
        BookmarksFragment.requestUpdate(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView drawer() {
        return ((BookmarksFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_bookmarks)).getListView();
    }

    private int row(String path) {
        for (int i = 0; i < drawer().getAdapter().getCount(); i++) {
            if (path.equals(((Bookmark) drawer().getAdapter().getItem(i)).getPath())) {
                return i;
            }
        }
        return -1;
    }

    private void okOn(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerListsStorageFoldersBookmarksAndAccountsOpensAndHides() {
        String download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < drawer().getAdapter().getCount(); i++) {
            paths.add(((Bookmark) drawer().getAdapter().getItem(i)).getPath());
        }
        assertTrue(paths.toString(), paths.contains(ext.getAbsolutePath()) && paths.contains("apps://installed")
                && paths.contains(download) && paths.contains(new File(ext, "work").getAbsolutePath()));
        int cloud = row(DropboxFile.buildUri("db1", DropboxFile.FOLDER_ROOT).toString());
        assertEquals("2 GB free", ((Bookmark) drawer().getAdapter().getItem(cloud)).getSubtitle(a));

        drawer().performItemClick(null, row(download), row(download));
        controller.newIntent(shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
        assertEquals(download, ((DirFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getPath());

        // The storage itself cannot go; Download can, and stays hidden.
        drawer().getOnItemLongClickListener().onItemLongClick(drawer(), null, row(ext.getAbsolutePath()), 0);
        assertEquals(a.getString(R.string.message_deleted_fail), ShadowToast.getTextOfLatestToast());
        drawer().getOnItemLongClickListener().onItemLongClick(drawer(), null, row(download), 0);
        okOn("delete_bookmark_dialog");
        drawerRefresh();
        assertEquals(-1, row(download));
        assertTrue(row(ext.getAbsolutePath()) >= 0);
    }

    @Test
    public void usbGrantIsStoredUnlinkForgetsItAndMountsRefreshTheDrawer() {
        a.askPermissionUSB("usb://1234");
        okOn("grant_USB_permission_dialog");
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", pick.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234%3A");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), FileTools.getTreeUri("usb://1234", a));

        DialogUnlinkUSBFragment.show(a.getSupportFragmentManager(), "usb://1234", "Stick");
        okOn(DialogUnlinkUSBFragment.TAG);
        assertNull(FileTools.getTreeUri("usb://1234", a));

        // An SD-card pick of a tree that does not cover the folder is refused.
        DialogGrantSDCardPermission.show(a.getSupportFragmentManager());
        okOn(DialogGrantSDCardPermission.TAG);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(tree));
        assertNull(FileTools.getTreeUri(ext.getAbsolutePath(), a));

        File card = new File(a.getFilesDir(), "card");
        card.mkdirs();
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        drawerRefresh();
        System.out.println("DEBUG " + fc.manager.utils.StorageManager.getInstance().getSecondaryStoragePaths(a) + " " + card);
        assertTrue(row(card.getAbsolutePath()) >= 0);
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
        drawerRefresh();
        assertFalse(row(card.getAbsolutePath()) >= 0);
    }
}
