// Stand-in for Dropbox's OAuth1 AccessTokenPair; its key names the local account.
package com.dropbox.client2.session;

public class AccessTokenPair {
    public final String key, secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
