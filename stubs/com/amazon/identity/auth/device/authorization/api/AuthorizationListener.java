// Stand-in for Login with Amazon's AuthorizationListener.
package com.amazon.identity.auth.device.authorization.api;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface AuthorizationListener {
    void onSuccess(Bundle response);

    void onError(AuthError error);

    void onCancel(Bundle cause);
}
