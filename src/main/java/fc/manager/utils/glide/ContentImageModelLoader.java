/*
 * Adapts ContentFile models to Glide's stream loading. Factory.build creates a loader bound to
 * Glide's context, and each getResourceFetcher call wraps that context, the model and the target
 * size in a new ContentDataFetcher, which picks between a provider thumbnail and the full file.
 */
package fc.manager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import fc.manager.storage.ContentFile;

import java.io.InputStream;

public class ContentImageModelLoader implements StreamModelLoader<ContentFile> {
    /**
     * Kept for the loader's lifetime and passed to each ContentDataFetcher, which uses it to reach
     * the content resolver.
     */
    private final Context context;

    public ContentImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(ContentFile model, int width, int height) {
        return new ContentDataFetcher(context, model, width, height);
    }

    public static class Factory implements ModelLoaderFactory<ContentFile, InputStream> {

        @Override
        public ModelLoader<ContentFile, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new ContentImageModelLoader(context);
        }

        @Override
        public void teardown() {

        }
    }

}
