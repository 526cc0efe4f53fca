// Stand-in for the Dropbox Core API v1 client: Dropbox paths name files in the signed-in account's local folder (cloudstubs.LocalCloud).
package com.dropbox.client2;

import cloudstubs.LocalCloud;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Each public call runs through op(), which requires a signed-in account and opens that account's
 * local folder instead of calling Dropbox's servers. It maps local failures to Dropbox errors: a
 * missing path becomes a 404 server error, an existing target a 403, and any other I/O failure a
 * plain DropboxException. Revisions are the file's modification time in hex, and only a file's
 * newest content is kept.
 */
public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    private static final int CHUNK = 4 * 1024 * 1024;
    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    private interface Op<T> {
        T run(LocalCloud c) throws IOException;
    }

    private <T> T op(Op<T> op) throws DropboxException {
        if (session.getAccount() == null)
            throw new DropboxException("Not signed in");
        try {
            return op.run(new LocalCloud("dropbox", session.getAccount()));
        } catch (FileNotFoundException | NoSuchFileException e) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, e);
        } catch (FileAlreadyExistsException e) {
            throw new DropboxServerException(403, e);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    private static Entry entry(LocalCloud c, File f, boolean list) throws IOException {
        Entry e = new Entry();
        e.path = "/" + c.rel(f);
        e.isDir = f.isDirectory();
        e.bytes = e.isDir ? 0 : f.length();
        e.modified = LocalCloud.date(f.lastModified(), "EEE, dd MMM yyyy HH:mm:ss Z");
        e.rev = Long.toHexString(f.lastModified());
        e.mimeType = LocalCloud.mime(f);
        // Dropbox gives a hash only to folders, as a digest of their listing; this stub gives
        // files an MD5 of their content and folders none.
        e.hash = e.isDir ? null : LocalCloud.md5(f);
        e.thumbExists = e.mimeType != null && e.mimeType.startsWith("image/");
        if (list && e.isDir) {
            e.contents = new ArrayList<>();
            for (File k : LocalCloud.children(f))
                e.contents.add(entry(c, k, false));
        }
        return e;
    }

    /** Where an upload lands: the path itself, or "name (n).ext" when another revision is there. */
    private static File target(LocalCloud c, String path, String parentRev) throws IOException {
        File f = c.file(path), first = f;
        String name = first.getName();
        int dot = name.lastIndexOf('.');
        for (int n = 1; f.exists() && !Long.toHexString(f.lastModified()).equals(parentRev); n++)
            f = new File(first.getParentFile(), dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
        return f;
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        // fileLimit, hash and rev are ignored here, so a listing is never refused for matching a
        // hash or being too long, and the current revision is always described.
        return op(c -> entry(c, c.existing(path), list));
    }

    public Entry createFolder(String path) throws DropboxException {
        return op(c -> entry(c, Files.createDirectory(c.file(path).toPath()).toFile(), false));
    }

    public void delete(String path) throws DropboxException {
        op(c -> {
            c.trash(c.existing(path));
            return null;
        });
    }

    public Entry move(String from, String to) throws DropboxException {
        return op(c -> entry(c, Files.move(c.existing(from).toPath(), c.file(to).toPath()).toFile(), false));
    }

    public Entry copy(String from, String to) throws DropboxException {
        return op(c -> {
            File t = c.file(to);
            LocalCloud.copy(c.existing(from), t);
            return entry(c, t, false);
        });
    }

    /** Entries under path whose names contain query, ignoring case; fileLimit 0 means no limit. */
    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws DropboxException {
        return op(c -> {
            List<Entry> found = new ArrayList<>();
            // includeDeleted is ignored, so deleted items are never among the results.
            for (File f : c.search(c.existing(path), query, new ArrayList<>()))
                if (fileLimit <= 0 || found.size() < fileLimit)
                    found.add(entry(c, f, false));
            return found;
        });
    }

    public Entry putFile(String path, InputStream in, long length, String parentRev, ProgressListener listener) throws DropboxException {
        return op(c -> {
            File t = target(c, path, parentRev);
            LocalCloud.write(in, t, length, listener == null ? null : listener::onProgress);
            return entry(c, t, false);
        });
    }

    public ChunkedUploader getChunkedUploader(InputStream in, long length) {
        return new ChunkedUploader(in, length);
    }

    public InputStream getFileStream(String path, String rev) throws DropboxException {
        // rev is ignored, so the current content is always read, where Dropbox can serve an older
        // revision.
        return op(c -> new FileInputStream(c.existing(path)));
    }

    public InputStream getThumbnailStream(String path, ThumbSize size, ThumbFormat format) throws DropboxException {
        // format is ignored.
        return op(c -> new ByteArrayInputStream(LocalCloud.thumbnail(c.existing(path), size.width, size.height)));
    }

    /** A link to the file itself on this machine. */
    public DropboxLink share(String path) throws DropboxException {
        return op(c -> {
            DropboxLink link = new DropboxLink();
            link.url = c.existing(path).toURI().toString();
            return link;
        });
    }

    /** Quota: the account folder's usage plus the free space of its disk. */
    public Account accountInfo() throws DropboxException {
        return op(c -> {
            Account a = new Account();
            // quotaShared stays 0, unlike Dropbox, which reports space used by shared folders
            // there; here all usage counts as normal quota.
            a.quotaNormal = c.used();
            a.quota = a.quotaNormal + c.free();
            return a;
        });
    }

    /** Reads the stream into a staging file one chunk per upload() call; finish() puts it in place. */
    public class ChunkedUploader {
        private final InputStream in;
        private final long length;
        private long offset;
        private boolean ended;
        private File part;

        ChunkedUploader(InputStream in, long length) {
            this.in = in;
            this.length = length;
        }

        public boolean isComplete() {
            return ended || offset >= length;
        }

        public void upload(ProgressListener listener) throws DropboxException {
            op(c -> {
                if (part == null)
                    part = c.staging();
                byte[] buf = new byte[(int) Math.max(1, Math.min(CHUNK, length - offset))];
                int n = in.read(buf);
                if (n < 0)
                    ended = true;
                else
                    try (OutputStream out = new FileOutputStream(part, true)) {
                        out.write(buf, 0, n);
                        offset += n;
                    }
                if (listener != null)
                    listener.onProgress(offset, length);
                return null;
            });
        }

        public Entry finish(String path, String parentRev) throws DropboxException {
            return op(c -> {
                File t = target(c, path, parentRev);
                Files.move(part.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return entry(c, t, false);
            });
        }
    }

    /**
     * Holds fewer fields than Dropbox's Entry, which also has a size text, an icon, a root and a
     * client modification time; isDeleted is never set here.
     */
    public static class Entry {
        public boolean isDir, isDeleted, thumbExists;
        public long bytes;
        public String path, modified, mimeType, hash, rev;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The parent folder with a trailing '/', "" for the root. */
        public String parentPath() {
            return "/".equals(path) ? "" : path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    public static class Account {
        public long quota, quotaNormal, quotaShared;
    }

    public static class DropboxLink {
        public String url;
    }

    public enum ThumbSize {
        ICON_64x64(64, 64), ICON_128x128(128, 128), BESTFIT_320x240(320, 240), BESTFIT_480x320(480, 320),
        BESTFIT_640x480(640, 480), BESTFIT_960x640(960, 640), BESTFIT_1024x768(1024, 768);

        final int width, height;

        ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public String toAPISize() {
            return width + "x" + height;
        }
    }

    public enum ThumbFormat {
        /**
         * Only PNG exists here; Dropbox also offers JPEG.
         */
        PNG
    }
}
