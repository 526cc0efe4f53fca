// Stand-in for Amazon Cloud Drive's DownloadFileRequest; a view box asks for the image scaled to fit it.
package com.amazon.clouddrive.model;

import java.io.OutputStream;

public class DownloadFileRequest {
    private final String id;
    private final OutputStream out;
    private Integer viewBox;

    public DownloadFileRequest(String id, OutputStream out) {
        this.id = id;
        this.out = out;
    }

    public String getId() {
        return id;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public Integer getViewBox() {
        return viewBox;
    }

    public void setViewBox(Integer viewBox) {
        this.viewBox = viewBox;
    }
}
