// Stand-in for the Box Android SDK's BoxFolder model: a folder item.
package com.box.androidsdk.content.models;

public class BoxFolder extends BoxItem {
}
