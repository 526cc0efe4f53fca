// Stand-in for Amazon Cloud Drive's CreateNodeRequest.
package com.amazon.clouddrive.model;

import java.util.List;

public class CreateNodeRequest {
    private final String name, kind;
    private List<String> parents;

    public CreateNodeRequest(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }
}
