// Stand-in for Fabric: starting kits does nothing, so nothing is recorded or sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
