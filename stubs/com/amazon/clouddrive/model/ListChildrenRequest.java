// Stand-in for Amazon Cloud Drive's ListChildrenRequest.
package com.amazon.clouddrive.model;

public class ListChildrenRequest {
    private final String id;
    private String startToken;

    public ListChildrenRequest(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getStartToken() {
        return startToken;
    }

    public void setStartToken(String startToken) {
        this.startToken = startToken;
    }
}
