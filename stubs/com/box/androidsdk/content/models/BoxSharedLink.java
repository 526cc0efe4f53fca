// Stand-in for the Box Android SDK's BoxSharedLink: the address an item is shared at.
package com.box.androidsdk.content.models;

import java.io.Serializable;

public class BoxSharedLink implements Serializable {
    private final String url;

    public BoxSharedLink(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
