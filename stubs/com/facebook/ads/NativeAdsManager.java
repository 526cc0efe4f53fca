// Stand-in for Facebook Audience Network's NativeAdsManager: only its listener type, which the app implements.
package com.facebook.ads;

public class NativeAdsManager {
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }
}
