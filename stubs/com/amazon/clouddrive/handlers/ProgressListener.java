// Stand-in for Amazon Cloud Drive's ProgressListener.
package com.amazon.clouddrive.handlers;

public interface ProgressListener {
    void onProgress(long bytesTransferred, long totalBytes);
}
