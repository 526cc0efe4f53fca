// Stand-in for Login with Amazon's AmazonAuthorizationManager: signs in at once as LocalCloud.signedInAccount();
// the access token is that account's name.
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.os.Bundle;

import cloudstubs.LocalCloud;

public class AmazonAuthorizationManager {
    private final String account = LocalCloud.signedInAccount();

    public AmazonAuthorizationManager(Context context, Bundle options) {
    }

    public String getAccount() {
        return account;
    }

    /** Answers on the calling thread with the token under AuthzConstants.BUNDLE_KEY.TOKEN. */
    public void getToken(String[] scopes, AuthorizationListener listener) {
        Bundle response = new Bundle();
        response.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val, account);
        listener.onSuccess(response);
    }
}
