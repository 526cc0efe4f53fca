/*
 * Adapts ApplicationInfo models to Glide's stream loading. Factory.build creates the loader with
 * Glide's context, and each getResourceFetcher call creates an InstalledAppDataFetcher from that
 * context and the app info.
 */
package fc.manager.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

public class InstalledAppImageModelLoader implements StreamModelLoader<ApplicationInfo> {
    private final Context context;

    public InstalledAppImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(ApplicationInfo model, int width, int height) {
        // Width and height are not passed on, so the fetcher loads the icon without regard to the
        // target size.
        return new InstalledAppDataFetcher(context, model);
    }

    public static class Factory implements ModelLoaderFactory<ApplicationInfo, InputStream> {

        @Override
        public ModelLoader<ApplicationInfo, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new InstalledAppImageModelLoader(context);
        }

        @Override
        public void teardown() {

        }
    }

}
