package fc.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import fc.manager.fragments.DirFragment;
import fc.manager.storage.IFile;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the folder named by -Dfolder: mvn -q test -Dtest=StartApp -Dfolder=/some/path
 * Prints the tabs and the current page's names, and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As on a device: the user allowed storage access and chose the home folder.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.settings_home_folder_key),
                new File(System.getProperty("folder", ".")).getCanonicalPath()).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        DirFragment page = (DirFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // The folder is listed by a background task; its result comes back on the main looper.
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (page.getView().findViewById(R.id.layoutLoading).isShown());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }
        for (IFile f : page.getFiles()) {
            System.out.println((f.isDirectory() ? "  [dir] " : "  ") + f.getName());
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + new File("target/screen.png").getAbsolutePath());
    }
}
