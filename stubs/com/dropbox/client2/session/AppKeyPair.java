// Stand-in for Dropbox's AppKeyPair (app key and secret).
package com.dropbox.client2.session;

public class AppKeyPair {
    public final String key, secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
