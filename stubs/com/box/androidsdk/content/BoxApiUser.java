// Stand-in for the Box Android SDK's BoxApiUser: the signed-in user, with the space used by the account folder and
// the space left on its disk.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxRequest;

import cloudstubs.LocalCloud;

public class BoxApiUser {
    private final BoxSession session;

    public BoxApiUser(BoxSession session) {
        this.session = session;
    }

    public BoxRequest<BoxUser> getCurrentUserInfoRequest() {
        return new BoxRequest<>(l -> {
            LocalCloud cloud = session.cloud();
            return new BoxUser(cloud.used() + cloud.free(), cloud.used());
        });
    }
}
