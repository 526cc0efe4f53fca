// Stand-in for Amazon Cloud Drive's UpdateNodeRequest (a rename).
package com.amazon.clouddrive.model;

public class UpdateNodeRequest {
    private final String id;
    private String name;

    public UpdateNodeRequest(String id) {
        this.id = id;
    }

    public UpdateNodeRequest withName(String name) {
        this.name = name;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
