/*
 * Settings screen that applies a dark theme when the light theme is off and turns analytics on or
 * off from the opt-out preference. It then loads the preferences from XML and sends their clicks
 * to this activity. An interstitial ad starts loading at creation. Leaving through Up or Back
 * shows the ad when Prefs allows it and the ad has loaded, and closing the ad finishes the
 * activity; otherwise the screen finishes at once. Activity launches that throw show an error
 * toast instead.
 */
package fc.manager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.SearchRecentSuggestions;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import fc.manager.providers.SuggestionProvider;
import fc.manager.services.ClearCacheService;
import fc.manager.storage.IFile;
import fc.manager.utils.Prefs;
import fc.manager.utils.Tools;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    private FirebaseAnalytics mFirebaseAnalytics;
    private InterstitialAd mInterstitialAd;
    private IFile iFile;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the views created there.
        if (!Prefs.isLightTheme(this)) {
            setTheme(R.style.Theme_Clean_Settings_Dark);
        }
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (Prefs.isOptOut(SettingsActivity.this)) {
            // Exceptions from the analytics call are swallowed, so they cannot stop the settings
            // screen from opening.
            try {
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
            } catch (Exception e) {
            }
        } else {
            try {
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            } catch (Exception e) {
            }
        }

        addPreferencesFromResource(R.xml.settings_all);
        // Passing this as the listener routes preference clicks to onPreferenceClick.
        Prefs.configurePrefs(this, getPreferenceManager(), this);

        initializeInterstitialAd();
    }

    private void initializeInterstitialAd() {
        Tools.log("Loading interstitial...");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        // Create an ad listener.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The Up or Back handler skips finishing when it shows the ad, so the leave
                // completes here when the ad closes.
                SettingsActivity.this.finish();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Prefs.setLastInterstitial(SettingsActivity.this);
                Prefs.setIsAdmob(true, SettingsActivity.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failed load sets the admob flag to true, as opening the ad does.
                Prefs.setIsAdmob(true, SettingsActivity.this);
            }
        });

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        mInterstitialAd.loadAd(adRequest);
        // loadAd returns before the ad arrives, so isLoaded may still be false when this logs.
        Tools.log("Loaded interstitial");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the ad is shown, finishing waits for onAdClosed.
                if (Prefs.canShowInterstitial(this) && mInterstitialAd != null && mInterstitialAd.isLoaded()
                        && !isFinishing()) {
                    mInterstitialAd.show();
                } else {
                    this.finish();
                }
                break;
            default:
                break;
        }
        // super runs for every item, home included, after the handling above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same condition as the Up button. Without a ready ad, Back behaves normally.
        if (Prefs.canShowInterstitial(this) && mInterstitialAd != null && mInterstitialAd.isLoaded()
                && !isFinishing()) {
            mInterstitialAd.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys are compared with string resources. Clicks on any other preference do nothing here.
        if (preference.getKey().equals(getResources().getString(R.string.settings_clear_search_history_key))) {
            SearchRecentSuggestions srs = new SearchRecentSuggestions(this, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE);
            srs.clearHistory();
            Toast.makeText(this, R.string.message_search_history_cleared, Toast.LENGTH_SHORT).show();
        } else if (preference.getKey().equals(getResources().getString(R.string.settings_cache_clear_key))) {
            Intent clearCache = new Intent(this, ClearCacheService.class);
            clearCache.putExtra(ClearCacheService.EXTRA_DELETE_ALL, true);
            startService(clearCache);
            Toast.makeText(this, R.string.message_cache_cleared, Toast.LENGTH_SHORT).show();
        }
        // Returning false marks the click as not consumed, so the preference's default handling
        // still runs.
        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Any exception from launching, such as no activity matching the intent, becomes an error
        // toast instead of a crash.
        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.message_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.message_error), Toast.LENGTH_SHORT).show();
        }
    }

    private class MyReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes this screen when a broadcast with this exact action string arrives.
            if (intent.getAction().equals("fc.manager.activities.AudioActivity.FILE")) {
                SettingsActivity.this.finish();
            }
        }
    }
}
