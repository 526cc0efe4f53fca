/*
 * Installs five packages through the shadow package manager, each with an APK file of a set size
 * and a first-install time, then opens MainActivity on the installed-apps page and drives it. The
 * labels helper maps every adapter row to an app label, and order drops the nulls to give just the
 * test apps in list order. The select helper long-presses one row and clicks others to build a
 * selection, and mode reads the page's private action mode by reflection. The tests cover the
 * three sort keys, the apps count dialog, per-app actions, select-all, and APK backup through
 * BackupService run by hand.
 */
package fc.manager.jobs;

import static fc.manager.jobs.BrowseJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.*;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.fragments.InstalledAppsFragment;
import fc.manager.objects.EntityObject;
import fc.manager.services.BackupService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Job 20 of issue 10: the installed apps page. */
@RunWith(RobolectricTestRunner.class)
public class AppsJobsTest {
    /**
     * A new activity is built in start before each test and torn down in stop after it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /**
     * The APK holds apkSize zero bytes, so its length is what the size sort and the backup length
     * checks compare; nonLocalizedLabel gives a label without any resources.
     */
    private void install(String pkg, String label, int apkSize, long installed) throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), pkg + ".apk");
        write(apk, new byte[apkSize]);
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
        // Inline AsyncTasks let the page load its app list within the idle call at the end of
        // setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Sizes and times are chosen so each key gives a different order: by name Alpha, Beta,
        // Gamma; by size 100, 200, 300 gives Gamma, Alpha, Beta; by install time 1000, 2000, 3000
        // gives Beta, Gamma, Alpha.
        install("org.example.beta", "Beta", 300, 1000L);
        install("org.example.alpha", "Alpha", 200, 3000L);
        install("org.example.gamma", "Gamma", 100, 2000L);
        // Enough apps for an ad row in the list.
        install("com.example.delta", "Delta", 10, 10L);
        install("com.example.epsilon", "Epsilon", 10, 10L);
        // The path extra opens the installed-apps page instead of the home folder.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("file.manager.activities.EXTRA_PATH", "apps://installed")).setup();
        a = controller.get();
        idle();
    }

    @After
    public void stop() {
        // Running the full teardown releases the activity before the next test builds its own.
        controller.pause().stop().destroy();
    }

    /** Each row's app label, null for ad rows and for the apps the test did not install. */
    private List<String> labels(boolean all) {
        List<String> labels = new ArrayList<String>();
        ListView list = page(a).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Rows that are not EntityObject, such as ad rows, have no app info and so map to
            // null.
            ApplicationInfo app = row instanceof EntityObject ? ((EntityObject) row).getAppInfo() : null;
            // The empty-string concatenation turns the CharSequence label into a String. With all
            // false, rows for packages outside org.example. map to null as well.
            labels.add(app != null && (all || app.packageName.startsWith("org.example.")) ? "" + app.nonLocalizedLabel : null);
        }
        return labels;
    }

    private List<String> order() {
        List<String> labels = labels(false);
        // Removing a singleton null removes every null, leaving only the test apps' labels in
        // their row order.
        labels.removeAll(Collections.singleton(null));
        return labels;
    }

    /**
     * Index which picks a sort key in the sort dialog. The assertions show that picking the key
     * already in use reverses the order.
     */
    private void sortBy(int which) {
        shadowOf(a).clickMenuItem(R.id.main_menu_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    private ActionMode mode() throws Exception {
        // The field is private, so it is read by reflection; it holds null while no selection mode
        // is active.
        Field f = InstalledAppsFragment.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(page(a));
    }

    private ActionMode select(String... names) throws Exception {
        ListView list = page(a).getListView();
        // labels keeps one entry per adapter row, ad rows included, so indexOf gives the row's
        // adapter position. The long press starts the mode, and each later click adds a row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, labels(false).indexOf(names[0]), 0);
        for (int i = 1; i < names.length; i++) {
            list.performItemClick(null, labels(false).indexOf(names[i]), 0);
        }
        idle();
        return mode();
    }

    private String next() {
        // The data string of the next recorded activity start; each call consumes one start.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    @Test
    public void appsAreListedSortedByNameSizeOrInstallTimeAndCounted() {
        // No new folder on the Apps page: neither the menu nor the "+" button offers it.
        assertEquals(View.GONE, a.findViewById(R.id.main_fab).getVisibility());
        // With all true, a null can only come from a row without app info, which is the ad row the
        // fifth install makes room for.
        assertTrue(labels(true).contains(null));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), order());
        // Index 1 sorts by size: ascending first, then reversed by the second pick; index 2 then
        // sorts by install time ascending.
        sortBy(1);
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), order());
        sortBy(1);
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), order());
        sortBy(2);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), order());

        // The count dialog's number is compared with every row that has app info, which includes
        // packages the test did not install.
        shadowOf(a).clickMenuItem(R.id.main_menu_apps);
        idle();
        List<String> apps = labels(true);
        apps.removeAll(Collections.singleton(null));
        DialogFragment count = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("apps_info_dialog");
        assertEquals("" + apps.size(),
                ((TextView) count.getDialog().findViewById(R.id.apps_info_number_textview)).getText().toString());
    }

    @Test
    public void appActionsInfoLaunchStoreShareUninstall() throws Exception {
        int beta = labels(false).indexOf("Beta");
        // A plain tap opens the system app-details screen for that package rather than selecting
        // the row.
        page(a).getListView().performItemClick(null, beta, 0);
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", info.getAction());
        assertEquals("package:org.example.beta", info.getDataString());

        // Beta has no launcher activity: the code says it cannot be launched.
        select("Beta").getMenu().performIdentifierAction(R.id.menu_launch, 0);
        assertEquals(a.getString(R.string.message_cannot_launch_app), ShadowToast.getTextOfLatestToast());
        // Registering a MAIN/LAUNCHER activity for Alpha gives it a launch target, so the launch
        // action starts that component, unlike with Beta above.
        ComponentName main = new ComponentName("org.example.alpha", "org.example.alpha.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(main, launcher);
        select("Alpha").getMenu().performIdentifierAction(R.id.menu_launch, 0);
        assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
        select("Beta").getMenu().performIdentifierAction(R.id.menu_open_market, 0);
        // startsWith leaves room for anything the app adds after the package id.
        assertTrue(next().startsWith("market://details?id=org.example.beta"));

        ActionMode two = select("Alpha", "Gamma");
        // The mode's title is the selection count; with two apps selected, launch is hidden.
        assertEquals("2", two.getTitle().toString().trim());
        assertFalse(two.getMenu().findItem(R.id.menu_launch).isVisible());
        two.getMenu().performIdentifierAction(R.id.menu_share, 0);
        // Sharing goes through a chooser whose EXTRA_INTENT carries the text, which gives each
        // label, its market link, and a blank line before the next app.
        String text = ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Alpha\nhttps://market.android.com/details?id=org.example.alpha\n\nGamma"));
        // Uninstall asks for the first app now and for the next one when the page comes back.
        two.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertEquals("package:org.example.alpha", next());
        // Pausing and resuming is what makes the page come back and ask for the next queued
        // uninstall.
        controller.pause().resume();
        idle();
        assertEquals("package:org.example.gamma", next());
    }

    @Test
    public void selectAllChecksOnlyTheAppsAndASecondTapClearsThem() throws Exception {
        ActionMode mode = select("Alpha");
        // Select all counts only rows with app info, so the title equals the number of apps and
        // leaves out the ad row.
        mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        List<String> apps = labels(true);
        apps.removeAll(Collections.singleton(null));
        assertEquals("" + apps.size(), mode.getTitle().toString().trim());
        // A second select-all clears the selection and ends the mode, so the private field reads
        // null.
        mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertNull(mode());
    }

    @Test
    public void selectedApksAreBackedUp() throws Exception {
        select("Alpha", "Beta").getMenu().performIdentifierAction(R.id.menu_backup, 0);
        // Confirming the backup dialog starts BackupService; started then finds that intent among
        // the other service starts.
        okOn(a, "backup_apps_dialog");
        Intent started = started(BackupService.class);
        // An app labelled from its resources has no non-localized label.
        for (ApplicationInfo app : (ArrayList<ApplicationInfo>) started.getSerializableExtra(BackupService.EXTRA_APPS)) {
            // Clears Beta's label in the intent's app list before the service runs.
            if (app.packageName.endsWith("beta")) app.nonLocalizedLabel = null;
        }
        Robolectric.buildIntentService(BackupService.class, started).create().handleIntent().destroy();
        idle();

        // Backups land under the external storage's backups/apps folder, each named with the
        // label, or the package name when there is no label, followed by the version name.
        File apps = new File(Environment.getExternalStorageDirectory(), "backups/apps");
        assertEquals(200, new File(apps, "Alpha 1.0.apk").length());
        // Sizes 200 and 300 match the install sizes, so each file is a full copy. Beta's file is
        // named after its package because its label was cleared.
        assertEquals(300, new File(apps, "org.example.beta 1.0.apk").length());
    }
}
