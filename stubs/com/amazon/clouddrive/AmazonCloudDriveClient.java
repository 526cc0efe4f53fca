// Stand-in for the Amazon Cloud Drive client: the signed-in account's files live in a local folder
// (cloudstubs.LocalCloud); node ids encode the path, the root's id is "".
package com.amazon.clouddrive;

import cloudstubs.LocalCloud;

import com.amazon.clouddrive.configuration.AccountConfiguration;
import com.amazon.clouddrive.configuration.ClientConfiguration;
import com.amazon.clouddrive.handlers.AsyncHandler;
import com.amazon.clouddrive.handlers.ProgressListener;
import com.amazon.clouddrive.model.ContentProperties;
import com.amazon.clouddrive.model.CreateNodeRequest;
import com.amazon.clouddrive.model.DownloadFileRequest;
import com.amazon.clouddrive.model.GetNodeRequest;
import com.amazon.clouddrive.model.GetNodeResponse;
import com.amazon.clouddrive.model.ListChildrenRequest;
import com.amazon.clouddrive.model.ListChildrenResponse;
import com.amazon.clouddrive.model.ListNodesRequest;
import com.amazon.clouddrive.model.ListNodesResponse;
import com.amazon.clouddrive.model.MoveNodeToTrashRequest;
import com.amazon.clouddrive.model.Node;
import com.amazon.clouddrive.model.UpdateNodeRequest;
import com.amazon.clouddrive.model.UploadFileRequest;
import com.amazon.clouddrive.model.UploadFileResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AmazonCloudDriveClient implements AmazonCloudDrive {
    private static final int PAGE = 200;
    private final AccountConfiguration account;

    /**
     * The client configuration is ignored in this stub, whereas the real client uses it for its
     * connection settings such as the user agent.
     */
    public AmazonCloudDriveClient(AccountConfiguration account, ClientConfiguration client) {
        this.account = account;
    }

    private LocalCloud cloud() {
        return new LocalCloud("amazon", account.factory.manager.getAccount());
    }

    private static File file(LocalCloud c, String id) throws IOException {
        return c.existing(LocalCloud.path(id));
    }

    private static Node node(LocalCloud c, File f) throws IOException {
        String rel = c.rel(f);
        List<String> parents = rel.isEmpty() ? new ArrayList<String>() : Collections.singletonList(LocalCloud.id(c.rel(f.getParentFile())));
        return new Node(LocalCloud.id(rel), f.getName(), f.isDirectory() ? "FOLDER" : "FILE", parents,
                LocalCloud.date(f.lastModified(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                new ContentProperties(f.isDirectory() ? 0 : f.length(), LocalCloud.mime(f), f.isDirectory() ? null : LocalCloud.md5(f)));
    }

    @Override
    public void moveNodeToTrash(MoveNodeToTrashRequest request) throws IOException {
        LocalCloud c = cloud();
        c.trash(file(c, request.getId()));
    }

    /** Pages of PAGE children; the next token is the offset of the next page. */
    @Override
    public ListChildrenResponse listChildren(ListChildrenRequest request) throws IOException {
        LocalCloud c = cloud();
        File[] kids = LocalCloud.children(file(c, request.getId()));
        int from = request.getStartToken() == null ? 0 : Integer.parseInt(request.getStartToken());
        int to = Math.min(kids.length, from + PAGE);
        List<Node> data = new ArrayList<>();
        for (int i = from; i < to; i++)
            data.add(node(c, kids[i]));
        return new ListChildrenResponse(data, to < kids.length ? String.valueOf(to) : null);
    }

    @Override
    public Node updateNode(UpdateNodeRequest request) throws IOException {
        LocalCloud c = cloud();
        File f = file(c, request.getId());
        if (request.getName() != null && !request.getName().equals(f.getName()))
            f = Files.move(f.toPath(), c.child(f.getParentFile(), request.getName()).toPath()).toFile();
        return node(c, f);
    }

    @Override
    public Node createNode(CreateNodeRequest request) throws IOException {
        LocalCloud c = cloud();
        File f = c.child(file(c, request.getParents().get(0)), request.getName());
        if ("FOLDER".equals(request.getKind()))
            Files.createDirectory(f.toPath());
        else
            Files.createFile(f.toPath());
        return node(c, f);
    }

    /** Answers on the calling thread; the filter "isRoot:true" gives the root, any other every node. */
    @Override
    public void listNodesAsync(ListNodesRequest request, AsyncHandler<ListNodesRequest, ListNodesResponse> handler) {
        List<Node> data = new ArrayList<>();
        try {
            LocalCloud c = cloud();
            for (File f : "isRoot:true".equals(request.getFilters()) ? Collections.singletonList(c.root) : c.search(c.root, "", new ArrayList<File>()))
                data.add(node(c, f));
        } catch (Exception e) {
            handler.onError(request, e);
            return;
        }
        handler.onSuccess(request, new ListNodesResponse(data));
    }

    @Override
    public GetNodeResponse getNode(GetNodeRequest request) throws IOException {
        LocalCloud c = cloud();
        return new GetNodeResponse(node(c, file(c, request.getId())));
    }

    /** Fails if the parent already holds that name. */
    @Override
    public UploadFileResponse uploadFile(UploadFileRequest request, ProgressListener listener) throws IOException {
        LocalCloud c = cloud();
        File f = c.child(file(c, request.getParents().get(0)), request.getName());
        if (f.exists())
            throw new FileAlreadyExistsException(f.getName());
        LocalCloud.write(request.getInputStream(), f, request.getLength(), listener == null ? null : listener::onProgress);
        return new UploadFileResponse(node(c, f));
    }

    /** Writes the node's bytes, or its image scaled into the view box, to the request's stream. */
    @Override
    public void downloadFile(DownloadFileRequest request, ProgressListener listener) throws IOException {
        File f = file(cloud(), request.getId());
        if (request.getViewBox() != null)
            request.getOutputStream().write(LocalCloud.thumbnail(f, request.getViewBox(), request.getViewBox()));
        else
            try (InputStream in = new FileInputStream(f)) {
                LocalCloud.copy(in, request.getOutputStream(), f.length(), listener == null ? null : listener::onProgress);
            }
    }
}
