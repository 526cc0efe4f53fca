// Stand-in for the OneDrive SDK's Item: an item's metadata as public fields.
package com.onedrive.sdk.extensions;

import java.util.Calendar;
import java.util.List;

public class Item {
    public String id, name;
    public File file;
    public Folder folder;
    public Long size;
    public Calendar lastModifiedDateTime;
    public Page children;

    public static class Page {
        private final List<Item> items;

        public Page(List<Item> items) {
            this.items = items;
        }

        public List<Item> getCurrentPage() {
            return items;
        }
    }
}
