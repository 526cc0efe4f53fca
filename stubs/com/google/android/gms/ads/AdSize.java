// Stand-in for Google Mobile Ads' AdSize: a width and height in dp.
package com.google.android.gms.ads;

public class AdSize {
    public AdSize(int width, int height) {
    }
}
