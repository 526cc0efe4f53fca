// Stand-in for Amazon Cloud Drive's UploadFileRequest.
package com.amazon.clouddrive.model;

import java.io.InputStream;
import java.util.List;

public class UploadFileRequest {
    private final String name;
    private final InputStream in;
    private final long length;
    private List<String> parents;

    public UploadFileRequest(String name, InputStream in, long length) {
        this.name = name;
        this.in = in;
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public InputStream getInputStream() {
        return in;
    }

    public long getLength() {
        return length;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    /** The stand-in never deduplicates uploads, so there is nothing to suppress. */
    public void setSuppress(Suppress suppress) {
    }
}
