/*
 * Adapts LocalFile models to Glide's stream loading. Factory.build creates the loader with Glide's
 * context, and each getResourceFetcher call wraps that context and the model in a new
 * LocalDataFetcher, which reads the file or derives a thumbnail.
 */
package fc.manager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import fc.manager.storage.LocalFile;

import java.io.InputStream;

public class LocalImageModelLoader implements StreamModelLoader<LocalFile> {
    private final Context context;

    public LocalImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(LocalFile model, int width, int height) {
        // The target width and height are dropped here, since LocalDataFetcher takes only the
        // context and the file.
        return new LocalDataFetcher(context, model);
    }

    public static class Factory implements ModelLoaderFactory<LocalFile, InputStream> {

        @Override
        public ModelLoader<LocalFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new LocalImageModelLoader(context);
        }

        @Override
        public void teardown() {

        }
    }

}
