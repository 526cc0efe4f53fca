/*
 * Turns a DriveFile into a URL that Glide's base URL loader then downloads. getUrl uses the
 * thumbnail URL for targets up to IFile.THUMB_SIZE wide and otherwise asks the model for an image
 * URL sized to the request.
 */
package fc.manager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

import fc.manager.storage.DriveFile;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.io.InputStream;

public class DriveImageModelLoader extends BaseGlideUrlLoader<DriveFile> {

    public DriveImageModelLoader(Context context) {
        super(context);
    }

    @Override
    protected String getUrl(DriveFile model, int width, int height) {
        String uri = model.getImageUri(width, height);
        // When width is at most THUMB_SIZE, the sized URL built above is replaced by the thumbnail
        // URL, so a zero or negative width also gets the thumbnail.
        if (width <= IFile.THUMB_SIZE) {
            uri = model.getThumbnailUri();
        }
        Tools.log("Glide Drive Url: " + uri);
        return uri;
    }

    public static class Factory implements ModelLoaderFactory<DriveFile, InputStream> {

        @Override
        public ModelLoader<DriveFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new DriveImageModelLoader(context);
        }

        @Override
        public void teardown() {

        }
    }

}
