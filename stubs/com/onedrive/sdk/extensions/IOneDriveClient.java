// Stand-in for the OneDrive SDK 1.x client interface (implemented by OneDriveClient over a local folder).
package com.onedrive.sdk.extensions;

public interface IOneDriveClient {
    OneDriveClient.Drive getDrive();

    OneDriveClient.Authenticator getAuthenticator();
}
