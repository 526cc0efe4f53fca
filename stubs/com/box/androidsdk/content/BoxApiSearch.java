// Stand-in for the Box Android SDK's BoxApiSearch: items of the account whose name contains the query.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

import cloudstubs.LocalCloud;

import java.util.ArrayList;

/**
 * Matches names only, under the whole account folder, unlike Box, which also searches file content
 * and pages its results.
 */
public class BoxApiSearch {
    private final BoxSession session;

    public BoxApiSearch(BoxSession session) {
        this.session = session;
    }

    public BoxRequest<BoxIteratorItems> getSearchRequest(final String query) {
        return new BoxRequest<>(l -> {
            LocalCloud cloud = session.cloud();
            BoxIteratorItems items = new BoxIteratorItems();
            for (java.io.File f : cloud.search(cloud.root, query, new ArrayList<java.io.File>()))
                items.add(BoxItem.of(cloud, f));
            return items;
        });
    }
}
