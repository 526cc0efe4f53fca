/*
 * Turns a FacebookFile into a URL that Glide's base URL loader then downloads. getUrl first takes
 * the model's image URL for the requested size, then switches to the thumbnail URL when the target
 * is no wider than IFile.THUMB_SIZE, and logs the chosen URL.
 */
package fc.manager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

import fc.manager.storage.FacebookFile;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.io.InputStream;

public class FacebookImageModelLoader extends BaseGlideUrlLoader<FacebookFile> {

    public FacebookImageModelLoader(Context context) {
        super(context);
    }

    @Override
    protected String getUrl(FacebookFile model, int width, int height) {
        String uri = model.getImageUri(width, height);
        // A target at most THUMB_SIZE wide, including a zero or negative width, discards the sized
        // URL and uses the thumbnail URL instead.
        if (width <= IFile.THUMB_SIZE) {
            uri = model.getThumbnailUri();
        }
        Tools.log("Glide Facebook Url: " + uri);
        return uri;
    }

    public static class Factory implements ModelLoaderFactory<FacebookFile, InputStream> {

        @Override
        public ModelLoader<FacebookFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new FacebookImageModelLoader(context);
        }

        @Override
        public void teardown() {

        }
    }

}
