// Stand-in for the OneDrive SDK's Folder facet: set on an Item when it is a folder.
package com.onedrive.sdk.extensions;

public class Folder {
}
