/*
 * Robolectric tests for the image viewer. Setup writes a 100×100 PNG into the files directory,
 * asks ScreenshotsActivity.showImage to open it from a plain activity, and builds the viewer from
 * the intent that call recorded. The tests check that a single tap toggles the action bar and a
 * double tap zooms, that the image comes back from saved state once the static file reference is
 * cleared, and that the cut info dialog appears on the first cut only.
 */
package fc.manager.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import fc.manager.R;
import fc.manager.storage.IFile;
import fc.manager.view.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotsViewerTest {

    private ScreenshotsActivity viewer;

    @Before
    public void openImage() throws Exception {
        // AsyncTask work runs inline, so the image load finishes during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity launcher = Robolectric.setupActivity(Activity.class);
        File img = new File(launcher.getFilesDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(img);
        Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Robolectric records the started activity instead of launching it, so the next line
        // builds the viewer from that recorded intent.
        ScreenshotsActivity.showImage(IFile.getFile(img.getAbsolutePath()), launcher);
        viewer = Robolectric.buildActivity(ScreenshotsActivity.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses at the view's centre at time at and lifts 50 ms later, with no meta state.
     */
    private void tap(TouchImageView iv, long at) {
        float x = iv.getWidth() / 2f, y = iv.getHeight() / 2f;
        iv.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        iv.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapTogglesBarAndDoubleTapZoomsSoThePagerNoLongerSwipes() {
        TouchImageView iv = (TouchImageView) viewer.findViewById(R.id.screenshot1);
        assertTrue(viewer.getSupportActionBar().isShowing());
        tap(iv, SystemClock.uptimeMillis());
        // A single tap is confirmed only after the double-tap timeout has passed, so the looper is
        // advanced 50 ms beyond it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        assertFalse(viewer.getSupportActionBar().isShowing());

        // If no drawable with a width was decoded, a 100×100 bitmap is set so the zoom has an
        // image to scale.
        if (iv.getDrawable() == null || iv.getDrawable().getIntrinsicWidth() <= 0)
            iv.setImageDrawable(new BitmapDrawable(viewer.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // Unzoomed, the image cannot scroll right.
        assertFalse(iv.canScrollHorizontally(1));
        long t = SystemClock.uptimeMillis();
        tap(iv, t);
        // The second tap comes 150 ms after the first, inside the double-tap timeout, so the pair
        // counts as a double tap.
        tap(iv, t + 150);
        // Zoomed in, the image can scroll both ways.
        assertTrue(iv.canScrollHorizontally(1) && iv.canScrollHorizontally(-1));
    }

    @Test
    public void afterAProcessRestartTheSavedImageIsShownAgain() throws Exception {
        android.os.Bundle saved = new android.os.Bundle();
        viewer.onSaveInstanceState(saved);
        // iFile is static, since it is set with a null target; clearing it leaves the saved Bundle
        // as the only source of the image, as after a process restart.
        java.lang.reflect.Field held = ScreenshotsActivity.class.getDeclaredField("iFile");
        held.setAccessible(true);
        held.set(null, null);
        // The intent carries no extras, and setup(saved) hands the bundle to onCreate, so the
        // image can come only from saved state.
        ScreenshotsActivity again = Robolectric.buildActivity(ScreenshotsActivity.class,
                new android.content.Intent(viewer, ScreenshotsActivity.class)).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isFinishing());
        // The title is a CharSequence, so contentEquals compares its characters.
        assertTrue("photo.png".contentEquals(again.getSupportActionBar().getTitle()));
    }

    @Test
    public void cutInfoDialogShowsOnlyAfterTheFirstCut() {
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cut));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment info = viewer.getSupportFragmentManager().findFragmentByTag("cut_info_dialog");
        // The dialog is dismissed and the looper idled so its fragment is removed before the
        // second cut.
        assertNotNull(info);
        ((android.support.v4.app.DialogFragment) info).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cut));
        shadowOf(Looper.getMainLooper()).idle();
        // On the second cut, no dialog with that tag is found.
        assertNull(viewer.getSupportFragmentManager().findFragmentByTag("cut_info_dialog"));
    }
}
