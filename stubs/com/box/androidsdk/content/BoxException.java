// Stand-in for the Box Android SDK's BoxException: a failed Box request.
package com.box.androidsdk.content;

public class BoxException extends Exception {
    public BoxException(String message, Throwable cause) {
        super(message, cause);
    }
}
