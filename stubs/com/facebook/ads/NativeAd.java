// Stand-in for Facebook Audience Network's NativeAd: ads never fill, so an ad has no texts or images.
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

public class NativeAd {
    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        // Clears the view where Audience Network would download the image and show it there.
        imageView.setImageDrawable(null);
    }

    public void registerViewForInteraction(View view) {
    }

    public static class Image {
        public int getWidth() {
            return 0;
        }

        public int getHeight() {
            return 0;
        }
    }
}
