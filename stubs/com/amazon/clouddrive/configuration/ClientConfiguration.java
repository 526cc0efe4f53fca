// Stand-in for Amazon Cloud Drive's ClientConfiguration (user agent).
package com.amazon.clouddrive.configuration;

public class ClientConfiguration {
    public ClientConfiguration(String userAgent) {
    }
}
