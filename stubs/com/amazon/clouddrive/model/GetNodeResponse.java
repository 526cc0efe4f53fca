// Stand-in for Amazon Cloud Drive's GetNodeResponse: the node.
package com.amazon.clouddrive.model;

public class GetNodeResponse extends Node {
    public GetNodeResponse(Node node) {
        super(node);
    }
}
