// Stand-in for the Box Android SDK's BoxUser: the signed-in user with the space of the account folder's disk.
package com.box.androidsdk.content.models;

public class BoxUser {
    private final long spaceAmount, spaceUsed;

    public BoxUser(long spaceAmount, long spaceUsed) {
        this.spaceAmount = spaceAmount;
        this.spaceUsed = spaceUsed;
    }

    public Long getSpaceAmount() {
        return spaceAmount;
    }

    public Long getSpaceUsed() {
        return spaceUsed;
    }
}
