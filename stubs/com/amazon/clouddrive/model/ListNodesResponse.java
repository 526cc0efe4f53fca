// Stand-in for Amazon Cloud Drive's ListNodesResponse.
package com.amazon.clouddrive.model;

import java.util.List;

public class ListNodesResponse {
    private final List<Node> data;

    public ListNodesResponse(List<Node> data) {
        this.data = data;
    }

    public List<Node> getData() {
        return data;
    }
}
