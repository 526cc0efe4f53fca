// Stand-in for the Box Android SDK's BoxItem: a file or folder of the account, built from its place in the account
// folder. Its id is "0" for the account folder, else cloudstubs.LocalCloud's id of its path.
package com.box.androidsdk.content.models;

import cloudstubs.LocalCloud;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public abstract class BoxItem implements Serializable {
    public static final String ROOT_ID = "0";
    private String id, name, parentId, link;
    private long size, modified;

    public static BoxItem of(LocalCloud cloud, java.io.File f) throws IOException {
        BoxItem item = f.isDirectory() ? new BoxFolder() : new BoxFile();
        String rel = cloud.rel(f);
        item.id = rel.isEmpty() ? ROOT_ID : LocalCloud.id(rel);
        item.name = rel.isEmpty() ? "All Files" : f.getName();
        item.size = LocalCloud.size(f);
        item.modified = f.lastModified();
        item.link = f.toURI().toString();
        if (!rel.isEmpty()) {
            String parent = cloud.rel(f.getParentFile());
            item.parentId = parent.isEmpty() ? ROOT_ID : LocalCloud.id(parent);
        }
        return item;
    }

    public static java.io.File file(LocalCloud cloud, String id) throws IOException {
        return cloud.existing(ROOT_ID.equals(id) ? "" : LocalCloud.path(id));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    public Date getModifiedAt() {
        return new Date(modified);
    }

    /** The item's own address on this machine. */
    public BoxSharedLink getSharedLink() {
        return new BoxSharedLink(link);
    }

    /** The parent folder, holding only its id; null for the account folder. */
    public BoxFolder getParent() {
        if (parentId == null)
            return null;
        BoxFolder parent = new BoxFolder();
        ((BoxItem) parent).id = parentId;
        return parent;
    }
}
