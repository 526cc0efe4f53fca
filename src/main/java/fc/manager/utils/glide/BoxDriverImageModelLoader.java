/*
 * Adapts BoxFile models to Glide's stream loading. Factory.build creates the loader with Glide's
 * context, and getResourceFetcher then creates a BoxDriveDataFetcher for each request. The fetcher
 * receives that context, the model and the target width and height, and does the read.
 */
package fc.manager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import fc.manager.storage.BoxFile;

import java.io.InputStream;

public class BoxDriverImageModelLoader implements StreamModelLoader<BoxFile> {
    /**
     * Set once by the constructor and passed to every BoxDriveDataFetcher this loader creates.
     */
    private final Context context;

    public BoxDriverImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(BoxFile model, int width, int height) {
        return new BoxDriveDataFetcher(context, model, width, height);
    }

    public static class Factory implements ModelLoaderFactory<BoxFile, InputStream> {

        @Override
        public ModelLoader<BoxFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new BoxDriverImageModelLoader(context);
        }

        @Override
        public void teardown() {

        }
    }

}
