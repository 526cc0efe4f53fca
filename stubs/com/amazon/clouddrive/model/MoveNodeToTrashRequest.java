// Stand-in for Amazon Cloud Drive's MoveNodeToTrashRequest.
package com.amazon.clouddrive.model;

public class MoveNodeToTrashRequest {
    private final String id;

    public MoveNodeToTrashRequest(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
