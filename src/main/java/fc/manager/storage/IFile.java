/*
 * Abstract file handle used for local, content and cloud storage alike. It is Parcelable and
 * Serializable, and its identity is the absolute path. getFile maps a path string to a concrete
 * subclass by its prefix. The base class parcels the path, name, id, URI and account, compares
 * arrays by path or name, and resolves a storage base path. Subclasses supply nearly all file
 * behaviour.
 */
package fc.manager.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import fc.manager.utils.StorageManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;

public abstract class IFile implements Parcelable, Serializable {

    public static int THUMB_SIZE = 128;
    public static int IMAGE_SIZE = 500;
    protected String mAbsolutePath = "";
    protected String name;
    protected String docId;
    protected Uri uri;
    protected String account;
    protected String imageUri;
    protected String thumbnailUri;
    protected String mime;
    protected String parentId;
    protected String downloadUri;
    protected String webContentLink;
    protected long lastModified = 0;
    protected long size = 0;
    protected boolean exists = true;
    protected String md5;

    /**
     * Reads in exactly the order writeToParcel writes: path, name, id, URI string, account.
     * Changing one side requires the same change on the other. Only these five fields are restored
     * here; mime, size and the rest keep their defaults.
     */
    public IFile(Parcel in) {
        mAbsolutePath = in.readString();
        name = in.readString();
        docId = in.readString();
        // writeToParcel writes null when there is no uri
        String uriString = in.readString();
        uri = uriString != null ? Uri.parse(uriString) : null;
        account = in.readString();
    }

    public IFile() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes values from the getters, so whatever a subclass returns is what gets parceled, while
     * the constructor reads into the fields.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getAbsolutePath());
        out.writeString(getName());
        out.writeString(getId());
        if (getUri() != null) {
            out.writeString(getUri().toString());
        } else {
            out.writeString(null);
        }
        out.writeString(getAccount());
    }

    /**
     * Matches on exact absolute-path equality. A null array, element or target throws.
     */
    public static boolean containsPath(final IFile[] arr, final IFile targetValue) {
        boolean result = false;
        for (IFile s : arr) {
            if (s.getAbsolutePath().equals(targetValue.getAbsolutePath())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null name matches only a null target, and
     * the comparison is case-sensitive.
     */
    public static boolean containsName(final IFile[] arr, final String targetValue) {
        boolean result = false;
        for (IFile s : arr) {
            if (TextUtils.equals(s.getName(), targetValue)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Tests the cloud prefixes in turn, then the content and USB prefixes on Lollipop and later,
     * then the local forms. A cloud path that throws MalformedURLException drops out of the chain
     * and returns null, as does a null path. Before Lollipop, content-prefixed paths reach the
     * local branches instead.
     */
    public static IFile getFile(String path) {
        if (path != null && path.startsWith(DriveFile.PROTOCOL)) {
            try {
                return new DriveFile(path);
            } catch (MalformedURLException e) {
            }
        } else if (path != null && path.startsWith(DropboxFile.PROTOCOL)) {
            try {
                return new DropboxFile(path);
            } catch (MalformedURLException e) {
            }
        } else if (path != null && path.startsWith(AmazonFile.PROTOCOL)) {
            try {
                return new AmazonFile(path);
            } catch (MalformedURLException e) {
            }
        } else if (path != null && path.startsWith(OneDriveFile.PROTOCOL)) {
            try {
                return new OneDriveFile(path);
            } catch (MalformedURLException e) {
            }
        } else if (path != null && path.startsWith(BoxFile.PROTOCOL)) {
            try {
                return new BoxFile(path);
            } catch (MalformedURLException e) {
            }
        } else if (path != null && path.startsWith(FacebookFile.PROTOCOL)) {
            try {
                return new FacebookFile(path);
            } catch (MalformedURLException e) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (path != null
                && (path.startsWith(ContentFile.PROTOCOL_USB) || path.startsWith(ContentFile.PROTOCOL)))) {
            return new ContentFile(path);
        } else if (path != null) {
            if (path.startsWith("file")) {
                return new LocalFile(Uri.parse(path).getPath());
            } else if (path.contains(AudioFile.AUDIO)) {
                return new AudioFile(Uri.parse(path).getPath());
            } else {
                return new LocalFile(path);
            }
        }
        return null;
    }

    public abstract String getAbsolutePath();

    public abstract boolean canRead();

    public abstract boolean canShareLink();

    public abstract String getPublicLink(Context context);

    public abstract boolean canWrite();

    public abstract boolean canExecute();

    public abstract boolean isHidden();

    public abstract String getName();

    public abstract String getName(IFile destFolder);

    public abstract boolean isDirectory();

    public abstract boolean isFile();

    public abstract long lastModified();

    public abstract long length();

    public abstract boolean exists();

    public abstract IFile[] getFiles(Context context, FilenameFilter fileFilter);

    public abstract IFile[] getFiles(Context context);

    public abstract String getFileExtension();

    public String getId() {
        return docId;
    }

    public abstract Uri getUri();

    public abstract boolean isLocal();

    public abstract int getChildrenCount(boolean showHiddenFiles);

    public abstract long dirLength(Context context, SizeCalculatorListener sizeCalculatorListener);

    public abstract boolean delete(Context context);

    public abstract IFile mkdir(String name, Context context);

    public abstract String getParent(Context context);

    public abstract String getSpaceLeft(Context context, boolean update);

    public abstract int getBookmarkIcon(boolean lightTheme);

    public abstract boolean isRoot();

    public abstract boolean isReadOnlyStorage();

    public abstract InputStream getInputStream(Context context);

    public abstract boolean isSameAccount(IFile file);

    public abstract String getHost();

    /**
     * Remote files return their host. A local file returns the first secondary storage path that
     * its absolute path starts with. If the file is on no such path, the context is null or the
     * lookup throws, the result is File.separator, so "/sdcard/x" gives "/".
     */
    public String getStorageBasePath(Context c) {
        if (!isLocal()) {
            return getHost();
        } else if (c != null) {
            try {
                for (String path : StorageManager.getInstance().getSecondaryStoragePaths(c)) {
                    if (getAbsolutePath().startsWith(path)) {
                        return path;
                    }
                }
            } catch (Exception e) {
            }
        }
        return File.separator;
    }

    public abstract String getStorageName(Context context);

    public abstract boolean renameTo(Context context, String name);

    public abstract String getExtension();

    public abstract String getImageUri(int width, int height);

    public abstract String getThumbnailUri();

    public abstract String getAccount();

    public abstract String getMime();

    public abstract boolean isDescendant(Context context, IFile parentFolder);

    public abstract IFile getCache(Context context);

    public abstract boolean isCached(Context context);

    public abstract IFile getCacheFolder(Context context);

    @Override
    public boolean equals(Object obj) {
        // Equality ignores the subclass and compares absolute paths only, and hashCode agrees. Two
        // different handles to the same path therefore collapse into one entry in sets and maps.
        return obj instanceof IFile && getAbsolutePath().equals(((IFile) obj).getAbsolutePath());
    }

    @Override
    public int hashCode() {
        return getAbsolutePath().hashCode();
    }

    @Override
    public String toString() {
        return getAbsolutePath();
    }

    public abstract IFile[] search(Context context, String query, FilenameFilter filter, SearchProgressListener listener);

    public abstract IFile uploadFile(Context context, InputStream inputStream, IFile sourceFile,
                                     String name, FileUploadProgressListener listener);

    public abstract void update(Context context) throws Exception;

    public abstract String getMD5();
}
