/*
 * Glide fetcher for an AmazonFile that opens the stream through AmazonFile.getThumbnailImage in
 * loadData and keeps it, so cleanup can close it once Glide has decoded it.
 */
package fc.manager.utils.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import fc.manager.storage.AmazonFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams the Amazon thumbnail of an image, whatever the target size.
 */
public class AmazonDataFetcher implements DataFetcher<InputStream> {
    Context context;
    private InputStream data;
    AmazonFile file;

    /**
     * The width and height are accepted but not stored.
     */
    public AmazonDataFetcher(Context context, AmazonFile file, int width, int height) {
        this.context = context;
        this.file = file;
    }

    @Override
    public void cleanup() {
        if (data != null) {
            try {
                data.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public final InputStream loadData(Priority priority) throws Exception {
        // With no context, the load fails with an exception that names the file.
        if (context == null) {
            throw new NullPointerException("Context has been cleared: " + file);
        }
        data = AmazonFile.getThumbnailImage(context, file.getAbsolutePath());
        return data;
    }

    @Override
    public String getId() {
        // Builds the cache key from path, length and modification time, so a file that changed
        // gets a new key and is fetched again.
        int hash = (file.getAbsolutePath() + file.length() + file.lastModified()).hashCode();
        return "" + hash;
    }

}
