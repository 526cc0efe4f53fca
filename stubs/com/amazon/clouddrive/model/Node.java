// Stand-in for Amazon Cloud Drive's Node: a file or folder's metadata.
package com.amazon.clouddrive.model;

import java.util.List;

public class Node {
    private final String id, name, kind, modifiedDate;
    private final List<String> parents;
    private final ContentProperties contentProperties;

    public Node(String id, String name, String kind, List<String> parents, String modifiedDate, ContentProperties contentProperties) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.parents = parents;
        this.modifiedDate = modifiedDate;
        this.contentProperties = contentProperties;
    }

    protected Node(Node n) {
        this(n.id, n.name, n.kind, n.parents, n.modifiedDate, n.contentProperties);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** "FILE" or "FOLDER". */
    public String getKind() {
        return kind;
    }

    public List<String> getParents() {
        return parents;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public ContentProperties getContentProperties() {
        return contentProperties;
    }
}
