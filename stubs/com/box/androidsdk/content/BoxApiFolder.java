// Stand-in for the Box Android SDK's BoxApiFolder: folder requests on the signed-in user's account folder.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

import cloudstubs.LocalCloud;

import java.io.IOException;

/**
 * Each request works on the signed-in user's local folder instead of Box's servers, turning ids
 * into folders through BoxItem.file.
 */
public class BoxApiFolder {
    private final BoxSession session;

    public BoxApiFolder(BoxSession session) {
        this.session = session;
    }

    public BoxRequest<BoxIteratorItems> getItemsRequest(final String id) {
        // Returns every child in one list, with no paging by limit or offset as Box does.
        return new BoxRequest<>(l -> {
            LocalCloud cloud = session.cloud();
            BoxIteratorItems items = new BoxIteratorItems();
            for (java.io.File f : LocalCloud.children(BoxItem.file(cloud, id)))
                items.add(BoxItem.of(cloud, f));
            return items;
        });
    }

    public BoxRequest<BoxFolder> getInfoRequest(final String id) {
        return new BoxRequest<>(l -> (BoxFolder) BoxItem.of(session.cloud(), BoxItem.file(session.cloud(), id)));
    }

    public BoxRequest<BoxFolder> getCreateRequest(final String parentId, final String name) {
        return new BoxRequest<>(l -> {
            LocalCloud cloud = session.cloud();
            java.io.File f = cloud.child(BoxItem.file(cloud, parentId), name);
            if (!f.mkdir())
                throw new IOException("Cannot create folder " + name);
            return (BoxFolder) BoxItem.of(cloud, f);
        });
    }

    public BoxRequest<BoxFolder> getRenameRequest(final String id, final String newName) {
        return new BoxRequest<>(l -> (BoxFolder) BoxApiFile.rename(session.cloud(), id, newName));
    }

    /** The shared link is the folder's own address on this machine. */
    public BoxRequest<BoxFolder> getCreateSharedLinkRequest(final String id) {
        return getInfoRequest(id);
    }

    /** Moves the folder with everything in it to the trash. */
    public BoxRequest<Void> getDeleteRequest(final String id) {
        return new BoxRequest<>(l -> {
            session.cloud().trash(BoxItem.file(session.cloud(), id));
            return null;
        });
    }
}
