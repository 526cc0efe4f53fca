// Stand-in for the Box Android SDK's BoxApiFile: file requests on the signed-in user's account folder.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

import cloudstubs.LocalCloud;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Each request is a closure that BoxRequest.send() runs on files in the signed-in user's folder
 * rather than on Box's servers. Ids become files through BoxItem.file, and results are rebuilt
 * from the files with BoxItem.of, so a request made after logout fails when it is sent.
 */
public class BoxApiFile {
    private final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    public BoxRequest<BoxFile> getInfoRequest(final String id) {
        return new BoxRequest<>(l -> (BoxFile) BoxItem.of(session.cloud(), BoxItem.file(session.cloud(), id)));
    }

    /** Fails when the folder already holds that name, as Box does. */
    public BoxRequest<BoxFile> getUploadRequest(final InputStream in, final String fileName, final String destinationFolderId) {
        return new BoxRequest<>(l -> {
            LocalCloud cloud = session.cloud();
            java.io.File to = cloud.child(BoxItem.file(cloud, destinationFolderId), fileName);
            if (to.exists())
                throw new IOException("Item with the same name already exists: " + fileName);
            java.io.File staged = cloud.staging();
            LocalCloud.write(in, staged, -1, l == null ? null : l::onProgressChanged);
            Files.move(staged.toPath(), to.toPath());
            return (BoxFile) BoxItem.of(cloud, to);
        });
    }

    public BoxRequest<Void> getDownloadRequest(final java.io.File target, final String id) {
        return new BoxRequest<>(l -> {
            java.io.File f = BoxItem.file(session.cloud(), id);
            try (InputStream in = new FileInputStream(f); FileOutputStream out = new FileOutputStream(target)) {
                LocalCloud.copy(in, out, f.length(), l == null ? null : l::onProgressChanged);
            }
            return null;
        });
    }

    /** A PNG of the image scaled to fit 320 x 320. */
    public BoxRequest<Void> getDownloadThumbnailRequest(final java.io.File target, final String id) {
        return new BoxRequest<>(l -> {
            Files.write(target.toPath(), LocalCloud.thumbnail(BoxItem.file(session.cloud(), id), 320, 320));
            return null;
        });
    }

    public BoxRequest<BoxFile> getRenameRequest(final String id, final String newName) {
        return new BoxRequest<>(l -> (BoxFile) rename(session.cloud(), id, newName));
    }

    public BoxRequest<Void> getDeleteRequest(final String id) {
        return new BoxRequest<>(l -> {
            session.cloud().trash(BoxItem.file(session.cloud(), id));
            return null;
        });
    }

    /** The shared link is the file's own address on this machine. */
    public BoxRequest<BoxFile> getCreateSharedLinkRequest(final String id) {
        return getInfoRequest(id);
    }

    static BoxItem rename(LocalCloud cloud, String id, String newName) throws IOException {
        java.io.File f = BoxItem.file(cloud, id);
        java.io.File to = cloud.child(f.getParentFile(), newName);
        if (to.exists() || !f.renameTo(to))
            throw new IOException("Cannot rename to " + newName);
        return BoxItem.of(cloud, to);
    }
}
