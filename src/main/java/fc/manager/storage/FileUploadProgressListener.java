/*
 * Adapts the progress callbacks of the Dropbox and Google upload clients into one abstract
 * progressUpdate(double) that subclasses implement with a completed fraction. The Dropbox callback
 * derives the fraction from byte counts, and the Google callback passes the uploader's own
 * progress.
 */
package fc.manager.storage;

import com.dropbox.client2.ProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import fc.manager.utils.Tools;

import java.io.IOException;

public abstract class FileUploadProgressListener extends ProgressListener implements MediaHttpUploaderProgressListener {

    public abstract void progressUpdate(double progress);

    /**
     * Only MEDIA_IN_PROGRESS forwards a value. The other states are only logged, so subclasses
     * receive no update at MEDIA_COMPLETE.
     */
    @Override
    public void progressChanged(MediaHttpUploader uploader) throws IOException {
        switch (uploader.getUploadState()) {
            case INITIATION_STARTED:
                Tools.log("Initiation started!");
                break;
            case INITIATION_COMPLETE:
                Tools.log("Initiation completed!");
                break;
            case MEDIA_IN_PROGRESS:
                Tools.log("Upload is in progress: " + uploader.getProgress());
                progressUpdate(uploader.getProgress());
                break;
            case MEDIA_COMPLETE:
                Tools.log("Upload is Complete!");
                break;
            case NOT_STARTED:
                Tools.log("Not started!");
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(long current, long total) {
        // For example, 512 of 2048 bytes gives 0.25. A total of 0 yields NaN or Infinity in
        // floating point rather than throwing.
        double progress = (double) current / total;
        progressUpdate(progress);
    }

}
