// Stand-in for Dropbox's AndroidAuthSession: the access token names the local account (cloudstubs.LocalCloud); OAuth signs in at once.
package com.dropbox.client2.android;

import android.content.Context;

import cloudstubs.LocalCloud;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
    private String token;
    private AccessTokenPair pair;

    public AndroidAuthSession(AppKeyPair appKeys) {
    }

    public void setOAuth2AccessToken(String token) {
        this.token = token;
    }

    public void setAccessTokenPair(AccessTokenPair pair) {
        this.pair = pair;
    }

    /** Signs in at once as LocalCloud.signedInAccount(); the token is that account's name. */
    public void startOAuth2Authentication(Context context) {
        token = LocalCloud.signedInAccount();
    }

    public boolean authenticationSuccessful() {
        return token != null;
    }

    public void finishAuthentication() {
        if (token == null)
            throw new IllegalStateException("Authentication was not started");
    }

    public String getOAuth2AccessToken() {
        return token;
    }

    public String getAccount() {
        return token != null ? token : pair != null ? pair.key : null;
    }
}
