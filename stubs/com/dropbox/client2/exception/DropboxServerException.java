// Stand-in for Dropbox's DropboxServerException: error holds the HTTP status (404: no such path, 403: already exists).
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
    public static final int _404_NOT_FOUND = 404;
    public final int error;

    public DropboxServerException(int error, Throwable cause) {
        super(cause);
        this.error = error;
    }
}
