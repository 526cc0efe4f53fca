/*
 * Lists the device's installed applications with ad rows mixed in, and lets the user select apps
 * and act on them through a contextual action mode. LoadAppsTask fetches and sorts the apps off
 * the UI thread, then rebuilds the static sInstalledApps list that ListViewAdapter draws, putting
 * a placeholder row at every fifth position; five seconds later addNativeAd replaces those rows
 * with ad views. Selection lives in the ListView's checked positions, which ModeAppSelected reads
 * through getSelectedApps to share, uninstall, launch, back up or inspect apps. A package
 * broadcast receiver reloads the list on installs and removals, and multi-app uninstalls are
 * queued in mAppsToUninstall and sent one per onResume.
 */
package fc.manager.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.objects.EntityObject;
import fc.manager.storage.IFile;
import fc.manager.utils.AppsComparatorFactory;
import fc.manager.utils.Prefs;
import fc.manager.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Long clicks enter or toggle selection through selectItem; the NativeAdsManager.Listener
 * callbacks at the end of the class have empty bodies.
 */
public class InstalledAppsFragment extends DirFragment implements AdapterView.OnItemLongClickListener, NativeAdsManager.Listener {

    /**
     * Static, so every instance of this fragment and its adapter see the same rows. An app row has
     * its ApplicationInfo set; an ad row has a View set and a null ApplicationInfo, which is how
     * the other methods tell the two apart.
     */
    private static final List<EntityObject> sInstalledApps = new ArrayList<EntityObject>();
    private ListViewAdapter appsAdapter;
    private boolean selectionMode = false;
    private BroadcastReceiver appChangeReceiver;
    /**
     * Checked positions read back from the saved state; restoreSelected reapplies them after the
     * next load, and cleanSelections empties them so a later load does not reselect.
     */
    private ArrayList<Integer> selectedIndexes;
    /**
     * Package names still waiting to be uninstalled after the first one; onResume takes one from
     * the front each time, and the queue is saved in the instance state.
     */
    private ArrayList<String> mAppsToUninstall = new ArrayList<String>();
    /**
     * Non-null only while the contextual mode is shown; onDestroyActionMode sets it back to null,
     * so the null checks below mean "no mode active".
     */
    ActionMode mActionMode;
    private int countAds = 0;
    /**
     * Picks which of the 18 ad unit ids the next ad view gets; addNativeAd steps it 1, 2, ... 18
     * and then back to 1, carrying on across calls.
     */
    private int countAdmob = 0;

    public InstalledAppsFragment() {
        // With a retained instance the fields, including the uninstall queue and the ad counter,
        // live through configuration changes instead of being rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    public static InstalledAppsFragment newInstance() {
        return new InstalledAppsFragment();
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_installed_apps;
    }

    @Override
    protected int getLayoutFooter() {
        return R.layout.footer_help_apps;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = setupView(inflater, container);
        // The adapter keeps a reference to the same static list, so rows that LoadAppsTask adds or
        // removes show up once notifyDataSetChanged is called.
        appsAdapter = new ListViewAdapter(getActivity(), this, sInstalledApps);
        listView.setAdapter(appsAdapter);
        // Registration runs on every onCreateView; the receiver is unregistered only in onDetach.
        registerToAppChanges();
        return mRootView;
    }

    private void showNativeAd() {
        // The Handler is created on the calling thread, the UI thread when reached from
        // onPostExecute, so addNativeAd runs there 5000 ms after the list has been rebuilt.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                appsAdapter.addNativeAd();
            }
        }, 5000);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the first load once the activity exists, because the load task and the adapter
        // both need getActivity().
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // Only the saved state's positions are restored here; they are applied later by
            // restoreSelected, once the reloaded rows exist.
            selectedIndexes = savedInstanceState.getIntegerArrayList(SELECTED_INDEXES);
            mAppsToUninstall = savedInstanceState.getStringArrayList("AppsToUninstall");
        }
        // Rebuilds the options menu so it matches this fragment.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    protected void restoreSelected() {
        // Runs after each load; with saved positions it re-enters selection mode, checks each
        // saved position and updates the title and menu for that count. Any exception leaves the
        // selection as far as it got.
        if (listView != null && selectedIndexes != null) {
            if (selectedIndexes.size() > 0) {
                try {
                    selectionMode = true;
                    mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ModeAppSelected());
                    for (Integer i : selectedIndexes) {
                        listView.setItemChecked(i, true);
                    }
                    mActionMode.setTitle("  " + selectedIndexes.size() + "  ");
                    updateActionMode(selectedIndexes.size());
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        if (listView != null) {
            // The checked positions include ad rows only if they were checked; Tools converts the
            // sparse array into an index list that restoreSelected can read back.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            if (checked != null)
                outState.putIntegerArrayList(SELECTED_INDEXES, Tools.sparseBooleanArrayToIntArrayList(checked));
        }

        // Saving the queue lets pending uninstalls carry on in onResume after the state is
        // restored.
        outState.putStringArrayList("AppsToUninstall", mAppsToUninstall);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected AsyncTask executeTask() throws Exception {
        // Returns the started task so the caller can hold or cancel it; the task reports back on
        // the UI thread through showLoading, showEmpty and showResults.
        LoadAppsTask lat = new LoadAppsTask();
        lat.execute();
        return lat;
    }

    @Override
    public String getPath() {
        return Tools.APPS_PATH;
    }

    /**
     * Counts the apps in the shared list, leaving out the ad rows.
     */
    public int getAppsCount() {
        int count = 0;
        for (EntityObject entityObject : sInstalledApps) {
            // Ad rows have no ApplicationInfo; for example 10 apps with placeholders at positions
            // 4 and 9 give 12 rows and a count of 10.
            if (entityObject.getAppInfo() != null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String getName() {
        return getString(R.string.bookmark_apps);
    }

    /**
     * Caches one app row's child views; temp is the view whose measured width is later used to
     * size ad views.
     */
    private static class AppViewHolder {
        private final ImageView iconView, selectedView;
        private final TextView size, title;
        private final View itemClick;
        private RelativeLayout temp;
        public AppViewHolder(View itemView) {
            iconView = itemView.findViewById(R.id.fileImage);
            selectedView = itemView.findViewById(R.id.folderImage);
            title = itemView.findViewById(R.id.fileName);
            size = itemView.findViewById(R.id.fileInfo);
            itemClick = itemView.findViewById(R.id.itemClick);
            temp = itemView.findViewById(R.id.temp);
        }
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        try {
            // Positions past the adapter's rows, such as a footer, are unchecked so they never
            // count as selected.
            if (position >= appsAdapter.getCount()) {
                listView.setItemChecked(position, false);
            } else {
                EntityObject entityObject = (EntityObject) appsAdapter.getItem(position);
                // Ad rows have no ApplicationInfo, so clicks on them are ignored.
                if (entityObject.getAppInfo() != null) {
                    ApplicationInfo currentApp = entityObject.getAppInfo();
                    // In selection mode the ListView has already toggled the check state, so only
                    // the count, title and menu need updating.
                    if (selectionMode) {
                        updateItemInSelection();
                    } else {
                        // Outside selection mode the click would leave the row checked; it is
                        // unchecked before the app's info screen opens.
                        listView.setItemChecked(position, false);
                        if (mActionMode != null) {
                            mActionMode.finish();
                        }
                        openAppInfo(currentApp);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open "App info" of an Application
     *
     * @param currentApp the application to show
     */
    private void openAppInfo(ApplicationInfo currentApp) {
        try {
            final String SCHEME = "package";
            final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
            final String APP_PKG_NAME_22 = "pkg";
            final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
            final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
            final String APP_DETAILS_ACTION = "android.settings.APPLICATION_DETAILS_SETTINGS";
            final int apiLevel = Build.VERSION.SDK_INT;
            // From API 9 the public details action with a package URI is used; below that the
            // settings activity is addressed by class name.
            if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
                Intent intent = new Intent();
                intent.setAction(APP_DETAILS_ACTION);
                Uri uri = Uri.fromParts(SCHEME, currentApp.packageName, null);
                intent.setData(uri);
                getActivity().startActivity(intent);
            } else {
                // Older releases open the settings activity directly; the extra's name depends on the API level
                final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
                intent.putExtra(appPkgName, currentApp.packageName);
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    private void updateItemInSelection() {
        // Counts true values only, because the sparse array can keep positions that were unchecked
        // with a false value.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        int countApps = 0;
        for (int i = 0; i < checked.size(); i++) {
            boolean isChecked = checked.valueAt(i);
            if (isChecked) {
                countApps++;
            }
        }
        updateActionMode(countApps);
        // Redraws the rows so getView can paint the selected background and check icon.
        notifyDataSetChanged();
    }

    @Override
    public boolean isSelected(int position) {
        boolean selected = false;
        // Outside selection mode no row reports as selected, even if the ListView still has
        // checks.
        if (selectionMode) {
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            selected = checked.get(position, false);
        }
        return selected;
    }

    @Override
    public void selectAll() {
        if (listView != null && sInstalledApps != null) {
            // Starts the contextual mode only when none is shown, so repeated select-all taps
            // reuse the current one.
            if (mActionMode == null) {
                mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ModeAppSelected());
                selectionMode = true;
            }
            // Only app rows are checked and counted; the shared list holds the ad rows too.
            int countApps = getAppsCount();
            for (int i = 0; i < sInstalledApps.size(); i++) {
                if (sInstalledApps.get(i).getAppInfo() != null)
                    listView.setItemChecked(i, true);
            }
            updateActionMode(countApps);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (appsAdapter != null)
            appsAdapter.notifyDataSetChanged();
    }

    private void updateActionMode(int countApps) {
        // The count drives the menu: one app shows launch, market and info, several apps hide
        // them, and zero ends the mode.
        switch (countApps) {
            case 0: // no selected
                if (mActionMode != null) {
                    resetActionMode();
                }
                break;

            case 1: // 1 selected
                if (mActionMode != null) {
                    mActionMode.setTitle("  1  ");
                    mActionMode.getMenu().findItem(R.id.menu_open_market).setVisible(true);
                    mActionMode.getMenu().findItem(R.id.menu_launch).setVisible(true);
                    mActionMode.getMenu().findItem(R.id.menu_info).setVisible(true);
                    mActionMode.invalidate();
                }
                break;

            default: // more than 1
                if (mActionMode != null) {
                    mActionMode.setTitle("  " + countApps + "  ");
                    mActionMode.getMenu().findItem(R.id.menu_open_market).setVisible(false);
                    mActionMode.getMenu().findItem(R.id.menu_launch).setVisible(false);
                    mActionMode.getMenu().findItem(R.id.menu_info).setVisible(false);
                    mActionMode.invalidate();
                }
                break;
        }
    }

    @Override
    public int getSelectedSize() {
        // getSelectedApps throws when the list view is missing; that case is reported as zero
        // selected.
        int i = 0;
        try {
            i = getSelectedApps().size();
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }

    public ArrayList<ApplicationInfo> getSelectedApps() throws Exception {
        ArrayList<ApplicationInfo> selected = new ArrayList<ApplicationInfo>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Walks the stored positions, keeps those still checked, maps each through the ListView to
        // its row and skips rows without an ApplicationInfo, so checked ad rows never reach the
        // caller.
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                EntityObject entityObject = (EntityObject) listView.getItemAtPosition(checked.keyAt(i));
                ApplicationInfo f = entityObject.getAppInfo();
                if (f != null)
                    selected.add(f);
            }
        }
        return selected;
    }

    private void cleanSelections(boolean selectionMode) {
        // Nothing is changed while the fragment is being removed.
        if (isRemoving())
            return;
        this.selectionMode = selectionMode;
        if (listView != null) {
            // Every row is unchecked, ad rows included, so no stale check survives the mode.
            for (int i = 0; i < listView.getCount(); i++) {
                listView.setItemChecked(i, false);
            }
        }
        // Emptying the saved positions stops restoreSelected from checking them again after the
        // next reload.
        if (selectedIndexes != null && selectedIndexes.size() > 0) {
            selectedIndexes.clear();
        }
    }

    @Override
    public void resetActionMode() {
        if (mActionMode != null) {
            // The selections are cleared before finish, and onDestroyActionMode clears them again
            // and nulls mActionMode.
            cleanSelections(false);
            mActionMode.finish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return selectItem(position);
    }

    private boolean selectItem(int position) {
        // Positions outside the adapter, such as a footer, are ignored, but the event still counts
        // as handled.
        if (position < appsAdapter.getCount()) {
            if (selectionMode) {
                if (isSelected(position)) {
                    listView.setItemChecked(position, false);
                } else {
                    listView.setItemChecked(position, true);
                }
                updateItemInSelection();
            } else // START SELECTION MODE
            {
                // Entering selection mode first clears any leftover checks, so the pressed row
                // becomes the only one selected and the title starts at 1.
                cleanSelections(true);
                mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ModeAppSelected());
                listView.setItemChecked(position, true);
                mActionMode.setTitle("  1  ");
            }
        }
        return true;
    }

    // Reload the list whenever a package is added, removed or replaced
    private void registerToAppChanges() {
        // The receiver object is built once and reused; a package add, remove or replace clears
        // the selection, closes the mode and reloads the list.
        if (appChangeReceiver == null) {
            appChangeReceiver = new BroadcastReceiver() {
                public void onReceive(final Context context, final Intent intent) {
                    cleanSelections(false);

                    if (mActionMode != null) {
                        mActionMode.finish();
                    }

                    refresh();
                }
            };
        }

        IntentFilter filterRefresh = new IntentFilter();
        filterRefresh.addAction(Intent.ACTION_PACKAGE_ADDED);
        filterRefresh.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filterRefresh.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package URI, so the filter needs this data scheme to match
        // them.
        filterRefresh.addDataScheme("package");
        getActivity().registerReceiver(appChangeReceiver, filterRefresh);
    }

    @Override
    public void onDetach() {
        if (appChangeReceiver != null) {
            try {
                // Unregistering can throw when the receiver is not registered; that exception is
                // ignored.
                getActivity().unregisterReceiver(appChangeReceiver);
            } catch (Exception e) {
            }
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume, for example after the uninstall screen closes, sends the next queued
        // package; three selected apps are handled by the delete action and then two resumes.
        if (mAppsToUninstall != null && mAppsToUninstall.size() > 0) {
            Tools.uninstall(mAppsToUninstall.get(0), getActivity());
            mAppsToUninstall.remove(0);
        }
    }

    /**
     * Non-static inner task, so it reaches the fragment's activity and adapter; doInBackground
     * runs off the UI thread, the other two methods on it.
     */
    public class LoadAppsTask extends AsyncTask<Void, Void, List<ApplicationInfo>> {
        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected List<ApplicationInfo> doInBackground(Void... unused) {
            // Uses the list Tools.getInstalledApps returns for this activity with the flag true.
            List<ApplicationInfo> nonSystemApps = Tools.getInstalledApps(getActivity(), true);

            try {
                // A failed sort leaves the list unsorted instead of dropping the result.
                Collections.sort(nonSystemApps, AppsComparatorFactory.getAppsComparator(getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return nonSystemApps;
        }

        @Override
        protected void onPostExecute(List<ApplicationInfo> appsFromDevice) {
            try {
                // The shared list is cleared before the null check, so a null result shows the
                // empty state. The ad views of the dropped rows are destroyed first.
                for (EntityObject entityObject : sInstalledApps) {
                    // Ad views from the previous load are destroyed before their rows are dropped.
                    if (entityObject.getNativeExpressAdView() != null)
                        entityObject.getNativeExpressAdView().destroy();
                }
                sInstalledApps.clear();
                if (appsFromDevice != null) {
                    for (ApplicationInfo info : appsFromDevice) {
                        EntityObject entityObject = new EntityObject();
                        entityObject.setAppInfo(info);
                        sInstalledApps.add(entityObject);
                    }
                    // Ad placeholder rows
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    int count = sInstalledApps.size();

                    // One placeholder per four apps, at positions 4, 9, 14 and so on, which counts
                    // the placeholders already inserted. With 10 apps: adCount 2, insert at 4
                    // (size 11), then at 9 (size 12). With 4 apps: index 4 is not below size 4, so
                    // nothing is added and no ad row ends the list.
                    int adCount = count / 4;
                    int index = 0;
                    for (int i = 1; i <= adCount; i++) {
                        if (index == 0) {
                            index += 4;
                        } else {
                            index += 5;
                        }
                        EntityObject entityObject = new EntityObject();
                        View view = inflater.inflate(R.layout.items_nativeads, null);
                        entityObject.setView(view);
                        // Placeholders go only between existing rows, never past the end.
                        if (index < sInstalledApps.size()) {
                            sInstalledApps.add(index, entityObject);
                        }
                    }
                }
                // The adapter is told first, so the empty or results state matches the rebuilt
                // rows.
                appsAdapter.notifyDataSetChanged();
                if (sInstalledApps.size() == 0) {
                    showEmpty();
                } else {
                    showResults();
                }
                // The tabs are refreshed after the list is rebuilt.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).refreshSlidingTabs();
                }

                // Selection is reapplied only after the rows it refers to exist, and the ads are
                // scheduled last so they fill the placeholders just inserted.
                restoreSelected();
                showNativeAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAdsLoaded() {

    }

    @Override
    public void onAdError(AdError adError) {

    }

    // ListViewAdapter
    private class ListViewAdapter extends BaseAdapter {
        /**
         * The same list object as sInstalledApps, so the adapter and the load task see one set of
         * rows.
         */
        private List<EntityObject> list;
        private LayoutInflater inflater;
        private Context mContext;
        private InstalledAppsFragment iaf;
        private boolean showFullName = false;

        private boolean mIsLightTheme = true;
        private boolean mShowThumbnails = true;
        private String res_lang = "default";
        private int AD_INDEX = 0;
        /**
         * Pixel width of an app row's temp view, written 100 ms after getView creates the row;
         * addNativeAd turns it into the ad width, and it stays 0 until the first write.
         */
        private int width = 0;

        public ListViewAdapter(Context context, InstalledAppsFragment fragment, List<EntityObject> items) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            list = items;
            iaf = fragment;
            mContext = context;

            // Theme and thumbnail preferences are read once, when the adapter is created.
            mIsLightTheme = Prefs.isLightTheme(mContext);
            mShowThumbnails = Prefs.showThumbnails(mContext);

            list = items;
            mContext = context;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            EntityObject entityObject = list.get(position);
            // Ad rows keep their own view and return it as is; app rows get a new view each call,
            // so the recycled view passed in is not used.
            if (entityObject.getView() != null) {
                view = entityObject.getView();
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_list_application, null, false);
                final AppViewHolder holder = new AppViewHolder(view);
                view.setTag(holder);
                ApplicationInfo info = list.get(position).getAppInfo();

                // Measuring is deferred because a newly inflated row has no width until it has
                // been laid out.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        width = holder.temp.getWidth();
                    }
                }, 100);
                try {
                    String appTitle = info.nonLocalizedLabel.toString();
                    holder.selectedView.setVisibility(View.GONE);
                    holder.iconView.setVisibility(View.VISIBLE);
                    int placeholder = (mIsLightTheme) ? R.drawable.ic_apps : R.drawable.ic_apps;
                    holder.iconView.setImageResource(placeholder);
                    // The placeholder icon stays when thumbnails are off; otherwise Glide loads
                    // the app's icon at THUMB_SIZE at low priority with no animation.
                    if (mShowThumbnails) {
                        Glide.with(InstalledAppsFragment.this).load(info)
                                .placeholder(placeholder)
                                .override(IFile.THUMB_SIZE, IFile.THUMB_SIZE)
                                .centerCrop()
                                .dontAnimate()
                                .priority(Priority.LOW)
                                .into(holder.iconView);
                    }
                    // A tap on this area toggles selection like a long press, instead of opening
                    // the app's info.
                    holder.itemClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectItem(position);
                        }
                    });

                    if (showFullName) {
                        holder.title.setSingleLine(false);
                    } else {
                        if (Prefs.LANG_ARABIC.equalsIgnoreCase(res_lang) || Prefs.LANG_HEBREW.equalsIgnoreCase(res_lang)) {
                            holder.title.setSingleLine(false);
                            holder.title.setLines(1);
                        } else {
                            holder.title.setSingleLine(true);
                            holder.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                        }
                    }

                    holder.title.setText(appTitle);
                    try {
                        // The size shown is the length of the app's source file; if reading it
                        // throws, an "unknown" text is shown.
                        File f = new File(info.sourceDir);
                        String s = Tools.humanReadableByteCount(f.length(), false);
                        holder.size.setText(s);
                    } catch (Exception e) {
                        holder.size.setText(R.string.unknown);
                    }
                    // A selected row swaps its icon for the check image and takes a
                    // theme-dependent background; other rows are reset to transparent, since their
                    // state can change between redraws.
                    if (iaf.isSelected(position)) // THE CURRENT ITEM IS "SELECTED"
                    {
                        holder.iconView.setVisibility(View.GONE);
                        holder.selectedView.setVisibility(View.VISIBLE);
                        holder.selectedView.setImageResource(R.drawable.ic_file_selected);
                        if (mIsLightTheme) {
                            view.setBackgroundColor(mContext.getResources().getColor(R.color.gray_light_transparent));
                        } else {
                            view.setBackgroundColor(mContext.getResources().getColor(R.color.gray_darker));
                        }
                    } else {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                } catch (IllegalStateException e) {

                }
            }
            return view;
        }

        /**
         * Walks 1-based positions and acts on multiples of five, index i - 1 being 4, 9, 14; on
         * the list as onPostExecute leaves it these are exactly the placeholder rows. Each becomes
         * a new row holding a freshly inflated ad layout with its own ad view.
         */
        public synchronized void addNativeAd() {
            for (int i = 1; i <= list.size(); i++) {
                if (i % 5 == 0
                        ) {
                    // The counter wraps after 18: a call starting at 17 gives the next two ads ids
                    // 18 and 1.
                    if (countAdmob < 18) {
                        countAdmob++;
                    } else {
                        countAdmob = 1;
                    }
                    View view = inflater.inflate(R.layout.items_nativeads, null);

                    RelativeLayout layout = view.findViewById(R.id.between);

                    //admob

                    final NativeExpressAdView nativeExpressAdView = new NativeExpressAdView(FileExplorerApp.context);
                    // The ad width in dp comes from the measured row width, and the height is
                    // fixed at 100.
                    int w = pxToDp(width);
                    int h = 100;
                    AdSize adSize = new AdSize(w, h);
                    nativeExpressAdView.setAdSize(adSize);
                    if (countAdmob == 1) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit1));
                    } else if (countAdmob == 2) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit2));
                    } else if (countAdmob == 3) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit3));
                    } else if (countAdmob == 4) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit4));
                    } else if (countAdmob == 5) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit5));
                    } else if (countAdmob == 6) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit6));
                    } else if (countAdmob == 7) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit7));
                    } else if (countAdmob == 8) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit8));
                    } else if (countAdmob == 9) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit9));
                    } else if (countAdmob == 10) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit10));
                    } else if (countAdmob == 11) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit11));
                    } else if (countAdmob == 12) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit12));
                    } else if (countAdmob == 13) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit13));
                    } else if (countAdmob == 14) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit14));
                    } else if (countAdmob == 15) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit15));
                    } else if (countAdmob == 16) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit16));
                    } else if (countAdmob == 17) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit17));
                    } else if (countAdmob == 18) {
                        nativeExpressAdView.setAdUnitId(FileExplorerApp.context.getResources().getString(R.string.id_unit18));
                    }
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    nativeExpressAdView.setLayoutParams(lp);
                    // The ad view and its top and bottom views stay hidden until an ad loads, so a
                    // failed load leaves an empty row instead of a blank box.
                    nativeExpressAdView.setVisibility(View.GONE);
                    layout.addView(nativeExpressAdView);
                    final View imgTop = view.findViewById(R.id.top);
                    final View imgBottom = view.findViewById(R.id.bottom);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    nativeExpressAdView.loadAd(adRequest);
                    // The listener is set after loadAd has been called; only onAdLoaded adds
                    // behaviour.
                    nativeExpressAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }

                        @Override
                        public void onAdLoaded() {
                            // The visibility check makes sure the reveal happens only the first
                            // time an ad loads into this view.
                            if (nativeExpressAdView.getVisibility() == View.GONE) {
                                nativeExpressAdView.setVisibility(View.VISIBLE);
                                imgTop.setVisibility(View.VISIBLE);
                                imgBottom.setVisibility(View.VISIBLE);
                            }
                            super.onAdLoaded();
                        }
                    });
                    EntityObject entityObject = new EntityObject();
                    entityObject.setView(view);
                    entityObject.setNativeExpressAdView(nativeExpressAdView);
                    // Replaces the row in place, so the row count and app positions stay the same.
                    // Only the row at index i - 1 changes; the ad view it held is destroyed.
                    if (list.get(i - 1).getNativeExpressAdView() != null)
                        list.get(i - 1).getNativeExpressAdView().destroy();
                    list.set(i - 1, entityObject);
                }
            }
            // Redraws once after all replacements, not once per ad.
            notifyDataSetChanged();
        }
    };

    /**
     * Divides by the display density and adds 0.5 before truncating, so the result is rounded:
     * 1080 px at density 3.0 gives 360, and 1000 px at 2.75 gives 364 (363.6 + 0.5).
     */
    public int pxToDp(int px) {
        return (int) (px / FileExplorerApp.context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Fills a native ad layout from a NativeAd: text fields, call-to-action button and icon, then
     * registers the view so the ad library handles interaction with it.
     */
    private void inflateAd(NativeAd nativeAd, View adView) {
        // Busca los componentes UI
        ImageView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Establece los datos del anuncio
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());

        // Descarga e ilustra el icono
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        int coverWidth = adCoverImage.getWidth();
        int coverHeight = adCoverImage.getHeight();
        // Width available for the cover image
        DisplayMetrics metrics = FileExplorerApp.context.getResources().getDisplayMetrics();
        int scaledWidth;
        // A view that has not been laid out reports width 0, so the screen width is used instead.
        if (adView.getWidth() > 0) {
            scaledWidth = adView.getWidth();
        } else {
            scaledWidth = metrics.widthPixels;
        }

        // Registra la vista al objeto nativeAd para activar interacciones
        nativeAd.registerViewForInteraction(adView);
    }

/**
 * Callbacks of the contextual selection mode; as an inner class it reads and resets the fragment's
 * selection fields, and it restyles the activity for the mode's lifetime.
 */
class ModeAppSelected implements ActionMode.Callback {
    // Called when the action mode is created; startActionMode() was called
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate a menu resource providing context menu items
        getActivity().getMenuInflater().inflate(R.menu.selected_app, menu);
        Activity mainActivity = getActivity();
        // The status bar color can only be set from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources()
                    .getColor(R.color.gray_dark));
        }
        ActionBar ab = ((AppCompatActivity) mainActivity).getSupportActionBar();
        if (ab != null)
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mainActivity, R.color.toolbar_selected_gray)));
        // Pull-to-refresh is turned off while selecting so a reload cannot run during the mode;
        // onDestroyActionMode turns it back on.
        if (swipeLayout != null) swipeLayout.setEnabled(false);
        if (mainActivity instanceof MainActivity) {
            ((MainActivity) mainActivity).setBackgroundTabLayout(R.color.toolbar_selected_gray);
        }
        return true;
    }

    // Called each time the action mode is shown. Always called after onCreateActionMode, but
    // may be called multiple times if the mode is invalidated.
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed here; item visibility is
        // set by updateActionMode instead.
        return false; // Return false if nothing is done
    }

    // Called when the user selects a contextual menu item
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        try {
            ArrayList<ApplicationInfo> selected = getSelectedApps();
            // Any action clears the uninstall queue, so a new action drops packages left from an
            // earlier delete.
            mAppsToUninstall.clear();
            if (selected != null && selected.size() > 0) {
                final String STORE = "https://market.android.com/details?id=";
                switch (item.getItemId()) {
                    case R.id.menu_share:
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_title));

                            String message = "";
                            // One block per app: its label, then a store link built from its
                            // package name; a last block links to this app's own package.
                            for (ApplicationInfo app : selected)
                                message += app.nonLocalizedLabel.toString() + "\n" + STORE + app.packageName + "\n\n";
                            message += getString(R.string.launcher_name) + "\n" + STORE + "fc.manager" + "\n\n";

                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                            getActivity().startActivity(Intent.createChooser(intent, getString(R.string.dialog_share_with)));
                        } catch (Exception e) {
                        }
                        return true;

                    case R.id.menu_select_all:
                        // Acts as a toggle: when every app is already selected, the tap clears the
                        // selection instead.
                        if (selected.size() == getAppsCount())
                            resetActionMode();
                        else
                            selectAll();
                        return true;

                    case R.id.menu_delete:
                        // The first app is uninstalled now, the rest one by one in onResume()
                        String firstPackageName = null;
                        // The first package is uninstalled at once and the rest are queued for
                        // onResume, so only one uninstall prompt is shown at a time.
                        for (int i = 0; i < selected.size(); i++) {
                            if (i == 0) {
                                firstPackageName = selected.get(i).packageName;
                            } else
                                mAppsToUninstall.add(selected.get(i).packageName);
                        }
                        Tools.uninstall(firstPackageName, getActivity());
                        // Finishing the mode clears the selection, but the queue filled above is
                        // kept for onResume.
                        mode.finish();
                        return true;

                    case R.id.menu_launch:
                        ApplicationInfo currentApp = selected.get(0);
                        Tools.launch(currentApp.packageName, getActivity());
                        mode.finish();
                        return true;

                    case R.id.menu_open_market:
                        currentApp = selected.get(0);
                        Tools.openMarket(currentApp.packageName, getActivity());
                        mode.finish();
                        return true;

                    case R.id.menu_backup:
                        // The backup dialog gets the selected apps, and the mode stays open behind
                        // it.
                        DialogBackupFragment dd = DialogBackupFragment.newInstance(InstalledAppsFragment.this, selected);
                        dd.show(getActivity().getSupportFragmentManager(), DialogBackupFragment.TAG);
                        return true;
                    case R.id.menu_info:
                        try {
                            // Info needs exactly one app; with several selected the menu item is
                            // hidden, and the first app would be used.
                            currentApp = selected.get(0);
                            openAppInfo(currentApp);
                        } catch (Exception e) {
                        }

                        return true;

                    default:
                        return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Called when the user exits the action mode
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears checks, drops the mode reference and reverses what onCreateActionMode changed:
        // swipe refresh, tab, toolbar and status bar colors.
        cleanSelections(false);
        mActionMode = null;
        if (swipeLayout != null) swipeLayout.setEnabled(true);
        Activity mainActivity = getActivity();
        if (mainActivity instanceof MainActivity) {
            ((MainActivity) mainActivity).setBackgroundTabLayout(R.color.orange);
        }
        ActionBar ab = ((AppCompatActivity) mainActivity).getSupportActionBar();
        if (ab != null)
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mainActivity, R.color.orange)));

        // The action mode bar is hidden explicitly when the activity has one, so it does not stay
        // on screen after the mode ends.
        if (mainActivity.findViewById(R.id.action_mode_bar) != null) {
            mainActivity.findViewById(R.id.action_mode_bar).setVisibility(View.INVISIBLE);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainActivity.getWindow().setStatusBarColor(getActivity().getResources().getColor(R.color.statusbar_color));
        }
    }
}
}
