// Stand-in for Amazon Cloud Drive's GetNodeRequest.
package com.amazon.clouddrive.model;

public class GetNodeRequest {
    private final String id;

    public GetNodeRequest(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
