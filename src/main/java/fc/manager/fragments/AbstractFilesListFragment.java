/*
 * Shows a folder's items as a list and handles selecting them and acting on the selection.
 * Subclasses supply the layouts, the current path, what a folder click does and the loading task.
 * refresh starts that task only while the volatile loading flag is clear: showLoading sets the
 * flag, and showError, showEmpty or showResults clear it again. A long press, or a tap on a row's
 * itemClick view, opens an ActionMode. updateActionMode sets that mode's title and menu from the
 * count of checked rows and folders, and ModeFileSelected carries out copy, cut, delete, share and
 * the other actions. Copy and cut selections are kept on the FileExplorerApp application object,
 * and FileAdapter reads them to mark rows, while checked paths survive recreation through the
 * saved-state bundle and restoreSelected.
 */
package fc.manager.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.google.android.gms.common.GoogleApiAvailability;

import de.greenrobot.event.EventBus;

import fc.manager.FileExplorerApp;
import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.activities.AbstractFragmentActivity;
import fc.manager.activities.ScreenshotsActivity;
import fc.manager.activities.SearchActivity;
import fc.manager.adapters.Bookmark;
import fc.manager.services.SetWallpaperService;
import fc.manager.storage.AmazonFile;
import fc.manager.storage.AudioFile;
import fc.manager.storage.BoxFile;
import fc.manager.storage.ContentFile;
import fc.manager.storage.DriveFile;
import fc.manager.storage.DropboxFile;
import fc.manager.storage.FileTools;
import fc.manager.storage.IFile;
import fc.manager.storage.OneDriveFile;
import fc.manager.utils.Constants;
import fc.manager.utils.Prefs;
import fc.manager.utils.StorageManager;
import fc.manager.utils.Tools;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Registers itself in setupView both as the list's long-click listener and as the swipe
 * container's refresh listener, so both gestures end up in methods of this class.
 */
public abstract class AbstractFilesListFragment extends ListFragment implements AdapterView.OnItemLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Public label for the fragment; nothing in this class reads or writes it.
     */
    public String tag;
    /**
     * The error, loading and empty layouts and the swipe container are switched between by
     * showLoading, showError, showEmpty and showResults; all are looked up in setupView.
     */
    protected View errorLayout;
    protected TextView errorTextView;
    protected LinearLayout loadingLayout;
    protected LinearLayout emptyLayout;
    /**
     * Non-null while the selection ActionMode is open; onDestroyActionMode and onDestroyView set
     * it back to null, and several methods test it to decide whether a selection is active.
     */
    protected ActionMode mActionMode;
    protected FileAdapter mFileAdapter;
    /**
     * Extra row added after the file rows, so it sits at position files.size(); position handling
     * compares against files.size() to leave it out.
     */
    protected View footer;
    /**
     * Rows shown by FileAdapter in list order, so any list position below files.size() indexes
     * straight into it; cleanFiles removes entries that no longer exist.
     */
    protected ArrayList<IFile> files;
    ListView listView;
    SwipeRefreshLayout swipeLayout;
    /**
     * Rebuilt on each getSelected call with the absolute paths of the selected items.
     */
    private List<String> listPath;
    /**
     * Raised when a selection starts and lowered by cleanSelections(false); while false,
     * isSelected reports no row as selected and a list tap opens the item instead of toggling it.
     */
    private boolean selectionMode = false;
    /**
     * This flag and mShowThumbnails are written by FileAdapter's constructor and by its
     * notifyDataSetChanged from the stored preferences.
     */
    private boolean mIsLightTheme = true;
    private boolean mShowThumbnails = true;

    /**
     * Starts with an empty list, so getCount and the files.size() position checks work before the
     * first load. Instance retention is switched off, so the fragment is rebuilt along with its
     * Activity.
     */
    public AbstractFilesListFragment() {
        super();
        files = new ArrayList<IFile>();
        setRetainInstance(false);
    }

    /**
     * Does nothing while a load is running. Otherwise it closes any open selection, because the
     * checked positions refer to rows of the listing about to be replaced, then applies the hint
     * preference to the footer and starts the subclass task.
     */
    public void refresh() {
        Tools.log("Refreshing: " + this.getPath());
        if (!loading) {
            try {
                resetActionMode();
                if (listView != null && footer != null) {
                    // The footer hint follows the preference on each refresh, so changing the
                    // setting takes effect without rebuilding the view.
                    if (Prefs.showTapAndHoldHint(getActivity()))
                        footer.findViewById(R.id.footerHelpTextView).setVisibility(View.VISIBLE);
                    else
                        footer.findViewById(R.id.footerHelpTextView).setVisibility(View.GONE);
                }
                executeTask();
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set by showLoading and cleared by the three result methods. It is volatile, so a write made
     * on another thread is seen by the next refresh check.
     */
    volatile boolean loading = false;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // setupView must run first, because it assigns listView, which receives the adapter on the
        // next lines.
        View mRootView = setupView(inflater, container);

        mFileAdapter = new FileAdapter(getActivity());

        listView.setAdapter(mFileAdapter);

        // Only the saved paths are read here. The rows are checked later by restoreSelected, which
        // matches these paths against files once the new listing is in.
        if (savedInstanceState != null) {
            selectedPaths = savedInstanceState.getStringArrayList(SELECTED_INDEXES);
        }

        return mRootView;
    }

    /**
     * Inflates the subclass layout and puts the list in multiple-choice mode, so the ListView
     * itself holds the checked state that getSelected, isSelected and updateItemInSelection read
     * back.
     */
    protected View setupView(LayoutInflater inflater, final ViewGroup container) {
        View mRootView = inflater.inflate(getLayout(), container, false);
        listView = mRootView.findViewById(android.R.id.list);
        listView.setOnItemLongClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Row children do not take focus, so taps reach the list's own item click handling.
        listView.setItemsCanFocus(false);

        footer = inflater.inflate(getLayoutFooter(), null);
        // addFooterView without a data object gives the footer a null item, which getSelected
        // skips.
        listView.addFooterView(footer);
        if (!Prefs.showTapAndHoldHint(getActivity()))
            footer.findViewById(R.id.footerHelpTextView).setVisibility(View.GONE);

        loadingLayout = mRootView.findViewById(R.id.layoutLoading);
        errorLayout = mRootView.findViewById(R.id.layoutError);
        errorTextView = mRootView.findViewById(R.id.errorTextView);
        emptyLayout = mRootView.findViewById(R.id.layoutEmpty);

        // The swipe container is optional here, but showLoading and the other show methods use it
        // without a null check.
        swipeLayout = mRootView.findViewById(R.id.swipe_container);
        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setColorSchemeColors(getResources().getColor(R.color.blue_selected));
        }
        return mRootView;
    }

    /**
     * Layout for the whole fragment. It must contain android.R.id.list, because setupView uses
     * that list without a null check.
     */
    protected abstract int getLayout();

    /**
     * Layout for the footer row. It must contain footerHelpTextView, which setupView and refresh
     * show or hide.
     */
    protected abstract int getLayoutFooter();

    /**
     * Bundle key under which the selected paths are saved and read back in onCreateView.
     */
    public static final String SELECTED_INDEXES = "fc.manager.activities.SELECTED_INDEXES";
    /**
     * Paths read from the saved state. cleanSelections empties this list, so a selection that has
     * been closed is not restored again.
     */
    private ArrayList<String> selectedPaths;

    /**
     * Checks again the rows whose saved paths appear in the current files. The ActionMode is
     * opened first, so its menu exists when updateActionMode adjusts it. Any exception stops the
     * loop and leaves the rows checked so far.
     */
    protected void restoreSelected() {
        if (listView != null && files != null && selectedPaths != null && selectedPaths.size() > 0) {
            try {
                this.selectionMode = true;
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new
                        ModeFileSelected());

                int selectedIndex;
                int countFolders = 0;
                for (String p : selectedPaths) {
                    // The path list is built again for each saved path, and its index is used
                    // directly as a list position, relying on that list following the order of
                    // files.
                    selectedIndex = Tools.getPaths(files).indexOf(p);
                    if (selectedIndex > -1) {
                        listView.setItemChecked(selectedIndex, true);
                        if (selectedIndex <= files.size() && files.get(selectedIndex) != null
                                && files.get(selectedIndex).isDirectory()) {
                            countFolders++;
                        }

                    }
                }
                // The mode is updated with the number of saved paths and the number of folders
                // found among them. For example, two saved paths, one of them a folder, give the
                // title 2 with share hidden.
                updateActionMode(selectedPaths.size(), countFolders);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes a fixed key and value pair in addition to the selection; nothing in this class
        // reads it back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");

        // The selection is saved as paths rather than positions, so restoreSelected can find the
        // rows after the listing reloads. InstalledAppsFragment saves no selection.
        if (listView != null)
            if (!(this instanceof InstalledAppsFragment))
                outState.putStringArrayList(SELECTED_INDEXES, Tools.getPaths(getSelected()));

        super.onSaveInstanceState(outState);
    }


    /**
     * Outside selection mode this returns false even for rows the ListView still holds as checked.
     * FileAdapter relies on it to draw the selected state.
     */
    public boolean isSelected(int position) {
        if (selectionMode) {
            // Positions the array has never seen default to false.
            return this.listView.getCheckedItemPositions().get(position, false);
        } else {
            return false;
        }

    }

    /**
     * Builds the full selection on each call, so it costs one pass over the checked positions.
     */
    public int getSelectedSize() {
        return getSelected().size();
    }

    /**
     * Collects the items at all checked positions, in ascending position order because
     * SparseBooleanArray keeps its keys sorted. Null items, such as the footer row, are left out.
     */
    public ArrayList<IFile> getSelected() {
        ArrayList<IFile> selected = new ArrayList<IFile>();
        listPath = new ArrayList<String>();
        if (listView != null) {
            // The array keeps keys for rows that were checked and then unchecked, holding false
            // for them, so each value is tested before the item is used.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            IFile f;
            for (int i = 0; i < checked.size(); i++) {
                try {
                    if (checked.valueAt(i)) {
                        f = (IFile) this.listView.getItemAtPosition(checked.keyAt(i));
                        if (f != null) {
                            selected.add(f);
                            listPath.add(f.getAbsolutePath());
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }
        return selected;
    }

    /**
     * Passes the message to whichever of the two host activities is present. In any other host, or
     * if an exception is thrown, the message is dropped.
     */
    private void showSnackbar(String message, String dest_folder, String filePath) {
        try {
            Activity a = getActivity();
            if (a instanceof MainActivity) {
                ((MainActivity) a).showSnackbar(message, dest_folder, filePath);
            } else if (a instanceof SearchActivity) {
                ((SearchActivity) a).showSnackbar(message, dest_folder, filePath);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the ActionMode if none is open, then checks every file row but not the footer,
     * counting folders for the menu. For example, four rows with one folder give the title 4 with
     * share hidden.
     */
    public void selectAll() {
        if (listView != null && files != null && files.size() > 0) {
            if (mActionMode == null) {
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new
                        ModeFileSelected());
                selectionMode = true;
            }
            int countTotal = files.size();
            int countFolders = 0;
            IFile f;
            for (int i = 0; i < countTotal; i++) {
                f = files.get(i);
                if (f != null && f.isDirectory()) {
                    countFolders++;
                }
                listView.setItemChecked(i, true);
            }
            updateActionMode(countTotal, countFolders);

        }
    }

    /**
     * Sets the open mode's title and menu from the size of the selection. A size of 0 closes the
     * mode, 1 shows the actions for a single item, and anything larger shows only the actions that
     * apply to a group. When no mode is open, every case does nothing.
     */
    protected void updateActionMode(int countTotal, int countFolders) {
        switch (countTotal) {
            case 0:
                if (mActionMode != null)
                    this.resetActionMode();
                break;
            case 1:
                if (mActionMode != null) {
                    // The count is placed between two copies of the same spacing string to form
                    // the title.
                    mActionMode.setTitle(getString(R.string.spaces_action_mode) + "1" + getString
                            (R
                                    .string.spaces_action_mode));
                    mActionMode.getMenu().findItem(R.id.menu_rename).setVisible(true);

                    // With no folder in a single selection the item is a file: it can be shared,
                    // it can be shared as a link where its storage allows, and it can be set as
                    // wallpaper if it is an image. Bookmark and shortcut are hidden.
                    if (countFolders <= 0) {
                        mActionMode.getMenu().findItem(R.id.menu_share).setVisible
                                (true);
                        mActionMode.getMenu().findItem(R.id.menu_add_bookmark).setVisible
                                (false);
                        mActionMode.getMenu().findItem(R.id.menu_add_shortcut).setVisible
                                (false);

                        // getSelected rebuilds the selection on each of these calls; entry 0 is
                        // the lowest checked position.
                        if (getSelected().get(0).canShareLink()) {
                            mActionMode.getMenu().findItem(R.id.menu_share_link).setVisible(true);
                        } else {
                            mActionMode.getMenu().findItem(R.id.menu_share_link).setVisible(false);
                        }
                        if (Tools.isImage(getSelected().get(0))) {
                            mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible(true);
                        } else {
                            mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible(false);
                        }
                    } else {
                        // A single folder can be bookmarked or turned into a shortcut, but it
                        // cannot be shared, linked or set as wallpaper.
                        mActionMode.getMenu().findItem(R.id.menu_share).setVisible
                                (false);
                        mActionMode.getMenu().findItem(R.id.menu_share_link).setVisible
                                (false);
                        mActionMode.getMenu().findItem(R.id.menu_add_bookmark).setVisible
                                (true);
                        mActionMode.getMenu().findItem(R.id.menu_add_shortcut).setVisible
                                (true);
                        mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible
                                (false);
                    }
                    // Items on read-only storage lose delete, cut and rename. This method only
                    // hides these entries and never shows them again.
                    if (getSelected().get(0).isReadOnlyStorage()) {
                        mActionMode.getMenu().findItem(R.id.menu_delete).setVisible
                                (false);
                        mActionMode.getMenu().findItem(R.id.menu_cut).setVisible
                                (false);
                        mActionMode.getMenu().findItem(R.id.menu_rename).setVisible
                                (false);
                    }
                    mActionMode.invalidate();

                }
                break;
            // Two or more items: bookmark, shortcut, wallpaper, rename and share link are hidden,
            // and share stays only if no folder is in the set. For example, three files and no
            // folders give the title 3 with share visible.
            default:
                if (mActionMode != null) {
                    mActionMode.getMenu().findItem(R.id.menu_add_bookmark)
                            .setVisible(false);
                    mActionMode.getMenu().findItem(R.id.menu_add_shortcut)
                            .setVisible(false);
                    mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible
                            (false);
                    mActionMode.setTitle(getString(R.string.spaces_action_mode) + countTotal + getString
                            (R
                                    .string
                                    .spaces_action_mode));
                    mActionMode.getMenu().findItem(R.id.menu_rename).setVisible(false);

                    if (countFolders > 0) {
                        mActionMode.getMenu().findItem(R.id.menu_share)
                                .setVisible(false);
                    } else {
                        mActionMode.getMenu().findItem(R.id.menu_share)
                                .setVisible(true);
                    }

                    mActionMode.getMenu().findItem(R.id.menu_share_link)
                            .setVisible(false);

                    // Read-only status is taken from the first selected item alone and applied to
                    // the whole selection.
                    if (getSelected().get(0).isReadOnlyStorage()) {
                        mActionMode.getMenu().findItem(R.id.menu_delete).setVisible
                                (false);
                        mActionMode.getMenu().findItem(R.id.menu_cut).setVisible
                                (false);
                    }

                    // invalidate makes the mode call onPrepareActionMode again, which re-applies
                    // the compress rule.
                    mActionMode.invalidate();
                }
                break;
        }
    }

    /**
     * Sets the selection flag to the given value and unchecks every row the list reports, the
     * footer included, because getCount counts it. It also empties the saved paths, so they are
     * not restored later.
     */
    private void cleanSelections(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (listView != null) {
            for (int i = 0; i < listView.getCount(); i++) {
                listView.setItemChecked(i, false);
            }
        }
        if (selectedPaths != null && selectedPaths.size() > 0)
            selectedPaths.clear();

    }

    /**
     * Clears the current selection and finishes the {@link ActionMode}
     */
    public void resetActionMode() {
        // finish calls onDestroyActionMode, which clears the selection again and sets mActionMode
        // to null.
        if (mActionMode != null) {
            cleanSelections(false);
            mActionMode.finish();
        }
    }

    /**
     * selectItem always returns true, so the long press is consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return selectItem(position);
    }

    /**
     * Toggles a row in an open selection, or starts a new selection with that row. Positions at or
     * past files.size(), such as the footer, are ignored. Used both for long presses and for taps
     * on a row's itemClick view.
     */
    private boolean selectItem(int position) {
        if (position < files.size()) {
            if (selectionMode) {
                if (this.isSelected(position)) {
                    listView.setItemChecked(position, false);
                } else {
                    listView.setItemChecked(position, true);
                }
                // The counts are rebuilt from the ListView's checked state, so removing the last
                // checked row brings the count to 0 and closes the mode.
                updateItemInSelection();
            } else {
                // cleanSelections(true) raises selectionMode before the mode starts and the first
                // row is checked. Later taps then take the toggle branch above instead of starting
                // another mode.
                cleanSelections(true);
                // startSupportActionMode runs onCreateActionMode, which inflates the menu that the
                // next lines change.
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new
                        ModeFileSelected());
                listView.setItemChecked(position, true);
                mActionMode.setTitle(getString(R.string.spaces_action_mode) + "1" + getString(R
                        .string
                        .spaces_action_mode));

                // The menu for the first item is set up directly from that item rather than
                // through updateActionMode.
                IFile f = files.get(position);
                // A file gets share and, where allowed, share link and wallpaper, but not bookmark
                // or shortcut; the folder branch does the reverse.
                if (f.isFile()) {
                    mActionMode.getMenu().findItem(R.id.menu_add_bookmark)
                            .setVisible(false);
                    mActionMode.getMenu().findItem(R.id.menu_add_shortcut)
                            .setVisible(false);
                    mActionMode.getMenu().findItem(R.id.menu_share)
                            .setVisible(true);
                    if (f.canShareLink()) {
                        mActionMode.getMenu().findItem(R.id.menu_share_link)
                                .setVisible(true);
                    } else {
                        mActionMode.getMenu().findItem(R.id.menu_share_link)
                                .setVisible(false);
                    }
                    if (Tools.isImage(f)) {
                        mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible(true);
                    } else {
                        mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible(false);
                    }
                } else {
                    mActionMode.getMenu().findItem(R.id.menu_add_bookmark)
                            .setVisible(true);
                    mActionMode.getMenu().findItem(R.id.menu_add_shortcut)
                            .setVisible(true);
                    mActionMode.getMenu().findItem(R.id.menu_share)
                            .setVisible(false);
                    mActionMode.getMenu().findItem(R.id.menu_share_link)
                            .setVisible(false);
                    mActionMode.getMenu().findItem(R.id.menu_set_wallpaper).setVisible(false);
                }

                // Read-only storage also hides the actions that change the item: delete, cut and
                // rename.
                if (f.isReadOnlyStorage()) {
                    mActionMode.getMenu().findItem(R.id.menu_delete).setVisible
                            (false);
                    mActionMode.getMenu().findItem(R.id.menu_cut).setVisible
                            (false);
                    mActionMode.getMenu().findItem(R.id.menu_rename).setVisible(false);

                }

            }
        }
        return true;
    }

    /**
     * In multiple-choice mode the ListView toggles the row's checked state before calling this
     * method. During a selection only a recount is needed; otherwise the row is unchecked again
     * and the item is opened.
     */
    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        try {
            // A click on the footer row is undone so it never stays checked.
            if (position >= files.size()) {
                listView.setItemChecked(position, false);
            } else {

                IFile currentFile = files.get(position);

                if (selectionMode) {
                    updateItemInSelection();
                } else {
                    listView.setItemChecked(position, false);
                    // In this branch selectionMode is false, so a mode left open is closed before
                    // the item is opened.
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }

                    // Folders are handled by the subclass; each kind of file is routed below.
                    if (currentFile.isDirectory()) {
                        onFolderClick(currentFile);
                    } else {
                        // Only MainActivity reports whether it was opened to pick a file; in other
                        // hosts this is false.
                        boolean isGetFile = false;
                        if (getActivity() instanceof MainActivity) {
                            isGetFile = ((MainActivity) getActivity()).isGetFile();
                        }

                        String mime = currentFile.getMime();
                        try {
                            // Click tracking with the MIME type; any failure is printed and the
                            // file still opens.
                            if (getActivity() instanceof AbstractFragmentActivity) {
                                ((AbstractFragmentActivity) getActivity())
                                        .trackEvent("FileClicked", "" + mime);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Images open in the internal viewer only if the preference is on, the
                        // host is not picking a file and the type is not SVG; any other image
                        // falls through to the general open below.
                        if (!isGetFile && Prefs.useInternalGallery(getActivity()) &&
                                mime != null && mime.contains("image") && !mime.contains
                                ("image/svg+xml")) {
                            ScreenshotsActivity.showImage(currentFile, getActivity());
                        } else if (mime != null && mime.contains("audio")) {
                            if (getActivity() instanceof MainActivity) {
                                MainActivity activity = (MainActivity) getActivity();
                                if (currentFile instanceof DropboxFile || currentFile instanceof DriveFile
                                        || currentFile instanceof AmazonFile || currentFile instanceof BoxFile
                                        || currentFile instanceof OneDriveFile) {
                                    if (currentFile.isCached(getActivity())) {
                                        IFile i = currentFile.getCache(getActivity());
                                        activity.showPlayMusic(i);
                                    } else {
                                        FileTools.downloadFileAndOpen(getActivity(), currentFile, currentFile
                                                .getParent(getActivity()));
                                    }
                                } else {
                                    activity.showPlayMusic(currentFile);
                                }
                            }
                        } else {
                            // Other files open from the cache if a copy exists. Otherwise Google
                            // Docs items open a browser view built from the item's id, and
                            // anything else is downloaded and then opened.
                            if (currentFile.isCached(getActivity())) {
                                String currentFolder = currentFile.getParent(getActivity());
                                FileTools.openFile(currentFile.getCache(getActivity()), getActivity(), currentFolder);
                            } else {
                                if (FileTools.isGoogleDocs(currentFile.getMime())) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://docs.google.com" + "/document/d/" + currentFile.getId()));
                                    // The view intent starts a new task, clears activities above
                                    // its target and is left out of the recents list.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    getActivity().startActivity(intent);
                                } else {
                                    FileTools.downloadFileAndOpen(getActivity(), currentFile,
                                            currentFile.getParent(getActivity()));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recounts the checked file rows as files and folders, redraws the rows so the selected icons
     * update, and passes the totals to updateActionMode. For example, checked positions 0, 2 and
     * the footer, with row 2 a folder, give a count of 2 with 1 folder.
     */
    private void updateItemInSelection() {
        int pos;
        boolean isChecked;
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        int countFolders = 0;
        int countFiles = 0;
        int count;
        for (int i = 0; i < checked.size(); i++) {
            isChecked = checked.valueAt(i);
            if (isChecked) {
                pos = checked.keyAt(i);
                // Keys at or past files.size() belong to the footer and are not counted.
                if (pos < files.size()) {
                    if (files.get(pos).isDirectory()) {
                        countFolders++;
                    } else {
                        countFiles++;
                    }
                }
            }
        }
        mFileAdapter.notifyDataSetChanged();
        count = countFiles + countFolders;

        updateActionMode(count, countFolders);
    }

    public ArrayList<IFile> getFiles() {
        return files;
    }

    /**
     * Called from onListItemClick for a directory row when no selection is active.
     */
    public abstract void onFolderClick(IFile folder);

    /**
     * Path of the folder shown. It is used for logging, for the compress rule in
     * onPrepareActionMode, for the compress permission check, and as the folder passed to the
     * delete and compress dialogs.
     */
    public abstract String getPath();

    /**
     * Starts loading the listing; refresh calls it only while loading is false. For later
     * refreshes to run, the loading flag must end up cleared through showError, showEmpty or
     * showResults.
     */
    protected abstract AsyncTask executeTask() throws Exception;

    @Override
    public void onDestroyView() {
        // Closes any open mode while the view still exists. mActionMode is also set to null
        // directly, in case no mode callback ran.
        resetActionMode();
        mActionMode = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removes entries whose exists() is false, using the iterator so removing during the walk is
     * allowed. Null entries stay in place, and the rows are redrawn afterwards.
     */
    public void cleanFiles() {
        if (files != null) {
            Iterator<IFile> it = files.iterator();
            IFile f;
            while (it.hasNext()) {
                f = it.next();
                if (f != null && !f.exists()) {
                    it.remove();
                }
            }
        }
        if (mFileAdapter != null) {
            mFileAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing also re-reads the display preferences in FileAdapter.notifyDataSetChanged, so
        // settings changed on another screen show up on return.
        if (mFileAdapter != null) {
            mFileAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Runs after a rename. In MainActivity, if the old item is part of the opened path, the path
     * entries after the current one are removed before the current fragment refreshes; in
     * SearchActivity a refresh event is posted on the default EventBus. Then the selection is
     * closed and the options menu and bookmarks are updated.
     */
    public void renamed(IFile oldFile) {
        try {
            if (getActivity() instanceof MainActivity) {
                MainActivity main = ((MainActivity) getActivity());
                if (main.isOpened(oldFile)) {
                    main.removeItemsAfterCurrentPath();
                }
                main.refreshCurrentFragment(null);
            } else if (getActivity() instanceof SearchActivity) {
                EventBus.getDefault().post(new MainActivity.EventRefresh());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        resetActionMode();
        // Only the menu and bookmark updates need an attached activity; the steps above catch
        // their own failures.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
            BookmarksFragment.requestUpdate(getActivity());
        }

    }

    @Override
    public void onRefresh() {
        this.refresh();
    }

    /**
     * Sets the loading flag first, so a second refresh started during this load is ignored. A
     * missing view makes the method stop, but the flag stays set.
     */
    protected void showLoading() {
        try {
            loading = true;
            // The loading layout is shown only if the load was not started by a swipe gesture.
            if (!swipeLayout.isRefreshing()) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            errorLayout.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.INVISIBLE);
            swipeLayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * errorMessage is a string resource id. An errorCode above -1 is passed to
     * GoogleApiAvailability as a Google Play services result code and shown in its error dialog,
     * with request code -1.
     */
    protected void showError(int errorMessage, int errorCode) {
        errorLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.INVISIBLE);
        swipeLayout.setVisibility(View.INVISIBLE);
        emptyLayout.setVisibility(View.INVISIBLE);
        errorTextView.setText(errorMessage);

        if (errorCode > -1) {
            Tools.log("GooglePlayServices Error Code: " + errorCode);
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, -1)
                    .show();
        }

        swipeLayout.setRefreshing(false);
        // Clearing the flag lets refresh start a new load.
        loading = false;
    }

    /**
     * Shows only the empty layout, stops the swipe indicator and clears the loading flag.
     */
    protected void showEmpty() {
        errorLayout.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.INVISIBLE);
        swipeLayout.setVisibility(View.INVISIBLE);
        emptyLayout.setVisibility(View.VISIBLE);
        swipeLayout.setRefreshing(false);
        loading = false;
    }

    /**
     * Shows the list inside the swipe container, hides the other layouts and clears the loading
     * flag, so refresh can run again.
     */
    protected void showResults() {
        errorLayout.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.INVISIBLE);
        swipeLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.INVISIBLE);
        swipeLayout.setRefreshing(false);
        loading = false;
    }

    /**
     * Callback for the selection ActionMode. It calls getActivity without null checks, so it must
     * run while the fragment is attached to an AppCompatActivity.
     */
    class ModeFileSelected implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflates the selection menu and colours the status bar, action bar and, in
            // MainActivity, the tab layout gray while the mode is open.
            getActivity().getMenuInflater().inflate(R.menu.selected_file, menu);

            Activity mainActivity = getActivity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mainActivity.getWindow().setStatusBarColor(getResources().getColor(R.color
                        .gray_dark));
            }

            ActionBar ab = (((AppCompatActivity) mainActivity).getSupportActionBar());
            if (ab != null)
                ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor
                        (mainActivity, R.color.toolbar_selected_gray)));

            // Pull-to-refresh is turned off during a selection, so a swipe cannot reload the list
            // under the checked rows; onDestroyActionMode turns it back on.
            if (swipeLayout != null) {
                swipeLayout.setEnabled(false);
            }
            if (mainActivity instanceof MainActivity) {
                ((MainActivity) mainActivity).setBackgroundTabLayout(R.color.toolbar_selected_gray);
                ((MainActivity) mainActivity).hideFab();
            }
            return true; // Return false if nothing is done
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            boolean menuChanged;
            IFile f = IFile.getFile(getPath());
            if (AbstractFilesListFragment.this instanceof SearchFragment || !f.isLocal() || f instanceof ContentFile) {
                MenuItem compress = menu.findItem(R.id.menu_compress);
                if (compress != null) {
                    compress.setVisible(false);
                }
                menuChanged = true;
            } else {
                menuChanged = false;
            }


            return menuChanged; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ArrayList<IFile> selected;
            FileExplorerApp appState;
            boolean handled;
            selected = getSelected();
            if (selected != null && selected.size() > 0) {
                switch (item.getItemId()) {

                    case R.id.menu_copy: {
                        // Only the first item's readability is checked before the whole selection
                        // is copied.
                        if (!selected.get(0).canRead()) {
                            Toast.makeText(getActivity(), R.string.message_no_permission, Toast
                                    .LENGTH_SHORT).show();
                            handled = true;
                        } else {
                            // The paste list lives on the application object, so it lasts across
                            // fragments and screens; it is emptied before the new paths are
                            // stored.
                            appState = ((FileExplorerApp) getActivity().getApplicationContext());
                            if (appState.getSelectedForPaste() != null) {
                                appState.getSelectedForPaste().clear();
                            }
                            appState.setSelectedForPaste(Tools.getPaths(selected));
                            appState.setIsCut(false);

                            // MainActivity redraws all its fragments so the copy markers show up
                            // in each one.
                            if (getActivity() instanceof MainActivity) {
                                MainActivity m = (MainActivity) getActivity();
                                m.supportInvalidateOptionsMenu();
                                m.notifyAllFragments();
                            } else {
                                mFileAdapter.notifyDataSetChanged();
                            }
                            mFileAdapter.notifyDataSetChanged();

                            mode.finish();
                            handled = true;
                        }
                        break;
                    }

                    case R.id.menu_cut: {
                        // On Android 5.0 and later, if StorageManager can ask for write access to
                        // the first item's path, the grant dialog is shown instead and the mode
                        // stays open.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageManager
                                .getInstance().canAskWritePermissions(getActivity(), selected.get(0)
                                        .getAbsolutePath())) {
                            if (!getActivity().isFinishing()) {
                                DialogGrantSDCardPermission.show(getActivity().getSupportFragmentManager());
                            }
                            handled = true;
                        } else {
                            // scanDirectory expands folders into the files beneath them, so a
                            // protected file deep inside a selected folder is still found. Paths
                            // that java.io.File does not see as directories are added as they are.
                            List<String> listPath = new ArrayList<String>();
                            for (int i = 0; i < selected.size(); i++) {
                                File f = new File(selected.get(i).getAbsolutePath());
                                scanDirectory(f, listPath);
                            }

                            // Selections that do not contain the protected path go straight to the
                            // paste list as a cut.
                            if (!listPath.contains(MainActivity.pathCannotDelete)) {
                                appState = ((FileExplorerApp) getActivity().getApplicationContext());
                                if (appState.getSelectedForPaste() != null) {
                                    appState.getSelectedForPaste().clear();
                                }
                                appState.setSelectedForPaste(Tools.getPaths(selected));
                                appState.setIsCut(true);

                                // The cut help dialog appears only once, because the preference is
                                // turned off as it is shown.
                                if (Prefs.showCutHelpDialog(getActivity())) {
                                    if (!getActivity().isFinishing()) {
                                        Prefs.setShowCutHelpDialog(false, getActivity());
                                        DialogCutInfoFragment.newInstance().show(getActivity()
                                                .getSupportFragmentManager(), "cut_info_dialog");
                                    }
                                }

                            } else {
                                // A selection containing the protected path cannot be cut while
                                // the media player is playing. Otherwise it is stored as a cut and
                                // a MAIN_ACTION broadcast is sent.
                                if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer
                                        .isPlaying()) {
                                    Toast.makeText(getActivity(), getResources().getString
                                            (R.string.message_cannot_cut), Toast.LENGTH_SHORT).show();
                                } else {
                                    appState = ((FileExplorerApp) getActivity().getApplicationContext());
                                    if (appState.getSelectedForPaste() != null) {
                                        appState.getSelectedForPaste().clear();
                                    }
                                    appState.setSelectedForPaste(Tools.getPaths(selected));
                                    appState.setIsCut(true);

                                    if (Prefs.showCutHelpDialog(getActivity())) {
                                        if (!getActivity().isFinishing()) {
                                            Prefs.setShowCutHelpDialog(false, getActivity());
                                            DialogCutInfoFragment.newInstance().show(getActivity()
                                                    .getSupportFragmentManager(), "cut_info_dialog");
                                        }
                                    }

                                    Intent intent = new Intent();
                                    intent.setAction(Constants.ACTION.MAIN_ACTION);

                                    getActivity().sendBroadcast(intent);
                                }
                            }

                            if (getActivity() instanceof MainActivity) {
                                MainActivity m = (MainActivity) getActivity();
                                m.supportInvalidateOptionsMenu();
                                m.notifyAllFragments();
                            } else {
                                mFileAdapter.notifyDataSetChanged();
                            }
                            mode.finish();
                            handled = true;
                        }
                        break;
                    }

                    case R.id.menu_delete: {
                        // Same storage permission check as cut, based on the first selected item.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageManager
                                .getInstance().canAskWritePermissions(getActivity(), selected.get(0)
                                        .getAbsolutePath())) {
                            DialogGrantSDCardPermission.show(getActivity().getSupportFragmentManager());

                            handled = true;
                        } else {
                            List<String> listPath = new ArrayList<String>();
                            for (int i = 0; i < selected.size(); i++) {
                                File f = new File(selected.get(i).getAbsolutePath());
                                scanDirectory(f, listPath);
                            }

                            // Both delete branches open the same dialog, unless the protected path
                            // is in the selection and media is playing, in which case a failure
                            // toast is shown.
                            if (!listPath.contains(MainActivity.pathCannotDelete)) {
                                DialogDeleteFilesFragment ddf = DialogDeleteFilesFragment
                                        .newInstance(AbstractFilesListFragment.this,
                                                selected, AbstractFilesListFragment.this.getPath());

                                // commitAllowingStateLoss lets the dialog be added even after the
                                // activity has saved its state; nothing is added if the activity
                                // is finishing.
                                if (!getActivity().isFinishing()) {
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .add(ddf, DialogDeleteFilesFragment.TAG)
                                            .commitAllowingStateLoss();
                                }
                            } else {
                                if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer
                                        .isPlaying()) {
                                    Toast.makeText(getActivity(), getResources().getString
                                            (R.string
                                                    .message_deleted_fail), Toast.LENGTH_SHORT).show();
                                } else {
                                    DialogDeleteFilesFragment ddf = DialogDeleteFilesFragment
                                            .newInstance(AbstractFilesListFragment.this,
                                                    selected, AbstractFilesListFragment.this
                                                            .getPath());

                                    if (!getActivity().isFinishing()) {
                                        getActivity().getSupportFragmentManager()
                                                .beginTransaction()
                                                .add(ddf, DialogDeleteFilesFragment.TAG)
                                                .commitAllowingStateLoss();
                                    }
                                }

                            }
                            handled = true;
                        }
                        break;
                    }

                    case R.id.menu_share_link:

                        // Share link acts only on the first selected item.
                        DialogShareLinkFragment.newInstance(selected.get(0))
                                .show(getActivity()
                                        .getSupportFragmentManager(), DialogShareLinkFragment.TAG);

                        handled = true;
                        break;

                    case R.id.menu_share: {
                        try {
                            // A single cached item is shared from its local copy. Otherwise all
                            // selected items go to downloadFilesAndShare, with the first item's
                            // parent folder passed along.
                            if (selected.size() == 1 && selected.get(0).isCached(getActivity())) {
                                Tools.shareFile(selected.get(0).getCache(getActivity()),
                                        getActivity());
                            } else {
                                if (selected.size() >= 1) {
                                    FileTools.downloadFilesAndShare(getActivity(),
                                            selected, selected.get(0).getParent(getActivity()));
                                } else {
                                    Tools.log("No file selected to share");
                                }
                            }
                        } catch (Exception e) {
                            // Any failure shows a generic error toast, and a failure of the toast
                            // itself is ignored.
                            try {
                                Toast.makeText(getActivity(), R.string.message_error,
                                        Toast.LENGTH_SHORT).show();
                            } catch (Exception e1) {
                            }
                        }
                        handled = true;
                        break;
                    }

                    case R.id.menu_rename:
                        // Rename acts on the first selected item and needs the same storage
                        // permission check as cut and delete.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageManager
                                .getInstance().canAskWritePermissions(getActivity(), selected.get(0)
                                        .getAbsolutePath())) {
                            DialogGrantSDCardPermission.show(getActivity().getSupportFragmentManager());
                            handled = true;
                        } else {
                            // A missing item only shows a toast; the mode stays open and no dialog
                            // is added.
                            if (!selected.get(0).exists()) {
                                Toast.makeText(getActivity(), R.string.message_cannot_rename,
                                        Toast.LENGTH_SHORT).show();
                            } else {

                                File f = new File(selected.get(0).getAbsolutePath());
                                List<String> l = new ArrayList<String>();
                                scanDirectory(f, l);

                                // Scans the item so that a folder holding the protected path is
                                // caught too; the rename dialog is then blocked only while media
                                // is playing.
                                if (!l.contains(MainActivity.pathCannotDelete)) {
                                    DialogRenameFragment dd = DialogRenameFragment.newInstance(
                                            AbstractFilesListFragment.this,
                                            selected.get(0));

                                    if (!getActivity().isFinishing()) {
                                        getActivity().getSupportFragmentManager()
                                                .beginTransaction()
                                                .add(dd, DialogRenameFragment.TAG)
                                                .commitAllowingStateLoss();
                                    }
                                } else {
                                    if (MainActivity.mediaPlayer != null && MainActivity
                                            .mediaPlayer
                                            .isPlaying()) {
                                        Toast.makeText(getActivity(), getResources().getString
                                                (R.string
                                                        .message_cannot_rename), Toast
                                                .LENGTH_SHORT).show();
                                    } else {
                                        DialogRenameFragment dd = DialogRenameFragment.newInstance(
                                                AbstractFilesListFragment.this,
                                                selected.get(0));

                                        if (!getActivity().isFinishing()) {
                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .add(dd, DialogRenameFragment.TAG)
                                                    .commitAllowingStateLoss();
                                        }
                                    }
                                }
                            }

                            handled = true;
                        }

                        break;

                    case R.id.menu_info:
                        if (!getActivity().isFinishing()) {
                            // A single item gets the file info dialog; several items get the
                            // combined dialog with all their paths.
                            if (selected.size() == 1) {
                                DialogFileInfoFragment fid = DialogFileInfoFragment.newInstance(selected.get(0)
                                        .getAbsolutePath());
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(fid, DialogFileInfoFragment.TAG)
                                        .commitAllowingStateLoss();
                            } else {
                                DialogFilesInfoFragment fdd = DialogFilesInfoFragment
                                        .newInstance(Tools
                                                .getPaths(selected));
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(fdd, "file_info_dialog")
                                        .commitAllowingStateLoss();

                            }
                        }
                        handled = true;
                        break;

                    case R.id.menu_compress: {
                        // The write-permission check here uses the current folder path rather than
                        // a selected item.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StorageManager
                                .getInstance().canAskWritePermissions(getActivity(),
                                        AbstractFilesListFragment.this.getPath())) {
                            DialogGrantSDCardPermission.show(getActivity().getSupportFragmentManager());
                            handled = true;
                        } else {
                            // The compress dialog gets this fragment, the selection and the
                            // current folder path.
                            DialogCompressFilesFragment dd = DialogCompressFilesFragment.newInstance(
                                    AbstractFilesListFragment.this,
                                    selected, AbstractFilesListFragment.this.getPath());

                            dd.show(getActivity().getSupportFragmentManager(),
                                    DialogCompressFilesFragment.TAG);
                            handled = true;

                        }
                        break;
                    }

                    case R.id.menu_set_wallpaper: {
                        try {
                            // A cached item's local copy goes to SetWallpaperService by absolute
                            // path; an item that is not cached is downloaded first. Any failure is
                            // ignored, and the mode closes either way.
                            IFile f = selected.get(0);
                            if (f.isCached(getActivity())) {
                                Intent intent = new Intent(getActivity(), SetWallpaperService.class);
                                intent.putExtra(SetWallpaperService.EXTRA_FILE, f.getCache
                                        (getActivity()).getAbsolutePath());
                                getActivity().startService(intent);

                            } else {
                                FileTools.downloadFileAndSetWallpaper(getActivity(), f, f.getParent
                                        (getActivity()));
                            }
                        } catch (Exception e) {
                        }

                        mode.finish();
                        handled = true;
                        break;
                    }

                    case R.id.menu_add_bookmark: {
                        try {
                            IFile f = selected.get(0);
                            // If addBookmark returns false, nothing is shown; if it throws an
                            // exception, the cannot-bookmark message is shown.
                            if (Bookmark.addBookmark(f.getAbsolutePath(),
                                    f.getName(), getActivity())) {

                                showSnackbar(getString(R.string
                                        .message_added_bookmark), null, null);

                                BookmarksFragment.requestUpdate(getActivity());

                            }

                        } catch (Exception e) {
                            showSnackbar(getString(R.string.message_cannot_bookmark), null, null);
                        }

                        mode.finish();
                        handled = true;
                        break;
                    }

                    case R.id.menu_add_shortcut: {
                        try {
                            IFile f = selected.get(0);
                            // The result of addShortcut picks the message; an exception shows the
                            // generic error message.
                            if (Tools.addShortcut(getActivity(), f.getAbsolutePath(),
                                    f.getName())) {
                                showSnackbar(getString(R.string.message_shortcut_added), null,
                                        null);
                            } else {
                                showSnackbar(getString(R.string.message_error), null, null);
                            }

                        } catch (Exception e) {
                            try {
                                showSnackbar(getString(R.string.message_error), null, null);
                            } catch (Exception e1) {
                            }
                        }

                        mode.finish();
                        handled = true;
                        break;
                    }

                    case R.id.menu_select_all:
                        // Works as a toggle: with every row already selected it clears the
                        // selection and closes the mode, and otherwise it selects every row.
                        if (selected.size() == files.size()) {
                            resetActionMode();
                        } else {
                            selectAll();
                        }
                        handled = true;
                        break;
                    default:
                        handled = false;
                        break;
                }
            } else {
                handled = false;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            cleanSelections(false);
            mActionMode = null;
            if (swipeLayout != null) {
                swipeLayout.setEnabled(true);
            }
            Activity mainActivity = getActivity();
            if (mainActivity instanceof MainActivity) {
                ((MainActivity) mainActivity).setBackgroundTabLayout(R.color.orange);
                ((MainActivity) mainActivity).showFab();
            }

            ActionBar ab = (((AppCompatActivity) mainActivity).getSupportActionBar());
            if (ab != null)
                ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mainActivity,
                        R.color.orange)));
            if (mainActivity.findViewById(R.id.action_mode_bar) != null)
                mainActivity.findViewById(R.id.action_mode_bar).setVisibility(View.INVISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mainActivity.getWindow().setStatusBarColor(getResources().getColor(R.color
                        .statusbar_color));
            }

        }
    }

    /**
     * Adapter with one row per entry of files. It draws the folder and file icons, the subtitles,
     * the selected state and the copy or cut markers from the current preferences.
     */
    class FileAdapter extends BaseAdapter {

        private Context mContext;
        private DateFormat dateFormat;
        private DateFormat timeFormat;

        /**
         * showFullName, showHidden and res_lang keep these defaults until the first
         * notifyDataSetChanged, because the constructor does not read them.
         */
        private boolean showDateTime = false;
        private boolean showFullName = false;
        private boolean showHidden = false;
        private String res_lang = "default";

        /**
         * Also writes the outer theme and thumbnail flags, so they match the preferences before
         * the first rows are drawn.
         */
        public FileAdapter(Context context) {
            mContext = context;
            mIsLightTheme = Prefs.isLightTheme(mContext);
            showDateTime = Prefs.showDateTime(mContext);
            mShowThumbnails = Prefs.showThumbnails(mContext);
            dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
            timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mIsLightTheme = Prefs.isLightTheme(mContext);
            showDateTime = Prefs.showDateTime(mContext);
            showFullName = Prefs.showFullName(mContext);
            mShowThumbnails = Prefs.showThumbnails(mContext);
            showHidden = Prefs.showHiddenFiles(mContext);

            dateFormat = android.text.format.DateFormat.getDateFormat(mContext.getApplicationContext());
            timeFormat = android.text.format.DateFormat.getTimeFormat(mContext.getApplicationContext());
            // The language tag from resources decides how file names wrap in getView.
            res_lang = getString(R.string.res_lang);
        }

        @Override
        public int getCount() {
            // Counts only file rows; the footer is added by the ListView itself.
            return files != null ? files.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id; ids are not stable across reloads.
            return position;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, final View convertView,
                            final ViewGroup parent) {
            View rowView;
            FileViewHolder holder;
            // Rows are reused: a new row stores its view holder in its tag, and a recycled row
            // reads the holder back, so every view below must be fully reset on each bind.
            if (convertView == null) {
                rowView = LayoutInflater.from(mContext).inflate(R.layout.listitem_file, parent, false);
                holder = new FileViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (FileViewHolder) rowView.getTag();
            }
            try {
                IFile file = files.get(position);

                // With full names a name may wrap. For the Arabic and Hebrew language tags the
                // name is held to one line without single-line mode; other languages use one line
                // with the middle of the name cut out.
                if (showFullName) {
                    holder.fileName.setSingleLine(false);
                } else {
                    if (Prefs.LANG_ARABIC.equalsIgnoreCase(res_lang) || Prefs.LANG_HEBREW.equalsIgnoreCase(res_lang)) {
                        holder.fileName.setSingleLine(false);
                        holder.fileName.setLines(1);
                    } else {
                        holder.fileName.setSingleLine(true);
                        holder.fileName.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                    }

                }

                holder.fileName.setText(file.getName());
                // The click listener is replaced on each bind, so the captured position matches
                // the row currently shown. A tap on this area toggles the selection like a long
                // press.
                holder.itemClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectItem(position);
                    }
                });

                // Folder rows hide the file icon and the cache badge and show an open or closed
                // folder icon.
                if (file.isDirectory()) {

                    holder.fileImage.setVisibility(View.GONE);
                    holder.folderImage.setVisibility(View.VISIBLE);
                    holder.cachedImage.setVisibility(View.INVISIBLE);

                    if (getActivity() != null && getActivity() instanceof MainActivity) {

                        MainActivity ma = ((MainActivity) getActivity());
                        String path;
                        // For AudioFile folders the path tested is the folder path plus the AUDIO
                        // name, so the icon shows open only if that child path is in
                        // MainActivity's opened path.
                        if (file instanceof AudioFile)
                            path = file.getAbsolutePath() + "/" + AudioFile.AUDIO;
                        else
                            path = file.getAbsolutePath();
                        if (ma != null && ma.isInPath(path)) {
                            holder.folderImage.setImageResource(R.drawable.ic_action_folder_open);
                        } else {
                            holder.folderImage.setImageResource(R.drawable.ic_action_folder_closed);
                        }
                    } else {
                        holder.folderImage.setImageResource(R.drawable.ic_action_folder_closed);
                    }

                    String subtitle;
                    // Exactly one child uses the singular string; any other count, zero included,
                    // fills the plural format. For example, 5 children produce the plural text
                    // with 5.
                    if (file.getChildrenCount(showHidden) == 1) {
                        subtitle = getString(R.string.folder_subtitle_item);
                    } else {
                        subtitle = getString(R.string.folder_subtitle_items, file
                                .getChildrenCount(showHidden));
                    }
                    // Local folders show the child count and, if the preference is on, the date
                    // and time; other folders show only the date and time.
                    if (file.isLocal()) {
                        holder.fileInfo.setText(showDateTime ? subtitle + "  |  " + dateFormat
                                .format(new Date(file.lastModified())) + " " + timeFormat.format
                                (new Date(file.lastModified()))
                                : subtitle);
                    } else {
                        holder.fileInfo.setText(dateFormat.format(new Date(file.lastModified()))
                                + " " + timeFormat.format(new Date(file.lastModified())));
                    }

                } else {
                    holder.fileImage.setVisibility(View.VISIBLE);
                    holder.folderImage.setVisibility(View.GONE);

                    // The download badge marks non-local files that have a cached copy.
                    if (!file.isLocal() && file.isCached(getActivity())) {
                        holder.cachedImage.setVisibility(View.VISIBLE);
                        holder.cachedImage.setImageResource(R.drawable.ic_download);
                    } else {
                        holder.cachedImage.setVisibility(View.INVISIBLE);
                    }

                    String mime = file.getMime();
                    // Archives are tested first, so an archive never receives a type icon picked
                    // from its MIME string.
                    if (Tools.isArchive(file, mime)) {
                        holder.fileImage.setImageResource(R.drawable.ic_compress);
                    } else if (mime != null) {
                        if (FileTools.isGoogleDocs(mime)) {
                            holder.fileImage.setImageResource(R.drawable.ic_google_drive);
                        } else if (mime.contains("image")) {

                            int placeholder;

                            // The placeholder is set at once, so a recycled row shows the right
                            // type icon while a thumbnail loads or if thumbnails are off.
                            placeholder = R.drawable.ic_picture;
                            holder.fileImage.setImageResource(placeholder);
                            if (mShowThumbnails) {
                                // Glide loads straight from the IFile, at THUMB_SIZE square,
                                // center-cropped, with no animation and at low priority, and
                                // replaces the placeholder once it is ready.
                                Glide.with(AbstractFilesListFragment.this).load(file).asBitmap()
                                        .placeholder(placeholder)
                                        .override(IFile.THUMB_SIZE, IFile.THUMB_SIZE)
                                        .centerCrop()
                                        .dontAnimate()
                                        .priority(Priority.LOW)
                                        .into(holder.fileImage);

                            }
                        } else if (mime.contains("audio")) {
                            // AudioFile items keep one fixed icon; other audio files follow the
                            // theme.
                            if (file instanceof AudioFile) {
                                holder.fileImage.setImageResource(R.drawable.icon_audio_red);
                            } else if (mIsLightTheme) {
                                holder.fileImage.setImageResource(R.drawable.ic_audio);
                            } else {
                                holder.fileImage.setImageResource(R.drawable.ic_audio_dark);
                            }
                        } else if (mime.contains("text")) {
                            if (mIsLightTheme) {
                                holder.fileImage.setImageResource(R.drawable.ic_text);
                            } else {
                                holder.fileImage.setImageResource(R.drawable.ic_text_dark);
                            }
                        } else if (mime.contains("video")) {
                            // Video and APK rows follow the same pattern as images: a type
                            // placeholder first, then a Glide thumbnail when thumbnails are on.
                            int placeholder;

                            placeholder = R.drawable.ic_movies;
                            holder.fileImage.setImageResource(placeholder);
                            if (mShowThumbnails) {
                                Glide.with(AbstractFilesListFragment.this)
                                        .load(file)
                                        .placeholder(placeholder)
                                        .override(IFile.THUMB_SIZE, IFile.THUMB_SIZE)
                                        .centerCrop()
                                        .dontAnimate()
                                        .priority(Priority.LOW)
                                        .into(holder.fileImage);
                            }
                        } else if (mime.contains("pdf")) {
                            if (mIsLightTheme) {
                                holder.fileImage.setImageResource(R.drawable.ic_pdf);
                            } else {
                                holder.fileImage.setImageResource(R.drawable.ic_pdf_dark);
                            }
                        } else if (mime.contains("vnd.android.package-archive")) {
                            int placeholder;

                            placeholder = R.drawable.ic_app_android;

                            holder.fileImage.setImageResource(placeholder);
                            if (mShowThumbnails) {
                                Glide.with(AbstractFilesListFragment.this).load(file)
                                        .placeholder(placeholder)
                                        .override(IFile.THUMB_SIZE, IFile.THUMB_SIZE)
                                        .centerCrop()
                                        .dontAnimate()
                                        .priority(Priority.LOW)
                                        .into(holder.fileImage);
                            }
                        } else {
                            if (mIsLightTheme) {
                                holder.fileImage.setImageResource(R.drawable.ic_file);
                            } else {
                                holder.fileImage.setImageResource(R.drawable.ic_file_dark);
                            }
                        }
                    } else {
                        // Files without a MIME type get the generic icon for the current theme.
                        if (mIsLightTheme) {
                            holder.fileImage.setImageResource(R.drawable.ic_file);
                        } else {
                            holder.fileImage.setImageResource(R.drawable.ic_file_dark);
                        }
                    }

                    // Google Docs items show a fixed label instead of a size.
                    if (FileTools.isGoogleDocs(mime)) {
                        holder.fileInfo.setText(R.string.storage_docs);
                    } else {
                        // The size text comes from Tools.humanReadableByteCount, followed by the
                        // date and time if that preference is on.
                        String subtitle = Tools.humanReadableByteCount(file.length(), false);
                        holder.fileInfo.setText(showDateTime ? subtitle + "  |  " + dateFormat
                                .format(new Date(file.lastModified())) + " "
                                + timeFormat.format(new Date(file.lastModified()))
                                : subtitle);
                    }
                }

                // The selected state replaces the type icon with a check icon and tints the row
                // for the theme. Other rows are reset to transparent, so a recycled row loses its
                // earlier tint.
                if (isSelected(position)) {
                    holder.fileImage.setVisibility(View.GONE);
                    holder.folderImage.setVisibility(View.VISIBLE);
                    holder.folderImage.setImageResource(R.drawable.ic_file_selected);
                    if (mIsLightTheme) {
                        rowView.setBackgroundColor(getResources().getColor(R.color
                                .gray_light_transparent));
                    } else {
                        rowView.setBackgroundColor(getResources().getColor(R.color
                                .gray_darker));
                    }
                } else {
                    rowView.setBackgroundColor(Color.TRANSPARENT);
                }

                // Rows in the app-wide paste list show a cut or a copy marker, depending on isCut;
                // every other row hides both markers.
                if (mContext != null && mContext.getApplicationContext() != null) {
                    FileExplorerApp appState = (FileExplorerApp) mContext.getApplicationContext();
                    if (appState != null && appState.isSelectedForPaste(file)) {
                        if (appState.isCut()) {
                            holder.fileCopied.setVisibility(View.INVISIBLE);
                            holder.fileCut.setVisibility(View.VISIBLE);
                        } else {
                            holder.fileCopied.setVisibility(View.VISIBLE);
                            holder.fileCut.setVisibility(View.INVISIBLE);
                        }

                    } else {
                        holder.fileCopied.setVisibility(View.INVISIBLE);
                        holder.fileCut.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.fileCopied.setVisibility(View.INVISIBLE);
                    holder.fileCut.setVisibility(View.INVISIBLE);
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return rowView;
        }
        /**
         * Caches the row's child views once per inflated row, so rebinding does not search the
         * view tree again.
         */
        class FileViewHolder {
            private final TextView fileName;
            private final TextView fileInfo;
            private final ImageView folderImage;
            private final ImageView fileImage;
            private final ImageView cachedImage;
            private final View itemClick;
            private final View fileCopied;
            private final View fileCut;

            public FileViewHolder(View itemView) {
                fileName = itemView.findViewById(R.id.fileName);
                fileInfo = itemView.findViewById(R.id.fileInfo);
                folderImage = itemView.findViewById(R.id.folderImage);
                fileImage = itemView.findViewById(R.id.fileImage);
                cachedImage = itemView.findViewById(R.id.fileCached);
                itemClick = itemView.findViewById(R.id.itemClick);
                fileCopied = itemView.findViewById(R.id.fileCopied);
                fileCut = itemView.findViewById(R.id.fileCut);
            }
        }
    }

    // Collects the paths of all files under dir, or dir itself when it is a file
    private void scanDirectory(File dir, List<String> paths) {
        // For a file, or for a path java.io.File does not see as a directory, only that path
        // itself is added. Empty folders add nothing.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles returns null if the folder cannot be read; such a folder adds nothing.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];

                    if (!file.isDirectory()) {
                        paths.add(file.getAbsolutePath());
                    } else {
                        // Recurses into each subfolder, so the list ends up holding every file
                        // below the starting folder.
                        scanDirectory(file.getAbsoluteFile(), paths);
                    }

                }
            }
        } else {
            paths.add(dir.getAbsolutePath());
        }

    }

}
