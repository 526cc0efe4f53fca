/*
 * Gives Glide image bytes for a ContentFile, using either a document-provider thumbnail or the
 * file's full stream. loadData chooses by MIME type and target width and keeps the opened stream
 * in a field. cleanup closes that stream after Glide has read it. getId builds the cache key from
 * path, length and modification time.
 */
package fc.manager.utils.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import fc.manager.storage.ContentFile;
import fc.manager.storage.IFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentDataFetcher implements DataFetcher<InputStream> {
    Context context;
    ContentFile file;
    int width, height;
    /**
     * Holds the stream opened by the last loadData call so that cleanup can close it; it stays
     * null if loading failed before assignment.
     */
    private InputStream data;

    public ContentDataFetcher(Context context, ContentFile file, int width, int height) {
        this.context = context;
        this.file = file;
        this.width = width;
        this.height = height;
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

        // Exceptions from here are passed on to Glide as the load's failure.
        String mime = file.getMime();
        ContentResolver resolver = context.getContentResolver();
        // Videos always take the thumbnail path whatever the target width; a null MIME skips this
        // branch and falls through to the width check.
        if (mime != null && mime.contains("video")) {
            data = getDocumentThumbnailInputStream(resolver);
        } else if (width <= IFile.THUMB_SIZE) {
            data = getDocumentThumbnailInputStream(resolver);
        } else {
            data = file.getInputStream(context);
        }
        return data;
    }

    @NonNull
    private InputStream getDocumentThumbnailInputStream(ContentResolver resolver) {
        try {
            // Asks the provider for a thumbnail close to width by height, then re-encodes it in
            // memory as quality-100 JPEG so it can be returned as a stream, which drops any
            // transparency. A null bitmap throws on compress and that exception is rethrown below.
            Bitmap b = DocumentsContract.getDocumentThumbnail(resolver, file.getUri(), new Point(width, height), null);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] imageInByte = stream.toByteArray();

            return new ByteArrayInputStream(imageInByte);

        } catch (Throwable t) {
            // Rethrows the original throwable unchanged instead of wrapping it, so this method
            // needs no throws clause and Glide sees the real cause.
            throw sneakyThrow(t);
        }

    }

    @Override
    public String getId() {
        // Concatenates path, length and last-modified time and hashes the string, so a change to
        // any of the three gives a new key.
        int hash = (file.getAbsolutePath() + file.length() + file.lastModified()).hashCode();
        return "" + hash;
    }

    /**
     * Generics are erased at run time, so the cast never checks and the checked-exception rules
     * are bypassed. The RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
