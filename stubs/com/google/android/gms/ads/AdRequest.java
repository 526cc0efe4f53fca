// Stand-in for Google Mobile Ads' AdRequest and its Builder: a request with no options.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class AdRequest {
    /** Error code of a request that no ad filled. */
    static final int NO_FILL = 3;

    /** Ads never fill: after the caller's current work, the listener it then has hears that the load failed. */
    static void failLater(Supplier<AdListener> currentListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = currentListener.get();
            if (listener != null)
                listener.onAdFailedToLoad(NO_FILL);
        });
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
