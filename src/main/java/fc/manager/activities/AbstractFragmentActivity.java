package fc.manager.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import fc.manager.R;
import fc.manager.fragments.DialogGrantUSBPermission;
import fc.manager.storage.FileTools;
import fc.manager.storage.IFile;
import fc.manager.utils.Prefs;
import fc.manager.utils.StorageManager;
import fc.manager.utils.Tools;

/**
 * Base of the screens that list files: analytics, the interstitial ad, and the results of the
 * SD-card (10069) and USB (10090) folder-access pickers. Subclasses set the content view and
 * register on EventBus themselves.
 */
public abstract class AbstractFragmentActivity extends AppCompatActivity {
    protected InterstitialAd mInterstitialAd;
    private String usbPath;

    public abstract void showSnackbar(String message, String destFolder, String filePath);

    protected abstract String getCurrentPath();

    public void trackEvent(String name, String value) {
        if (!Prefs.isOptOut(this)) {
            Bundle params = new Bundle();
            params.putString("value", value);
            FirebaseAnalytics.getInstance(this).logEvent(name, params);
        }
    }

    public void askPermissionUSB(String usbPath) {
        this.usbPath = usbPath;
        DialogGrantUSBPermission.show(getSupportFragmentManager());
    }

    protected void initializeInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                finish();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Prefs.setLastInterstitial(AbstractFragmentActivity.this);
                Prefs.setIsAdmob(true, AbstractFragmentActivity.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Prefs.setIsAdmob(true, AbstractFragmentActivity.this);
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode != 10069 && requestCode != 10090) || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        Uri treeUri = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            Tools.log("No persistable permission for " + treeUri);
        }
        if (requestCode == 10090) {
            // The USB tree is kept under the path that asked for it, where ContentFile reads it.
            FileTools.setTreeUri(usbPath, treeUri.toString(), this);
            showSnackbar(getString(R.string.message_success), null, null);
        } else {
            // The SD-card tree is kept under the card's base path, where LocalFile reads it.
            IFile f = IFile.getFile(getCurrentPath());
            if (StorageManager.isValidTreeUriForPath(this, treeUri, f)) {
                FileTools.setTreeUri(f.getStorageBasePath(this), treeUri.toString(), this);
                StorageManager.getInstance().unsetReadOnlySDCard(this, getCurrentPath());
                showSnackbar(getString(R.string.message_success), null, null);
            } else {
                showSnackbar(getString(R.string.message_error), null, null);
            }
        }
    }
}
