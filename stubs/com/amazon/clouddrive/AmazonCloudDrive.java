// Stand-in for the Amazon Cloud Drive client interface (implemented by AmazonCloudDriveClient over a local folder).
package com.amazon.clouddrive;

import com.amazon.clouddrive.handlers.AsyncHandler;
import com.amazon.clouddrive.handlers.ProgressListener;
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

import java.io.IOException;

public interface AmazonCloudDrive {
    void moveNodeToTrash(MoveNodeToTrashRequest request) throws IOException;

    ListChildrenResponse listChildren(ListChildrenRequest request) throws IOException;

    Node updateNode(UpdateNodeRequest request) throws IOException;

    Node createNode(CreateNodeRequest request) throws IOException;

    void listNodesAsync(ListNodesRequest request, AsyncHandler<ListNodesRequest, ListNodesResponse> handler);

    GetNodeResponse getNode(GetNodeRequest request) throws IOException;

    UploadFileResponse uploadFile(UploadFileRequest request, ProgressListener listener) throws IOException;

    void downloadFile(DownloadFileRequest request, ProgressListener listener) throws IOException;
}
