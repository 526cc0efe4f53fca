// Stand-in for Amazon Cloud Drive's ContentProperties (size, type and MD5 of a node's content).
package com.amazon.clouddrive.model;

public class ContentProperties {
    private final long size;
    private final String contentType, md5;

    public ContentProperties(long size, String contentType, String md5) {
        this.size = size;
        this.contentType = contentType;
        this.md5 = md5;
    }

    public long getSize() {
        return size;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMd5() {
        return md5;
    }
}
