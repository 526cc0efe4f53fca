// Stand-in for the Box Android SDK's BoxUser: the signed-in user with the space of the account folder's disk.
package com.box.androidsdk.content.models;

public class BoxUser {
    private final String login;
    private final long spaceAmount, spaceUsed;

    public BoxUser(String login, long spaceAmount, long spaceUsed) {
        this.login = login;
        this.spaceAmount = spaceAmount;
        this.spaceUsed = spaceUsed;
    }

    public String getLogin() {
        return login;
    }

    public Long getSpaceAmount() {
        return spaceAmount;
    }

    public Long getSpaceUsed() {
        return spaceUsed;
    }
}
