// Stand-in for Amazon Cloud Drive's AccountConfiguration.
package com.amazon.clouddrive.configuration;

import com.amazon.clouddrive.auth.AmazonAuthorizationConnectionFactory;

public class AccountConfiguration {
    public final AmazonAuthorizationConnectionFactory factory;

    public AccountConfiguration(AmazonAuthorizationConnectionFactory factory) {
        this.factory = factory;
    }
}
