// Stand-in for Amazon Cloud Drive's ListNodesRequest.
package com.amazon.clouddrive.model;

public class ListNodesRequest {
    private String filters;

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }
}
