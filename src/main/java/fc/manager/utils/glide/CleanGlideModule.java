/*
 * Configures Glide for the app and registers one stream loader factory per model type it can show.
 * Passing a DropboxFile, LocalFile, ApplicationInfo or similar object to Glide then routes the
 * request to the matching loader and its fetcher. Glide calls applyOptions to set up decoding and
 * caching, and registerComponents to wire up the loaders.
 */
package fc.manager.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

import fc.manager.storage.AmazonFile;
import fc.manager.storage.BoxFile;
import fc.manager.storage.ContentFile;
import fc.manager.storage.DriveFile;
import fc.manager.storage.DropboxFile;
import fc.manager.storage.FacebookFile;
import fc.manager.storage.LocalFile;
import fc.manager.storage.OneDriveFile;

import java.io.InputStream;

public class CleanGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 keeps alpha and full colour at four bytes per pixel, so decoded bitmaps take
        // twice the memory RGB_565 would.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        // 100 MB disk cache
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 104857600));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Each call pairs a model class with the factory Glide uses to build its InputStream
        // loader. Adding a new storage type needs a line here as well as its own loader and
        // fetcher.
        glide.register(ApplicationInfo.class, InputStream.class, new InstalledAppImageModelLoader.Factory());
        glide.register(DropboxFile.class, InputStream.class, new DropboxImageModelLoader.Factory());
        glide.register(LocalFile.class, InputStream.class, new LocalImageModelLoader.Factory());
        glide.register(DriveFile.class, InputStream.class, new DriveImageModelLoader.Factory());
        glide.register(AmazonFile.class, InputStream.class, new AmazonImageModelLoader.Factory());
        glide.register(BoxFile.class, InputStream.class, new BoxDriverImageModelLoader.Factory());
        glide.register(OneDriveFile.class, InputStream.class, new OneDriverImageModelLoader.Factory());
        glide.register(FacebookFile.class, InputStream.class, new FacebookImageModelLoader.Factory());
        glide.register(ContentFile.class, InputStream.class, new ContentImageModelLoader.Factory());
    }

}
