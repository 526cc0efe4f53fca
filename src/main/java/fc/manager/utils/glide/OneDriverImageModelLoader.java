/*
 * Adapts OneDriveFile models to Glide's stream loading. Factory.build creates the loader with
 * Glide's context, and getResourceFetcher creates a OneDriveDataFetcher for each request from that
 * context, the model and the requested width and height.
 */
package fc.manager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import fc.manager.storage.OneDriveFile;

import java.io.InputStream;

public class OneDriverImageModelLoader implements StreamModelLoader<OneDriveFile> {
    private final Context context;

    public OneDriverImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(OneDriveFile model, int width, int height) {
        // The target size is passed through, so the fetcher can decide how large an image to
        // request for each load.
        return new OneDriveDataFetcher(context, model, width, height);
    }

    public static class Factory implements ModelLoaderFactory<OneDriveFile, InputStream> {

        @Override
        public ModelLoader<OneDriveFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new OneDriverImageModelLoader(context);
        }

        @Override
        public void teardown() {

        }
    }

}
