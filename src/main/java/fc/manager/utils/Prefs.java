/*
 * Stores and reads the app's settings through static helpers backed by Android SharedPreferences.
 * Most values go to the default shared preferences file, while purchase data lives in a separate
 * private file. Keys come either from string resources that the settings screen also uses, or from
 * constants declared here. Most getters accept a null Context and return a fixed fallback, which
 * usually equals the stored default. configurePrefs attaches choices, summaries and listeners to
 * the settings screen. The interstitial helpers rate-limit ads with a stored timestamp and a
 * Remote Config interval.
 */
package fc.manager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import fc.manager.R;
import fc.manager.adapters.Bookmark;
import fc.manager.storage.AudioFile;
import fc.manager.storage.IFile;

import java.io.File;
import java.util.List;

public class Prefs {

    /**
     * Boolean flags, one per cloud account, each defaulting to false: CS_A backs
     * setAmazon/isAmazon, CS_B setBox/isBox, CS_FB setFaceBook/isFaceBook, CS_GD
     * setGoogleDrive/isGoogleDrive, CS_DB setDropBox/isDropBox and CS_OD setOneDrive/isOneDrive.
     */
    public static final String CS_A = "fc.manager.a";
    public static final String CS_B = "fc.manager.b";
    public static final String CS_FB = "fc.manager.fb";
    public static final String CS_GD = "fc.manager.gd";
    public static final String CS_DB = "fc.manager.db";
    public static final String CS_OD = "fc.manager.od";

    public static final String SHOW_AUDIO = "fc.manager.showaudio";

    /**
     * Key used by setShowAddCloud and isShowAddCloud; a missing value reads as true.
     */
    public static final String SHOW_UPGRADE = "fc.manager.showupgrade";

    /**
     * LAST_FOLDER_KEY holds the path saved by setLastFolder. INTERSTITIAL_KEY holds the
     * epoch-millisecond time of the last interstitial, where 0 (absent) means none has been
     * recorded yet.
     */
    public static final String LAST_FOLDER_KEY = "fc.manager.LastFolderKey";
    public static final String INTERSTITIAL_KEY = "fc.manager.IntersticialKey";

    public static final String TOKEN_AMAZON = "fc.manager.token.amazon";

    /**
     * Unprefixed keys for the repeat and shuffle toggles; both read as false when absent.
     */
    public static final String REPEAT_AUDIO_KEY = "repeat_audio";
    public static final String SHUFFLE_AUDIO_KEY = "shuffle_audio";
    public static final String SHOW_CUT_HELP_DIALOG_KEY = "fc.manager.ShowCutHelpDialogKey";

    public static final String LANG_ARABIC = "arabic";
    public static final String LANG_HEBREW = "hebrew";

    public static final String SHOW_POP_UP_1 = "show_popup_option_1";

    /**
     * Remote Config parameter read by canShowInterstitial; its value is compared directly against
     * elapsed milliseconds.
     */
    public static final String FIREBASE_RC_INTERSTITIAL_DELTA_KEY = "interstitial_delta_seconds";

    /**
     * Name of a separate private preferences file rather than a key in the default file; it holds
     * the productId and purchaseToken entries managed by setTokenPurchase.
     */
    public static final String TOKEN_PURCHASE = "fc.manager.token.purchase";

    /**
     * Follows the pattern of most boolean getters below: the local starts at the same value as the
     * stored default, so a null context and a never-set key give the same answer, here false.
     */
    public static boolean showHiddenFiles(Context context) {
        boolean showHiddenFiles = false;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            showHiddenFiles = sharedPref.getBoolean(context.getString(R.string.settings_hidden_files_key), false);
        }
        return showHiddenFiles;
    }

    public static boolean showDateTime(Context context) {
        boolean showDateTime = false;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            showDateTime = sharedPref.getBoolean(context.getString(R.string.settings_show_datetime_key), false);
        }
        return showDateTime;
    }

    public static boolean showFullName(Context context) {
        boolean fullName = false;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            fullName = sharedPref.getBoolean(context.getString(R.string.settings_show_full_name_key), false);
        }
        return fullName;
    }

    /**
     * Defaults to true in both the null-context and missing-key cases, so folders are listed first
     * until the user turns this off.
     */
    public static boolean listFoldersFirst(Context context) {
        boolean foldersFirst = true;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            foldersFirst = sharedPref.getBoolean(context.getString(R.string.settings_list_dir_first_key), true);
        }
        return foldersFirst;
    }

    /**
     * Reads the order string written by setSorting. Only the exact string "1" means ascending, and
     * a missing key reads as "1"; "0" or any other stored value gives false.
     */
    public static boolean isAscendingOrder(Context context, String absolutePath) {
        boolean ascendingOrder = true;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            boolean perFolderSorting = sharedPref.getBoolean(context.getString(R.string.settings_per_folder_sorting_key), false);
            String suffix = "";
            // With per-folder sorting on, Tools.md5 of the path is appended to the key, so each
            // folder gets its own entry. With it off, or for a null or empty path, the shared
            // global key is used. getSortBy and setSorting build the key the same way, so all
            // three must stay in step.
            if (perFolderSorting && !TextUtils.isEmpty(absolutePath)) {
                suffix = Tools.md5(absolutePath);
            }
            String sortOrder = sharedPref.getString(context.getString(R.string.settings_sort_order_key) + suffix, "1");
            if (!sortOrder.equals("1")) {
                ascendingOrder = false;
            }
        }
        return ascendingOrder;
    }

    /**
     * Returns the numeric sort field, which is stored as a string; the result is 0 when context is
     * null or nothing was saved.
     */
    public static int getSortBy(Context context, String absolutePath) {
        int sortBy = 0;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            boolean perFolderSorting = sharedPref.getBoolean(context.getString(R.string.settings_per_folder_sorting_key), false);
            String suffix = "";
            if (perFolderSorting && !TextUtils.isEmpty(absolutePath)) {
                suffix = Tools.md5(absolutePath);
            }
            String sortByStr = sharedPref.getString(context.getString(R.string.settings_sort_by_key) + suffix, "0");
            // A stored value that is not an integer string makes parseInt throw
            // NumberFormatException, and nothing here catches it.
            sortBy = Integer.parseInt(sortByStr);
        }
        return sortBy;
    }

    /**
     * Writes both sort field and order as strings under the same suffixed keys that
     * isAscendingOrder and getSortBy read. Toggling per-folder sorting later changes which keys
     * are read, so values saved in the other mode stay stored but are ignored.
     */
    public static void setSorting(Context context, String absolutePath, int sortBy, int sortOrder) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean perFolderSorting = sharedPref.getBoolean(context.getString(R.string.settings_per_folder_sorting_key), false);
            String suffix = "";
            if (perFolderSorting && !TextUtils.isEmpty(absolutePath)) {
                suffix = Tools.md5(absolutePath);
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(context.getString(R.string.settings_sort_by_key) + suffix, "" + sortBy);
            editor.putString(context.getString(R.string.settings_sort_order_key) + suffix, "" + sortOrder);
            // Both values go into one editor so they are applied together. commit writes
            // synchronously, and its boolean result is ignored.
            editor.commit();
        }
    }

    /**
     * Thumbnails, back-button navigation and back-twice-to-exit all read as true for a missing key
     * and for a null context.
     */
    public static boolean showThumbnails(Context context) {
        boolean showThumbnails = true;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            showThumbnails = sharedPref.getBoolean(context.getString(R.string.settings_show_thumbnails_key), true);
        }
        return showThumbnails;
    }

    public static boolean backGoesBack(Context context) {
        boolean backGoesBack = true;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            backGoesBack = sharedPref.getBoolean(context.getString(R.string.settings_back_button_key), true);
        }
        return backGoesBack;
    }

    public static boolean isBackTwiceToExit(Context context) {
        boolean result = true;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            result = sharedPref.getBoolean(context.getString(R.string.settings_back_button_twice_exit_key), true);
        }
        return result;
    }

    /**
     * A null context yields false even though the stored default is true, so the hint is
     * suppressed when no context is available.
     */
    public static boolean showTapAndHoldHint(Context context) {
        if (context == null)
            return false;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(context.getString(R.string.settings_show_tap_hint_key), true);
    }

    public static boolean isDisabledSharedWithMessage(Context context) {
        boolean result = false;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            result = sharedPref.getBoolean(context.getString(R.string.settings_disable_shared_message_key), false);
        }
        return result;
    }

    /**
     * Resolves the start folder in this order. A null context gives "/". A stored value equal to
     * Tools.APPS_PATH is returned as is. A stored path that still exists as a directory is
     * returned. Otherwise the external storage root is used, or "/" when that is null or missing.
     */
    public static String getHomePath(Context context) {
        String result;
        if (context == null) {
            result = "/";
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String setting = sharedPref.getString(context.getString(R.string.settings_home_folder_key), null);
            if (Tools.APPS_PATH.equals(setting)) {
                result = Tools.APPS_PATH;
            } else {
                if (setting != null) {
                    // The existence check uses the path with every "/" + AudioFile.AUDIO
                    // occurrence removed, yet the stored string itself, including that segment, is
                    // what gets returned.
                    File f = new File(setting.replace("/" + AudioFile.AUDIO, ""));
                    // A stored home folder (for Music, its real folder) is used only while it still
                    // exists as a directory. Otherwise the code falls back to external storage
                    // without overwriting the stored value.
                    if (f.exists() && f.isDirectory()) {
                        return setting;
                    }
                }

                // Fallback branch: when external storage is null or does not exist, the root "/"
                // is returned and nothing is written.
                if (Environment.getExternalStorageDirectory() == null || !Environment.getExternalStorageDirectory().exists())
                    result = "/";
                else {
                    // Only a missing setting is filled in with the external storage path, so the
                    // next call finds it through the existence check above.
                    if (setting == null)
                        sharedPref.edit().putString(context.getString(R.string.settings_home_folder_key), Environment.getExternalStorageDirectory().getAbsolutePath()).commit();
                    result = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            }
        }

        return result;
    }

    /**
     * A null context returns true, the same as the stored default, so the built-in gallery is used
     * unless the user turns it off; useInternalArchiver behaves the same way.
     */
    public static boolean useInternalGallery(Context context) {
        if (context == null)
            return true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean result = sharedPref.getBoolean(context.getString(R.string.settings_use_internal_gallery_key), true);
        return result;
    }

    public static boolean useInternalArchiver(Context context) {
        if (context == null)
            return true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean result = sharedPref.getBoolean(context.getString(R.string.settings_use_internal_archiver_key), true);
        return result;
    }

    /**
     * Unlike most setters here, this one has no null check, and the context is passed straight to
     * getDefaultSharedPreferences.
     */
    public static void setShowAddCloud(boolean value, Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(SHOW_UPGRADE, value).commit();
    }

    public static boolean isShowAddCloud(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(SHOW_UPGRADE, true);
    }

    /**
     * isShowAudio reads this key with a default of true, so audio shows until it is explicitly set
     * to false.
     */
    public static void setShowAudio(boolean value, Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(SHOW_AUDIO, value).commit();
    }

    public static boolean isShowAudio(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(SHOW_AUDIO, true);
    }

    /**
     * Stores one purchase field per call in the private TOKEN_PURCHASE file. The label "productId"
     * or "purchaseToken" picks the entry, and a null label clears the whole file. Any other label
     * commits an empty edit that changes nothing.
     */
    public static void setTokenPurchase(String value, String label, Context context) {
        SharedPreferences settings = context.getSharedPreferences(TOKEN_PURCHASE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (label != null) {
            if (label.equals("productId")) {
                editor.putString("productId", value);
            } else if (label.equals("purchaseToken")) {
                editor.putString("purchaseToken", value);
            }
        } else {
            editor.clear();
        }
        editor.commit();
    }

    /**
     * Reads the field named by label and returns null when it was never stored or when the label
     * is neither known name. label must be non-null because equals is called on it.
     */
    public static String getTokenPurchase(Context context, String label) {
        String result = null;
        SharedPreferences settings = context.getSharedPreferences(TOKEN_PURCHASE, Context.MODE_PRIVATE);
        if (label.equals("productId")) {
            result = settings.getString("productId", null);
        } else if (label.equals("purchaseToken")) {
            result = settings.getString("purchaseToken", null);
        }
        return result;
    }

    /**
     * Each cloud account pair below has the same shape: the setter does nothing for a null
     * context, and the getter returns false for a null context or a missing key.
     */
    public static void setGoogleDrive(boolean isGoogleDrive, Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putBoolean(CS_GD, isGoogleDrive).commit();
        }
    }

    public static boolean isGoogleDrive(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getBoolean(CS_GD, false);
        }
        return false;
    }

    public static void setOneDrive(boolean isOneDrive, Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putBoolean(CS_OD, isOneDrive).commit();
        }
    }

    public static boolean isOneDrive(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getBoolean(CS_OD, false);
        }
        return false;
    }

    public static void setBox(boolean isBox, Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putBoolean(CS_B, isBox).commit();
        }
    }

    public static boolean isBox(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getBoolean(CS_B, false);
        }
        return false;
    }

    public static void setAmazon(boolean isAmazon, Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putBoolean(CS_A, isAmazon).commit();
        }
    }

    public static boolean isAmazon(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getBoolean(CS_A, false);
        }
        return false;
    }

    public static void setDropBox(boolean isDropBox, Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putBoolean(CS_DB, isDropBox).commit();
        }
    }

    public static boolean isDropBox(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getBoolean(CS_DB, false);
        }
        return false;
    }

    public static void setFaceBook(boolean isFaceBook, Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putBoolean(CS_FB, isFaceBook).commit();
        }
    }

    public static boolean isFaceBook(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getBoolean(CS_FB, false);
        }
        return false;
    }

    /**
     * Reports light when the stored theme equals the settings_theme_default string, which includes
     * the case where nothing is stored, since that string is also the fallback. Any other value
     * means dark. If reading throws, for example ClassCastException when the key holds a
     * non-string value, the initial true is kept.
     */
    public static boolean isLightTheme(Context context) {
        boolean result = true;
        if (context != null) {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                result = TextUtils.equals(context.getString(R.string.settings_theme_default), sharedPref.getString(
                        context.getString(R.string.settings_theme_key), context.getString(R.string.settings_theme_default)));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public static boolean rememberLastFolder(Context context) {
        boolean result = true;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            result = sharedPref.getBoolean(context.getString(R.string.settings_remember_last_folder_key), true);
        }
        return result;
    }

    /**
     * A null or empty path is not saved, so a previously stored folder survives a call with no
     * path. Existence is not checked here; getLastFolder checks it on read.
     */
    public static void setLastFolder(String path, Context context) {
        if (context != null) {
            if (!TextUtils.isEmpty(path)) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                settings.edit().putString(LAST_FOLDER_KEY, path).commit();
            }
        }
    }

    /**
     * Returns the saved folder when it equals Tools.APPS_PATH or is an existing directory
     * according to IFile. Otherwise, or when anything in that lookup throws, it falls back to
     * getHomePath, which returns "/" for a null context.
     */
    public static String getLastFolder(Context context) {
        String result = null;
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            result = settings.getString(LAST_FOLDER_KEY, null);

            if (Tools.APPS_PATH.equals(result))
                return result;

            IFile f = IFile.getFile(result);
            if (f.exists() && f.isDirectory())
                return result;

        } catch (Exception ignored) {
        }

        result = getHomePath(context);
        return result;
    }

    /**
     * Hidden state is keyed per path as "bookmark:" plus the path, so a null path becomes the
     * literal key "bookmark:null". Unknown paths read as not hidden.
     */
    public static boolean isHiddenBookmark(String path, Context context) {
        boolean result = false;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            result = sharedPref.getBoolean("bookmark:" + path, false);
        }
        return result;
    }

    public static void setHiddenBookmark(String path, boolean isHidden, Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putBoolean("bookmark:" + path, isHidden).commit();
        }
    }

    /**
     * Repeat and shuffle share one pattern: they read false for a null context or a never-set
     * value, and their setters do nothing for a null context.
     */
    public static boolean isRepeat(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getBoolean(REPEAT_AUDIO_KEY, false);
        }
        return false;
    }

    public static void setRepeat(boolean value, Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putBoolean(REPEAT_AUDIO_KEY, value).commit();
        }
    }

    public static boolean isShuffle(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getBoolean(SHUFFLE_AUDIO_KEY, false);
        }
        return false;
    }

    public static void setShuffle(boolean value, Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putBoolean(SHUFFLE_AUDIO_KEY, value).commit();
        }
    }

    /**
     * Returns an empty string rather than null when no token is stored. context must be non-null
     * because there is no guard.
     */
    public static String getTokenAmazon(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(TOKEN_AMAZON, "");
    }

    public static void setTokenAmazon(String value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(TOKEN_AMAZON, value).commit();
    }

    public static void setShowCutHelpDialog(boolean value, Context context) {
        if (context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            settings.edit().putBoolean(SHOW_CUT_HELP_DIALOG_KEY, value).commit();
        }
    }

    /**
     * Returns true by default, so the help dialog shows until setShowCutHelpDialog(false) is
     * called. A null context returns false instead, so no dialog is attempted.
     */
    public static boolean showCutHelpDialog(Context context) {
        if (context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            return settings.getBoolean(SHOW_CUT_HELP_DIALOG_KEY, true);
        }
        return false;
    }

    /**
     * The default is 50 * 1024 * 1024 = 52,428,800 bytes, computed in int without overflow and
     * widened to long. The setting is stored as a string; a value that fails to parse prints a
     * stack trace and leaves the default in place.
     */
    public static long getCacheSize(Context context) {
        long result = 50 * 1024 * 1024;
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                result = Long.parseLong(sharedPref.getString(context.getString(R.string.settings_cache_size_key), "" + 50 * 1024 * 1024));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The analytics checkbox listener in configurePrefs writes this flag. isOptOut reads it with a
     * default of false, so analytics stay allowed until the user opts out.
     */
    public static void setOptOut(boolean value, Context context) {
        if (context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            settings.edit().putBoolean("fc.manager.optout", value).commit();
        }
    }

    public static boolean isOptOut(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getBoolean("fc.manager.optout", false);
        }
        return false;
    }

    /**
     * Looks up settings-screen entries by resource key and fills in choices, summaries and
     * listeners. A lookup returns null when the current screen lacks that entry, and each used
     * lookup is null-checked so a missing entry is skipped. The caller's onPreferenceClickListener
     * receives both the clear-search and clear-cache clicks and must tell them apart by key.
     */
    public static void configurePrefs(final Activity activity, android.preference.PreferenceManager preferenceManager, Preference.OnPreferenceClickListener onPreferenceClickListener) {
        final ListPreference homePref = (ListPreference) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_home_folder_key));
        if (homePref != null) {
            final List<Bookmark> localBookmarks = Bookmark.getLocalBookmarks(activity.getApplicationContext());
            // Names and paths go into two parallel arrays at the same index, so entry i shows
            // bookmark i's name and choosing it stores bookmark i's path as the home folder.
            String[] bookmarks = new String[localBookmarks.size()];
            String[] bookmarksValues = new String[localBookmarks.size()];
            int i = 0;
            for (Bookmark bookmark : localBookmarks) {
                bookmarks[i] = bookmark.getName();
                bookmarksValues[i] = bookmark.getPath();
                i++;
            }
            homePref.setEntries(bookmarks);
            homePref.setEntryValues(bookmarksValues);
            // The summary shows the path resolved by getHomePath, which can differ from the stored
            // value when that folder no longer exists.
            homePref.setSummary(Prefs.getHomePath(activity));
            homePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true lets the ListPreference save the new path; the summary then
                    // shows the raw path, not the bookmark name.
                    preference.setSummary(newValue.toString());
                    return true;
                }
            });
        }

        ListPreference themePref = (ListPreference) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_theme_key));
        {
            if (themePref != null) {
                if (Prefs.isLightTheme(activity))
                    themePref.setSummary(activity.getString(R.string.theme_light));
                else
                    themePref.setSummary(activity.getString(R.string.theme_dark));

                themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (newValue.equals(activity.getString(R.string.settings_theme_default)))
                            preference.setSummary(activity.getString(R.string.theme_light));
                        else
                            preference.setSummary(activity.getString(R.string.theme_dark));
                        // recreate is only called from Honeycomb on, so that the activity is
                        // rebuilt after the theme changes; on older versions only the saved value
                        // and the summary change.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            activity.recreate();
                        return true;
                    }
                });
            }
        }

        CheckBoxPreference rootPref = (CheckBoxPreference) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_root_key));
        {
            if (rootPref != null) {
                rootPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean isRootEnabled = false;

                        // Root is probed on every change, including when the box is being cleared.
                        // Only turning it on without root is refused: returning false keeps the
                        // box unchecked and nothing is saved.
                        isRootEnabled = Tools.checkRootCommand();

                        if (Boolean.TRUE.equals(newValue) && !isRootEnabled) {
                            Toast.makeText(activity, R.string.message_cannot_root, Toast.LENGTH_LONG).show();
                            return false;
                        }
                        return true;
                    }
                });
            }
        }

        CheckBoxPreference disableSharedPref = (CheckBoxPreference) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_disable_shared_message_key));
        PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_category_interface_key));

        try {
            // The version name comes from the package manager; any failure leaves the summary
            // unchanged.
            String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            PreferenceScreen buildPref = (PreferenceScreen) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_build_version));
            if (buildPref != null)
                buildPref.setSummary("" + versionName);
        } catch (Exception ignored) {
        }

        // These entries carry an Intent built by Tools, so the preference framework starts it on
        // click without needing a listener.
        PreferenceScreen prefSendFeedback = (PreferenceScreen) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_send_feedback));
        if (prefSendFeedback != null)
            prefSendFeedback.setIntent(Tools.getSendFeedback(activity));

        PreferenceScreen prefShareLink = (PreferenceScreen) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_share_link));
        if (prefShareLink != null)
            prefShareLink.setIntent(Tools.getShareLink(activity));

        PreferenceScreen prefLikeOnFacebook = (PreferenceScreen) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_like_on_facebook));
        if (prefLikeOnFacebook != null)
            prefLikeOnFacebook.setIntent(Tools.getLikeOnFacebook(activity));

        PreferenceScreen prefRateOnPlay = (PreferenceScreen) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_rate_on_play));
        if (prefRateOnPlay != null)
            prefRateOnPlay.setIntent(Tools.getRateOnPlay(activity));

        PreferenceScreen clearSearchPref = (PreferenceScreen) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_clear_search_history_key));
        if (clearSearchPref != null)
            clearSearchPref.setOnPreferenceClickListener(onPreferenceClickListener);

        PreferenceScreen cacheClearPref = (PreferenceScreen) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_cache_clear_key));
        if (cacheClearPref != null)
            cacheClearPref.setOnPreferenceClickListener(onPreferenceClickListener);

        CheckBoxPreference disableAnalyticsPref = (CheckBoxPreference) preferenceManager.findPreference(activity.getResources().getString(R.string.settings_disable_analytics_key));
        {
            if (disableAnalyticsPref != null) {
                disableAnalyticsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Changing the analytics box requires Google Play services. Without them a
                        // toast is shown, and returning false rejects the change, so both the
                        // checkbox and the stored opt-out flag keep their old values.
                        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
                        if (status != ConnectionResult.SUCCESS) {
                            Toast.makeText(activity, R.string.message_cannot_find_google_play_services, Toast.LENGTH_LONG).show();
                            return false;
                        } else {
                            // A checked box means disable: Firebase collection is switched off and
                            // the opt-out flag is stored. Firebase errors are swallowed so the
                            // flag is written either way, and unchecking does the reverse.
                            if (Boolean.TRUE.equals(newValue)) {
                                Tools.log("Opting out...");
                                try {
                                    FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(false);
                                } catch (Exception ignored) {
                                }
                                Prefs.setOptOut(true, activity);
                            } else {
                                Tools.log("Opting in...");
                                try {
                                    FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);
                                } catch (Exception ignored) {
                                }
                                Prefs.setOptOut(false, activity);
                            }
                            return true;
                        }
                    }
                });
            }
        }
    }

    /**
     * Records the current epoch milliseconds; canShowInterstitial measures elapsed time from this
     * value.
     */
    public static void setLastInterstitial(Context context) {
        if (context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            settings.edit().putLong(INTERSTITIAL_KEY, System.currentTimeMillis()).commit();
        }
    }

    /**
     * Stored under the literal key "ADMOB_KEY"; isAdmob returns false when the value is unset or
     * the context is null.
     */
    public static void setIsAdmob(boolean value, Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putBoolean("ADMOB_KEY", value).commit();
        }
    }

    public static boolean isAdmob(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getBoolean("ADMOB_KEY", false);
        }
        return false;
    }

    /**
     * Decides whether enough time has passed for another interstitial. The first call finds 0,
     * stores now as the baseline and returns false. Later calls need the Remote Config interval to
     * be at least 60,000 ms and the elapsed time to reach it. With an interval of 300,000, elapsed
     * 200,000 gives false and 400,000 gives true. A true result does not reset the time, so
     * callers must call setLastInterstitial after showing one.
     */
    public static boolean canShowInterstitial(Context context) {
        boolean result = false;
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            long last = sharedPreferences.getLong(INTERSTITIAL_KEY, 0);
            if (last == 0) {
                Prefs.setLastInterstitial(context);
            } else {
                long delta = System.currentTimeMillis() - last;
                long deltaDefault = FirebaseRemoteConfig.getInstance().getLong(FIREBASE_RC_INTERSTITIAL_DELTA_KEY);
                // An interval below 60,000, including 0 when Remote Config holds no value, means
                // this check never passes.
                if (deltaDefault >= 1 * 60 * 1000 && delta >= deltaDefault && deltaDefault >= 1 * 60 * 1000) {
                    result = true;
                }
            }
        }
        return result;
    }
}
