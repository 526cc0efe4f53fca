// Stand-in for the OneDrive SDK's File facet: set on an Item when it is a file.
package com.onedrive.sdk.extensions;

public class File {
}
