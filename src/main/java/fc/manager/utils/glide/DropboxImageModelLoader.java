/*
 * Adapts DropboxFile models to Glide's stream loading. Factory.build creates the loader with
 * Glide's context, and getResourceFetcher creates a DropboxDataFetcher for each request, passing
 * on the model and the target width and height.
 */
package fc.manager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import fc.manager.storage.DropboxFile;

import java.io.InputStream;

public class DropboxImageModelLoader implements StreamModelLoader<DropboxFile> {
    private final Context context;

    public DropboxImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(DropboxFile model, int width, int height) {
        // Each request gets a fresh fetcher, which maps the target width to a Dropbox thumbnail
        // preset in its constructor, so every request size is handled independently.
        return new DropboxDataFetcher(context, model, width, height);
    }

    public static class Factory implements ModelLoaderFactory<DropboxFile, InputStream> {

        @Override
        public ModelLoader<DropboxFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new DropboxImageModelLoader(context);
        }

        @Override
        public void teardown() {

        }
    }

}
