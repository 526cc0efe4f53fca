// Stand-in for Amazon Cloud Drive's ListChildrenResponse: one page of children; no next token on the last.
package com.amazon.clouddrive.model;

import java.util.List;

public class ListChildrenResponse {
    private final List<Node> data;
    private final String nextToken;

    public ListChildrenResponse(List<Node> data, String nextToken) {
        this.data = data;
        this.nextToken = nextToken;
    }

    public List<Node> getData() {
        return data;
    }

    public String getNextToken() {
        return nextToken;
    }
}
