// Stand-in for the Box Android SDK's BoxFile model: a file item.
package com.box.androidsdk.content.models;

public class BoxFile extends BoxItem {
}
