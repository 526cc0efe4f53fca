package fc.manager.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.fragments.InstalledAppsFragment;
import fc.manager.objects.EntityObject;
import fc.manager.services.BackupService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job 20 of issue 10: the installed apps page. */
@RunWith(RobolectricTestRunner.class)
public class AppsJobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    private void install(String pkg, String label, int apkSize, long installed) throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[apkSize]);
        }
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = "1.0";
        p.firstInstallTime = installed;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    @Before
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("org.example.beta", "Beta", 300, 1000L);
        install("org.example.alpha", "Alpha", 200, 3000L);
        install("org.example.gamma", "Gamma", 100, 2000L);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("file.manager.activities.EXTRA_PATH", "apps://installed")).setup();
        a = controller.get();
        idle();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InstalledAppsFragment page() {
        ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
        return (InstalledAppsFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** Labels of the test's apps, in list order. */
    private List<String> labels() {
        List<String> labels = new ArrayList<String>();
        ListView list = page().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof EntityObject && ((EntityObject) row).getAppInfo() != null
                    && ((EntityObject) row).getAppInfo().packageName.startsWith("org.example.")) {
                labels.add(((EntityObject) row).getAppInfo().nonLocalizedLabel.toString());
            }
        }
        return labels;
    }

    private int row(String label) {
        ListView list = page().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof EntityObject && ((EntityObject) row).getAppInfo() != null
                    && label.equals(((EntityObject) row).getAppInfo().nonLocalizedLabel.toString())) {
                return i;
            }
        }
        return -1;
    }

    private void sortBy(int which) {
        shadowOf(a).clickMenuItem(R.id.main_menu_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    private ActionMode mode() throws Exception {
        Field f = InstalledAppsFragment.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(page());
    }

    private void select(String... names) {
        ListView list = page().getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(names[0]), 0);
        for (int i = 1; i < names.length; i++) {
            list.performItemClick(null, row(names[i]), 0);
        }
        idle();
    }

    @Test
    public void appsAreListedAndSortedByNameSizeOrInstallTime() {
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels());
        sortBy(1);
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), labels());
        sortBy(1);
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), labels());
        sortBy(2);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), labels());

        shadowOf(a).clickMenuItem(R.id.main_menu_apps);
        idle();
        DialogFragment count = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("apps_info_dialog");
        int apps = 0;
        for (int i = 0; i < page().getListView().getAdapter().getCount(); i++) {
            Object row = page().getListView().getAdapter().getItem(i);
            apps += row instanceof EntityObject && ((EntityObject) row).getAppInfo() != null ? 1 : 0;
        }
        assertEquals(String.valueOf(apps),
                ((TextView) count.getDialog().findViewById(R.id.apps_info_number_textview)).getText().toString());
    }

    @Test
    public void appActionsInfoLaunchStoreShareUninstall() throws Exception {
        ListView list = page().getListView();
        list.performItemClick(null, row("Beta"), 0);
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", info.getAction());
        assertEquals("package:org.example.beta", info.getDataString());

        select("Beta");
        // Beta has no launcher activity: the code says it cannot be launched.
        mode().getMenu().performIdentifierAction(R.id.menu_launch, 0);
        assertEquals(a.getString(R.string.message_cannot_launch_app), ShadowToast.getTextOfLatestToast());
        ComponentName main = new ComponentName("org.example.alpha", "org.example.alpha.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(main, launcher);
        select("Alpha");
        mode().getMenu().performIdentifierAction(R.id.menu_launch, 0);
        assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
        select("Beta");
        mode().getMenu().performIdentifierAction(R.id.menu_open_market, 0);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("market://details?id=org.example.beta"));

        select("Alpha", "Gamma");
        assertEquals("2", mode().getTitle().toString().trim());
        assertTrue(!mode().getMenu().findItem(R.id.menu_launch).isVisible());
        mode().getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Alpha\nhttps://market.android.com/details?id=org.example.alpha")
                && text.contains("org.example.gamma"));
        // Uninstall asks for the first app now and for the next one when the page comes back.
        mode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertEquals("package:org.example.alpha", shadowOf(a).getNextStartedActivity().getDataString());
        controller.pause().resume();
        idle();
        assertEquals("package:org.example.gamma", shadowOf(a).getNextStartedActivity().getDataString());
        assertNull(mode());
    }

    @Test
    public void selectedApksAreBackedUp() throws Exception {
        select("Alpha", "Beta");
        mode().getMenu().performIdentifierAction(R.id.menu_backup, 0);
        idle();
        DialogFragment ask = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("backup_apps_dialog");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!BackupService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildIntentService(BackupService.class, started).create().handleIntent().destroy();
        idle();

        File apps = new File(Environment.getExternalStorageDirectory(), "backups/apps");
        assertEquals(200, new File(apps, "Alpha 1.0.apk").length());
        assertEquals(300, new File(apps, "Beta 1.0.apk").length());
    }
}
