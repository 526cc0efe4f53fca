// Stand-in for Google Play services' GoogleAuthUtil (called by google-api-client-android's GoogleAccountCredential):
// signs in at once, with no network, handing back a token made from the account name.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    /** The token is "token-" followed by the account name, so a local server can tell whose it is. */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null)
            throw new GoogleAuthException("No account selected");
        return "token-" + accountName;
    }

    /** Tokens are made, not stored, so there is nothing to forget. */
    public static void invalidateToken(Context context, String token) {
    }
}
