// Stand-in for the Box Android SDK's BoxIteratorItems: the items of a folder listing or a search.
package com.box.androidsdk.content.models;

import java.util.ArrayList;

public class BoxIteratorItems extends ArrayList<BoxItem> {
}
