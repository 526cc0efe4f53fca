/*
 * Gives Glide image bytes for a LocalFile on the device. loadData picks a source by MIME type: a
 * video frame thumbnail for videos, the package icon for APKs, and the file's own stream
 * otherwise. It keeps the stream so that cleanup can close it. getId hashes path, length and
 * modification time into the cache key.
 */
package fc.manager.utils.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import fc.manager.storage.LocalFile;
import fc.manager.utils.Tools;

import java.io.IOException;
import java.io.InputStream;

public class LocalDataFetcher implements DataFetcher<InputStream> {
    Context context;
    LocalFile file;
    private InputStream data;

    public LocalDataFetcher(Context context, LocalFile file) {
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
        if (context == null) {
            throw new NullPointerException("Context has been cleared: " + file);
        }

        String mime = file.getMime();
        // Both checks guard against a null MIME, which falls through to reading the file directly.
        if (mime != null && mime.contains("video")) {
            data = Tools.bitmapToInputStream(Tools.getVideoThumbnail(context.getContentResolver(), file.getAbsolutePath()));
        } else if (mime != null && mime.contains("vnd.android.package-archive")) {
            data = Tools.bitmapToInputStream(Tools.getApkIcon(context, file.getAbsolutePath()));
        } else {
            data = file.getInputStream(context);
        }

        return data;
    }

    @Override
    public String getId() {
        // Because length and last-modified time are part of the key, editing or replacing the file
        // at the same path yields a new key.
        int hash = (file.getAbsolutePath() + file.length() + file.lastModified()).hashCode();
        return "" + hash;
    }
}
