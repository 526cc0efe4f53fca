// Stand-in for Facebook Audience Network's NativeAd: ads never fill, so an ad has no texts or images.
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

public class NativeAd {
    private String adSocialContext, adCallToAction, adTitle, adBody;
    private Image adIcon, adCoverImage;

    public String getAdSocialContext() {
        return adSocialContext;
    }

    public String getAdCallToAction() {
        return adCallToAction;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdBody() {
        return adBody;
    }

    public Image getAdIcon() {
        return adIcon;
    }

    public Image getAdCoverImage() {
        return adCoverImage;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        imageView.setImageDrawable(null);
    }

    public void registerViewForInteraction(View view) {
    }

    public static class Image {
        private int width, height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
