// Stand-in for the OneDrive SDK 1.x client and its request builders: the signed-in account's files live in a local
// folder (cloudstubs.LocalCloud); "root" is its top, other item ids encode the path. Sign-in is at once.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import cloudstubs.LocalCloud;

import com.onedrive.sdk.authentication.AccountType;
import com.onedrive.sdk.options.Option;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class OneDriveClient implements IOneDriveClient {
    private String account;

    private OneDriveClient(String account) {
        this.account = account;
    }

    public static class Builder {
        /** Signs in at once as LocalCloud.signedInAccount(). */
        public IOneDriveClient loginAndBuildClient(Activity activity) {
            return new OneDriveClient(LocalCloud.signedInAccount());
        }
    }

    @Override
    public Drive getDrive() {
        return new Drive();
    }

    @Override
    public Authenticator getAuthenticator() {
        return new Authenticator();
    }

    private LocalCloud cloud() throws IOException {
        // After logout every request throws IOException here; the SDK reports failures as its
        // unchecked ClientException instead.
        if (account == null)
            throw new IOException("Signed out");
        return new LocalCloud("onedrive", account);
    }

    /** ref is an item id, optionally followed by "/child name". */
    private static File resolve(LocalCloud c, String ref, boolean mustExist) throws IOException {
        int slash = ref.indexOf('/');
        String id = slash < 0 ? ref : ref.substring(0, slash);
        String rel = ("root".equals(id) ? "" : LocalCloud.path(id)) + (slash < 0 ? "" : ref.substring(slash));
        return mustExist ? c.existing(rel) : c.file(rel);
    }

    private static Item item(LocalCloud c, File f, boolean withChildren) throws IOException {
        Item i = new Item();
        String rel = c.rel(f);
        i.id = rel.isEmpty() ? "root" : LocalCloud.id(rel);
        i.name = f.getName();
        if (f.isDirectory())
            i.folder = new Folder();
        else
            i.file = new com.onedrive.sdk.extensions.File();
        i.size = LocalCloud.size(f);
        i.lastModifiedDateTime = Calendar.getInstance();
        i.lastModifiedDateTime.setTimeInMillis(f.lastModified());
        if (withChildren && f.isDirectory()) {
            // All children go in one page with no next page, whereas OneDrive splits large folders
            // into pages.
            List<Item> page = new ArrayList<>();
            for (File k : LocalCloud.children(f))
                page.add(item(c, k, false));
            i.children = new Item.Page(page);
        }
        return i;
    }

    public class Authenticator {
        public void logout() {
            account = null;
        }

        public AccountInfo getAccountInfo() {
            return new AccountInfo();
        }
    }

    public static class AccountInfo {
        public AccountType getAccountType() {
            return AccountType.MicrosoftAccount;
        }
    }

    public class Drive {
        /** The drive's id (getDrive().buildRequest().get().id): the signed-in account. */
        public final String id = account;

        public Drive buildRequest() {
            return this;
        }

        public Drive get() {
            return this;
        }

        public ItemRequestBuilder getItems(String id) {
            return new ItemRequestBuilder(id);
        }
    }

    public class ItemRequestBuilder {
        private final String ref;

        ItemRequestBuilder(String ref) {
            this.ref = ref;
        }

        public ItemRequest buildRequest() {
            return new ItemRequest(ref);
        }

        public ChildrenRequestBuilder getChildren() {
            return new ChildrenRequestBuilder(ref);
        }

        public StreamRequestBuilder getContent() {
            return new StreamRequestBuilder(ref, 0);
        }

        /**
         * The thumbnail set id is ignored; every set yields the item's own image.
         */
        public ThumbnailRequestBuilder getThumbnails(String set) {
            return new ThumbnailRequestBuilder(ref);
        }
    }

    public class ChildrenRequestBuilder {
        private final String ref;

        ChildrenRequestBuilder(String ref) {
            this.ref = ref;
        }

        public ItemRequest buildRequest() {
            return new ItemRequest(ref);
        }

        /** The child with this name. */
        public ItemRequestBuilder byId(String name) {
            return new ItemRequestBuilder(ref + "/" + name);
        }
    }

    public class ItemRequest {
        private final String ref;
        private boolean children;

        ItemRequest(String ref) {
            this.ref = ref;
        }

        public ItemRequest expand(String options) {
            // Only children is understood; other expand options, such as thumbnails, are ignored,
            // unlike the service.
            children = options.contains("children");
            return this;
        }

        public Item get() throws IOException {
            LocalCloud c = cloud();
            return item(c, resolve(c, ref, true), children);
        }

        public void delete() throws IOException {
            LocalCloud c = cloud();
            c.trash(resolve(c, ref, true));
        }

        /** Renames the item to changes.name. */
        public Item update(Item changes) throws IOException {
            LocalCloud c = cloud();
            File f = resolve(c, ref, true);
            // Other changes, such as a new parentReference, are ignored, though OneDrive applies
            // them.
            if (changes.name != null && !changes.name.equals(f.getName()))
                f = Files.move(f.toPath(), c.child(f.getParentFile(), changes.name).toPath()).toFile();
            return item(c, f, false);
        }

        /** Creates a child folder (or empty file) of this item; fails if the name is taken. */
        public Item create(Item child) throws IOException {
            LocalCloud c = cloud();
            File f = c.child(resolve(c, ref, true), child.name);
            if (child.folder != null)
                Files.createDirectory(f.toPath());
            else
                Files.createFile(f.toPath());
            return item(c, f, false);
        }
    }

    public class ThumbnailRequestBuilder {
        private final String ref;
        private int px = 800;

        ThumbnailRequestBuilder(String ref) {
            this.ref = ref;
        }

        public ThumbnailRequestBuilder getThumbnailSize(String size) {
            px = "small".equals(size) ? 96 : "medium".equals(size) ? 176 : 800;
            return this;
        }

        public StreamRequestBuilder getContent() {
            return new StreamRequestBuilder(ref, px);
        }
    }

    public class StreamRequestBuilder {
        private final String ref;
        private final int px;

        StreamRequestBuilder(String ref, int px) {
            this.ref = ref;
            this.px = px;
        }

        public StreamRequest buildRequest() {
            return buildRequest(Collections.<Option>emptyList());
        }

        public StreamRequest buildRequest(List<Option> options) {
            return new StreamRequest(ref, px, options);
        }
    }

    /** The item's bytes, or its image scaled to px when px > 0. */
    public class StreamRequest {
        private final String ref;
        private final int px;
        private final List<Option> options;

        StreamRequest(String ref, int px, List<Option> options) {
            this.ref = ref;
            this.px = px;
            this.options = options;
        }

        public InputStream get() throws IOException {
            File f = resolve(cloud(), ref, true);
            return px > 0 ? new ByteArrayInputStream(LocalCloud.thumbnail(f, px, px)) : new FileInputStream(f);
        }

        /** Writes the content; "@name.conflictBehavior" "fail" refuses an existing item, otherwise it is replaced. */
        public Item put(byte[] bytes) throws IOException {
            LocalCloud c = cloud();
            File f = resolve(c, ref, false);
            // A rename behavior is handled as replace, overwriting the item, where OneDrive would
            // pick a new name.
            for (Option o : options)
                if ("@name.conflictBehavior".equals(o.getName()) && "fail".equals(o.getValue()) && f.exists())
                    throw new FileAlreadyExistsException(f.getName());
            Files.write(f.toPath(), bytes);
            return item(c, f, false);
        }
    }
}
