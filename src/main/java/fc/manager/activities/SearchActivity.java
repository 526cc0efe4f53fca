/*
 * Runs a file search screen: on launch and on each later search intent, it reads the query and a
 * start folder, falls back to the home path when the folder is empty or equals Tools.APPS_PATH,
 * titles the action bar, records the query as a recent suggestion and asks the layout's
 * SearchFragment to search. Queries typed or picked in the toolbar search view start this activity
 * again with ACTION_SEARCH and the current folder. The fields mPath and query are shared by the
 * menu listeners, the refresh handler and the EventBus handlers. EventBus is registered in
 * onCreate and unregistered in onDestroy. Back and Up show a loaded interstitial ad when allowed,
 * or else finish.
 */
package fc.manager.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.greenrobot.event.EventBus;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.adapters.SearchSuggestionsAdapter;
import fc.manager.fragments.BookmarksFragment;
import fc.manager.fragments.SearchFragment;
import fc.manager.providers.SuggestionProvider;
import fc.manager.services.DeleteService;
import fc.manager.services.ExtractService;
import fc.manager.storage.IFile;
import fc.manager.utils.Prefs;
import fc.manager.utils.Tools;

public class SearchActivity extends AbstractFragmentActivity {
    /**
     * Intent extra key for the folder to search in; a missing or empty value falls back to the
     * home path.
     */
    public static final String EXTRA_PATH = "fc.manager.activities.EXTRA_PATH";
    /**
     * Bundle key under which the current query survives activity recreation.
     */
    public static final String QUERY = "fc.manager.activities.QUERY";
    SearchFragment searchFragment;
    /**
     * Folder being searched; it is replaced on every intent and passed along when a new search is
     * launched from the menu.
     */
    String mPath = null;
    /**
     * Last query taken from an intent; it stays null if the intent carried none.
     */
    String query;


    MenuItem mSearchMenu = null;
    private Toolbar toolbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views inflated afterwards use the dark
        // style.
        if (!Prefs.isLightTheme(this)) {
            setTheme(R.style.Theme_Clean_Dark);
        }
        
        super.onCreate(savedInstanceState);
        // Registers with priority 1000 so the onEventMainThread handlers below receive delete and
        // extract events on the main thread.
        EventBus.getDefault().register(this, 1000);

        setContentView(R.layout.search);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, lets the layout extend behind the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(
                R.id.list_frag);
        getSupportActionBar().setElevation(0);

        Intent intent = getIntent();
        // On recreation, the saved query is written back into the launching intent so that the
        // call below repeats the same search.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(QUERY);
            intent.putExtra(SearchManager.QUERY, query);

        }
        // First launch and later intents share one path through onNewIntent.
        onNewIntent(intent);
        initializeInterstitialAd();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The path is read before the action check, so a later intent without EXTRA_PATH resets
        // the folder to the home path.
        mPath = intent.getStringExtra(EXTRA_PATH);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            getSupportActionBar().setTitle(
                getString(R.string.message_searching_title, query));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Any exception thrown while checking the path also yields the home path.
            try {
                if (TextUtils.isEmpty(mPath)) {
                    mPath = Prefs.getHomePath(this);
                } else if(mPath.equals(Tools.APPS_PATH)) {
                	mPath = Prefs.getHomePath(this);
                }
            } catch (Exception e) {
                mPath = Prefs.getHomePath(this);
            }
            // A non-local file shows its storage name in the subtitle; a local file, or a null
            // result, shows the raw path, such as "/sdcard/Music".
            IFile file = IFile.getFile(mPath);

            if(file != null && !file.isLocal()) {
                getSupportActionBar().setSubtitle(
                getString(R.string.message_search_subtitle,
                		file.getStorageName(this)));
            } else {
                getSupportActionBar().setSubtitle(
                        getString(R.string.message_search_subtitle,
                        		mPath));
            }

            // A null or empty query sets the title but saves no suggestion and starts no search.
            if (query != null && query.length() > 0) {
                // start searching in adapter

                SearchRecentSuggestions suggestions =
                        new SearchRecentSuggestions(this,
                                SuggestionProvider.AUTHORITY, SuggestionProvider.MODE);
                // Records the query in the recent-suggestions provider identified by
                // SuggestionProvider.AUTHORITY and MODE.
                suggestions.saveRecentQuery(query, null);

                searchFragment.startSearch(mPath, query);
                trackEvent("Search", "" + query);
            }

        }
        else {
            // An intent with any other action closes the screen, including on recreation when the
            // launching intent was not a search.
            finish();
        }
    }

    /**
     * This runs each time the menu is prepared, including after supportInvalidateOptionsMenu in
     * the event handlers, so the listeners and a new suggestions adapter are attached again each
     * time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Initialize
        mSearchMenu = menu.findItem(R.id.menu_search);
        if (mSearchMenu != null) {
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchMenu);
            if (searchView != null) {

                MenuItemCompat.setOnActionExpandListener(mSearchMenu, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Expanding the view prefills the current query and narrows the toolbar's
                        // start inset from 68dp to 52dp; collapsing restores 68dp.
                        searchView.onActionViewExpanded();
                        searchView.setQuery(query, false);
                        toolbar.setContentInsetsAbsolute((int) Tools.convertDpToPixel(52, SearchActivity.this),0);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        toolbar.setContentInsetsAbsolute((int) Tools.convertDpToPixel(68, SearchActivity.this),0);
                        return true;
                    }
                });

                searchView.setSuggestionsAdapter(new SearchSuggestionsAdapter(this));
                searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int position) {
                        return false;
                    }

                    @Override
                    public boolean onSuggestionClick(int position) {


                        // The suggestion text is read from the cursor column named "query".
                        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                        int indexColumnSuggestion = cursor.getColumnIndex("query");
                        String query = cursor.getString(indexColumnSuggestion);

                        searchView.clearFocus();
                        MenuItemCompat.collapseActionView(mSearchMenu);
                        // A picked suggestion launches a search the same way as a typed query,
                        // keeping mPath as the folder.
                        Intent i = new Intent(SearchActivity.this, SearchActivity.class);
                        i.setAction(Intent.ACTION_SEARCH);
                        i.putExtra(SearchActivity.EXTRA_PATH, mPath);
                        i.putExtra(SearchManager.QUERY, query);
                        startActivity(i);

                        return true;
                    }
                });

                searchView.setQueryHint(getString(R.string.search_hint));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        MenuItemCompat.collapseActionView(mSearchMenu);
                        Intent i = new Intent(SearchActivity.this, SearchActivity.class);
                        i.setAction(Intent.ACTION_SEARCH);
                        i.putExtra(SearchActivity.EXTRA_PATH, mPath);
                        i.putExtra(SearchManager.QUERY, query);
                        startActivity(i);
                        // Returning false leaves the SearchView's own submit handling in effect.
                        return false;
                    }
                });
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onSearchRequested() {
        // mSearchMenu is null until the menu has been prepared; after that, the search key opens
        // the search field, and the request is always reported as handled.
        if (mSearchMenu != null)
        {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchMenu);
            searchView.setIconified(false);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up follows the same ad-or-finish decision as Back, then falls through to the superclass.
        switch (item.getItemId()) {
        case android.R.id.home:
            if (Prefs.canShowInterstitial(this)) {
                if (mInterstitialAd != null) {
                    // The ad is shown only when it is allowed, created, loaded and the activity is
                    // not finishing; every other case finishes the activity, and showing the ad
                    // does not finish it here.
                    if (mInterstitialAd.isLoaded())
                        if (!isFinishing()) {
                            mInterstitialAd.show();
                        }
                        else {
                            finish();
                        }
                    else {
                        finish();
                    }
                }
                else {
                    finish();
                }
            }
            else {
                finish();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation") @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // A null query is saved as null, and restoring it puts null back into the intent.
        outState.putString(QUERY, query);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void showSnackbar(String message, final String dest_folder, final String filePath) {
        // Without dest_folder, the snackbar has no Open action.
        Snackbar snack = Snackbar.make(findViewById(R.id.rootLayout), message,
                Snackbar.LENGTH_LONG);

        if (dest_folder != null) {
            snack.setAction(getString(R.string.button_open_uppercase), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SearchActivity.this, MainActivity.class);
                    // The Open action passes the folder and the file to MainActivity under these
                    // keys, then finishes the search screen.
                    i.putExtra("file.manager.activities.EXTRA_PATH", dest_folder);
                    i.putExtra("file.manager.activities.EXTRA_FILE", filePath);
                    // reuse MainActivity if it is already on top
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();
                }
            });
        }

        if (!Prefs.isLightTheme(this)) {
            snack.getView().setBackgroundResource(R.color.grey_primary_dark);
        }
        snack.show();
    }

    public void onEventMainThread(DeleteService.EventFinished event) {
        Tools.log("EventFinished in MainActivity");

        // After a delete, a local destination makes the fragment clean its files, while a remote
        // one repeats the current query at event.dest. Either way the menu is rebuilt and a
        // bookmarks update is requested.
        IFile file = IFile.getFile(event.dest);
        if (file.isLocal()) {
            searchFragment.cleanFiles();

        }
        else {

            searchFragment.startSearch(event.dest, query);
        }

        supportInvalidateOptionsMenu();

        BookmarksFragment.requestUpdate(this);
    }

    public void onEventMainThread(ExtractService.EventError event) {
        Tools.log("EventError in SearchActivity");
        // Extraction failure shows a snackbar without an Open action.
        showSnackbar(getString(R.string.message_extracted_fail), null, null);

        supportInvalidateOptionsMenu();

        BookmarksFragment.requestUpdate(this);
    }

    public void onEventMainThread(ExtractService.EventFinished event) {
        Tools.log("EventFinished in SearchActivity");
        // Extraction success offers Open for event.dest with event.file.
        showSnackbar(getString(R.string.message_extracted), event.dest, event.file);
        supportInvalidateOptionsMenu();

        BookmarksFragment.requestUpdate(this);
    }

    public void refreshCurrentFragment(View v) {
        try {
            // Re-runs the current search at mPath, discarding any exception thrown.
            searchFragment.startSearch(mPath, query);

        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // With items selected, Back first resets the fragment's action mode instead of leaving;
        // otherwise it follows the same ad decision as Up.
        if (searchFragment != null && searchFragment.getSelectedSize() > 0) {
            searchFragment.resetActionMode();
        } else {
            if (Prefs.canShowInterstitial(this)) {
                if (mInterstitialAd != null) {
                    if (mInterstitialAd.isLoaded())
                        if (!isFinishing()) {
                            mInterstitialAd.show();
                        }
                        else {
                            super.onBackPressed();
                        }
                    else {
                        super.onBackPressed();
                    }
                }
                else {
                    super.onBackPressed();
                }
            }
            else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected String getCurrentPath(){
        // Reports mPath to the superclass; it is null until the first intent has been handled.
        return mPath;
    }
}
