// Stand-in for Amazon Cloud Drive's connection factory: ties the client to a Login with Amazon manager's account.
package com.amazon.clouddrive.auth;

import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;

public class AmazonAuthorizationConnectionFactory {
    public final AmazonAuthorizationManager manager;

    public AmazonAuthorizationConnectionFactory(AmazonAuthorizationManager manager, String[] scopes) {
        this.manager = manager;
    }
}
