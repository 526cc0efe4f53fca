// Stand-in for the Box Android SDK's ProgressListener: bytes moved so far by an upload or download.
package com.box.androidsdk.content.listeners;

public interface ProgressListener {
    void onProgressChanged(long numBytes, long totalBytes);
}
