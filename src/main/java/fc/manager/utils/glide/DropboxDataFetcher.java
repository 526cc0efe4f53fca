package fc.manager.utils.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.dropbox.client2.DropboxAPI;

import fc.manager.storage.DropboxFile;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams Dropbox images. Targets with a positive width use a size-matched thumbnail, and other
 * targets use the full image.
 */
public class DropboxDataFetcher implements DataFetcher<InputStream> {
    Context context;
    private InputStream data;
    /**
     * The constructor overwrites this default in every branch.
     */
    private DropboxAPI.ThumbSize thumbSize = DropboxAPI.ThumbSize.BESTFIT_1024x768;
    DropboxFile file;
    int width, height;

    public DropboxDataFetcher(Context context, DropboxFile file, int width, int height) {
        this.context = context;
        this.file = file;
        this.width = width;
        this.height = height;
        // Picks the smallest preset at least as wide as the target. For example, width 200 gives
        // 320x240 and anything above 960 gives 1024x768. A width of zero or less leaves thumbSize null.
        if (width <= 0) {
            thumbSize = null;
        } else if (width <= 64) {
            thumbSize = DropboxAPI.ThumbSize.ICON_64x64;
        } else if (width <= 128) {
            thumbSize = DropboxAPI.ThumbSize.ICON_128x128;
        } else if (width <= 320) {
            thumbSize = DropboxAPI.ThumbSize.BESTFIT_320x240;
        } else if (width <= 480) {
            thumbSize = DropboxAPI.ThumbSize.BESTFIT_480x320;
        } else if (width <= 640) {
            thumbSize = DropboxAPI.ThumbSize.BESTFIT_640x480;
        } else if (width <= 960) {
            thumbSize = DropboxAPI.ThumbSize.BESTFIT_960x640;
        } else {
            thumbSize = DropboxAPI.ThumbSize.BESTFIT_1024x768;
        }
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
        // This path calls file.getMime(), which must be non-null here. A GIF wider than THUMB_SIZE
        // skips the thumbnail and is fetched whole. Because width > 0 on this path, thumbSize is never
        // null here.
        if (width > 0 && (!file.getMime().contains("image/gif") || width <= IFile.THUMB_SIZE)) {
            Tools.log("Dropbox thumbnail image targetWidth: " + width + ", resized to: " + thumbSize.toAPISize());
            data = DropboxFile.getThumbnailImage(context, String.valueOf(file.getImageUri(0, 0)), thumbSize);
            return data;
        } else {
            Tools.log("Dropbox image targetWidth: " + width);
            data = DropboxFile.getImage(context, String.valueOf(file.getImageUri(0, 0)));
            return data;
        }
    }

    @Override
    public String getId() {
        // thumbSize is part of the key, so each preset caches separately. A null thumbSize appends "null".
        int hash = (file.getAbsolutePath() + file.length() + file.lastModified() + thumbSize).hashCode();
        return "" + hash;
    }

}
