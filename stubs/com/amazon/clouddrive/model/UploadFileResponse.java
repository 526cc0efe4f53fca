// Stand-in for Amazon Cloud Drive's UploadFileResponse: the node.
package com.amazon.clouddrive.model;

public class UploadFileResponse extends Node {
    public UploadFileResponse(Node node) {
        super(node);
    }
}
