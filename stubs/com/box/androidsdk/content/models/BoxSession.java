// Stand-in for the Box Android SDK's BoxSession: one Box user's sign-in. authenticate() signs in at once as the user
// named to the constructor or, without one, as cloudstubs.LocalCloud.signedInAccount() (system property
// stubs.cloud.account); the user's files live in <stubs.cloud.dir>/box/<user>/. After logout() every request fails.
package com.box.androidsdk.content.models;

import android.content.Context;

import cloudstubs.LocalCloud;

import java.io.IOException;

public class BoxSession {
    private String userId;
    private boolean loggedOut;

    public BoxSession(Context context) {
    }

    public BoxSession(Context context, String userId) {
        this.userId = userId;
    }

    public void authenticate() {
        if (userId == null)
            userId = LocalCloud.signedInAccount();
        loggedOut = false;
    }

    public String getUserId() {
        return userId;
    }

    public void logout() {
        loggedOut = true;
    }

    /** The signed-in user's folder, for the request stand-ins. */
    public LocalCloud cloud() throws IOException {
        if (userId == null || loggedOut)
            throw new IOException("Not signed in to Box");
        return new LocalCloud("box", userId);
    }
}
