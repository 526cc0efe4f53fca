/*
 * Adapts AmazonFile models to Glide's stream loading. Glide calls Factory.build to get a loader,
 * then calls getResourceFetcher for each request. That method hands the stored context, the model
 * and the requested target size to a new AmazonDataFetcher, which does the actual read.
 */
package fc.manager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import fc.manager.storage.AmazonFile;

import java.io.InputStream;

public class AmazonImageModelLoader implements StreamModelLoader<AmazonFile> {
    /**
     * The context is captured once when Factory.build runs and is shared by every fetcher this
     * loader creates.
     */
    private final Context context;

    public AmazonImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(AmazonFile model, int width, int height) {
        return new AmazonDataFetcher(context, model, width, height);
    }

    public static class Factory implements ModelLoaderFactory<AmazonFile, InputStream> {

        @Override
        public ModelLoader<AmazonFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new AmazonImageModelLoader(context);
        }

        @Override
        public void teardown() {

        }
    }

}
