package fc.manager.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import fc.manager.FileExplorerApp;
import fc.manager.R;
import fc.manager.utils.FastDateFormat;
import fc.manager.utils.Tools;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFile extends IFile {

    /**
     * Doc id of the root. isRoot compares docId with this value, and albums take it as their
     * parentId, so their parent URI is the root.
     */
    public static final String FOLDER_ROOT = "me/albums";
    public static final String PROTOCOL = "facebook";
    /**
     * Reset at the start of each getFiles call and set by its callbacks when a response is null or
     * has an error; getFiles then returns null instead of an array.
     */
    boolean isGetFilesError = false;
    /**
     * Album photo count, read from the "count" field during a root listing; stays 0 for photos and
     * for objects built any other way.
     */
    int childrenCount = 0;
    /**
     * Shared by update and updatePhotoParent: each clears or checks it after its synchronous
     * request and throws if a callback set it.
     */
    boolean isUpdateError = false;

    public static Uri buildUri(String account, String id) {
        if (account == null || id == null) return null;
        return Uri.parse(PROTOCOL + "://" + account + "/" + id);
    }

    private FacebookFile(Uri uri) throws MalformedURLException {
        this(uri.toString());
    }

    public FacebookFile(String uri) throws MalformedURLException {
        try {
            final Uri u = Uri.parse(uri);
            this.account = u.getAuthority();
            this.docId = u.getPath().substring(1);
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(docId)) {
                throw new MalformedURLException();
            } else {
                this.uri = u;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new MalformedURLException();
        }
    }

    @Override
    public String getStorageName(Context c) {
        return c.getString(R.string.storage_facebook);
    }

    @Override
    public boolean delete(Context c) {
        return false;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public boolean isDirectory() {
        // mime decides the kind: albums get null and photos "image/jpg". An object parsed from a
        // URI but not yet updated also has no mime, so it reads as a directory.
        return isRoot() || TextUtils.isEmpty(mime);
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public String getAbsolutePath() {
        return uri.toString();
    }

    @Override
    public String getName() {
        // The root is always shown as "Facebook"; an item with no name gives an empty string.
        return isRoot() ? "Facebook" : !TextUtils.isEmpty(name) ? name : "";
    }

    @Override
    public String getName(IFile targetDir) {
        return getName();
    }

    /**
     * Uses parentId when it is known. Otherwise it looks up this path in the application file
     * cache, which update fills, and takes the cached object's parentId. A missing entry or any
     * other failure is printed and null is returned; the root also returns null.
     */
    @Override
    public String getParent(Context c) {
        String s = null;
        if (isRoot()) {
            s = null;
        } else if (!TextUtils.isEmpty(parentId)) {
            s = buildUri(account, parentId).toString();
        } else {
            try {
                FacebookFile cached = (FacebookFile) ((FileExplorerApp) c.getApplicationContext()).getFileCache().get(getAbsolutePath());
                if (cached.parentId != null) {
                    return buildUri(cached.account, cached.parentId).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    @Override
    public long length() {
        return size;
    }

    @Override
    public long dirLength(Context c, SizeCalculatorListener scl) {
        return 0;
    }

    @Override
    public IFile[] getFiles(Context c) {
        return getFiles(c, null);
    }

    /**
     * Rebuilds instances through the Parcel constructor, which leaves the restore work to the
     * IFile superclass.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        public IFile createFromParcel(Parcel in) {
            return new FacebookFile(in);
        }

        public IFile[] newArray(int size) {
            return new IFile[size];
        }
    };

    public FacebookFile(Parcel in) {
        super(in);
    }

    /**
     * Blocks until every page has been fetched, because each request and each follow-up page run
     * through executeAndWait.
     */
    @Override
    public IFile[] getFiles(Context c, FilenameFilter filter) {
        isGetFilesError = false;
        final ArrayList<IFile> iFiles = new ArrayList<>();
        // The SDK is initialised from the application context on every listing, before the current
        // access token is read for the request.
        FacebookSdk.sdkInitialize(c.getApplicationContext());
        try {
            Thread.sleep(200); // wait init
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The root lists the account's albums, up to 500 per page. Any other docId is treated as
        // an album and its photos are listed.
        if (isRoot()) {
            Bundle params = new Bundle();
            params.putString("fields", "count,name,created_time");
            params.putString("limit", "500");
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/albums",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            // A null or failed response marks the whole listing as failed. Items
                            // collected from earlier pages stay in the list, but getFiles still
                            // returns null.
                            if (response == null || (response != null && response.getError() != null)) {
                                isGetFilesError = true;
                                return;
                            }
                            try {
                                JSONArray jarray = response.getJSONObject().getJSONArray("data");
                                for (int i = 0; i < jarray.length(); i++) {
                                    JSONObject oneAlbum = jarray.getJSONObject(i);
                                    String album = oneAlbum.getString("name");
                                    String id = oneAlbum.getString("id");
                                    // Each album becomes a child URI under the same account. Its
                                    // null mime makes it a directory, and its parentId points back
                                    // to the root.
                                    FacebookFile ff = new FacebookFile(buildUri(account, id));
                                    ff.name = album;
                                    ff.mime = null;
                                    try {
                                        // A missing or unparseable created_time gives lastModified
                                        // 0 instead of dropping the album.
                                        Date d = FastDateFormat.getInstanceFacebook().parse(oneAlbum.getString("created_time"));
                                        ff.lastModified = d.getTime();
                                    } catch (Exception e) {
                                        ff.lastModified = 0;
                                    }
                                    ff.childrenCount = oneAlbum.optInt("count", 0);
                                    ff.parentId = FOLDER_ROOT;
                                    iFiles.add(ff);
                                }
                                // The next-page request reuses this same callback and runs
                                // synchronously inside it. Pages are therefore fetched recursively
                                // and appended to one shared list until the SDK reports no next
                                // page.
                                GraphRequest nextRequest = response
                                        .getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                                if (nextRequest != null) {
                                    nextRequest.setCallback(this);
                                    nextRequest.executeAndWait();
                                }
                            } catch (Exception e) {
                                // A JSON or parse failure on any page clears everything gathered,
                                // earlier pages included. It does not set the error flag, so
                                // getFiles returns an empty array rather than null.
                                iFiles.clear();
                            }
                        }
                    }
            ).executeAndWait();
        } else {
            Bundle params = new Bundle();
            params.putString("fields", "images,created_time,album");
            params.putString("limit", "500");
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + docId + "/photos",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            // Same failure handling as the album listing: the listing is flagged
                            // as failed and getFiles returns null.
                            if (response == null || (response != null && response.getError() != null)) {
                                isGetFilesError = true;
                                return;
                            }
                            try {
                                JSONObject json = response.getJSONObject();
                                JSONArray jarray = json.getJSONArray("data");
                                Tools.log("Facebook request complete. Data retrieved: " + jarray.length());
                                for (int i = 0; i < jarray.length(); i++) {
                                    JSONObject onePhoto = jarray.getJSONObject(i);
                                    String created_time = onePhoto.getString("created_time");
                                    final String id = onePhoto.getString("id");
                                    FacebookFile ff = new FacebookFile(buildUri(account, id));
                                    JSONArray images = onePhoto.getJSONArray("images");
                                    // The widest variant becomes imageUri and the narrowest
                                    // becomes the thumbnail; size_min 0 means none chosen yet, so
                                    // the first variant always sets it. For widths 720, 130 and
                                    // 960, imageUri is the 960 source and the thumbnail is the 130
                                    // source.
                                    for (int j = 0, current_size, size_max = 0, size_min = 0; j < images.length(); j++) {
                                        JSONObject oneSize = images.getJSONObject(j);
                                        current_size = oneSize.getInt("width");
                                        if (current_size > size_max) {
                                            ff.imageUri = oneSize.getString("source");
                                            // Size is an estimate from the pixel count, not a real
                                            // byte size. A 960x720 variant gives 960*720*8/8 =
                                            // 691200, times 0.15 = 103680.
                                            ff.size = (long) (oneSize.getInt("height") * oneSize.getInt("width") * 8 / 8 * 0.15);
                                            size_max = current_size;
                                        }
                                        if (current_size < size_min || size_min == 0) {
                                            ff.thumbnailUri = oneSize.getString("source");
                                            size_min = current_size;
                                        }
                                    }
                                    // The request asks for no name, so the name is the id plus
                                    // ".jpg". The fixed mime makes every photo a file.
                                    ff.name = id + ".jpg";
                                    ff.mime = "image/jpg";
                                    try {
                                        Date d = FastDateFormat.getInstanceFacebook().parse(created_time);
                                        ff.lastModified = d.getTime();
                                    } catch (Exception e) {
                                        ff.lastModified = 0;
                                    }
                                    // The parent comes from the photo's own album field in the
                                    // response.
                                    ff.parentId = onePhoto.getJSONObject("album").getString("id");
                                    iFiles.add(ff);
                                }
                                GraphRequest nextRequest = response
                                        .getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                                if (nextRequest != null) {
                                    Tools.log("Facebook requires next page request...");
                                    nextRequest.setCallback(this);
                                    nextRequest.executeAndWait();
                                }
                            } catch (Exception e) {
                                // Clears every photo gathered so far without setting the error
                                // flag, so getFiles returns an empty array.
                                iFiles.clear();
                            }
                        }
                    }
            ).executeAndWait();
        }
        // Only the callbacks set this flag, and all of them have finished by this point because
        // every request used executeAndWait.
        if (isGetFilesError) {
            Tools.log("Error while getting Facebook files");
            return null;
        }
        return iFiles.toArray(new IFile[iFiles.size()]);
    }

    @Override
    public IFile[] search(Context c, String query, FilenameFilter filter, SearchProgressListener spl) {
        return new IFile[0];
    }

    @Override
    public boolean renameTo(Context c, String name) {
        return false;
    }

    @Override
    public String getMime() {
        return mime;
    }

    /**
     * Ignores countAlsoHidden and returns the count captured during a root listing.
     */
    @Override
    public int getChildrenCount(boolean countAlsoHidden) {
        return childrenCount;
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getMD5() {
        return null;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public String getFileExtension() {
        // Every file reports "jpg", whatever its mime; directories report no extension.
        return isDirectory() ? "" : "jpg";
    }

    @Override
    public String getThumbnailUri() {
        return thumbnailUri;
    }

    @Override
    public String getImageUri(int width, int height) {
        // Ignores the requested size and returns the widest variant; null until a listing or
        // updatePhotoParent sets it.
        return imageUri;
    }

    @Override
    public boolean isRoot() {
        return TextUtils.equals(FOLDER_ROOT, docId);
    }

    @Override
    public IFile mkdir(String name, Context c) {
        return null;
    }

    /**
     * Refreshes this object's name, date, kind and parent, and for photos its image data too. The
     * object is then stored in the application file cache under its absolute path, so other
     * instances for the same URI can find its parentId through getParent. Any failure surfaces as
     * a plain Exception.
     */
    @Override
    public void update(final Context c) throws Exception {
        isUpdateError = false;
        FacebookSdk.sdkInitialize(c.getApplicationContext());
        try {
            Thread.sleep(200); // wait init
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Bundle params = new Bundle();
        params.putString("metadata", "1");
        params.putString("fields", "created_time,name,metadata.fields(type)");
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + docId,
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response == null || (response != null && response.getError() != null)) {
                            isUpdateError = true;
                            return;
                        }
                        try {
                            JSONObject json = response.getJSONObject();
                            // optString gives an empty string when the name is absent, and getName
                            // then reports "".
                            name = json.optString("name");
                            // A missing or unparseable date leaves the previous lastModified in
                            // place.
                            try {
                                String created_time = json.getString("created_time");
                                Date d = FastDateFormat.getInstanceFacebook().parse(created_time);
                                lastModified = d.getTime();
                            } catch (Exception e) {
                            }
                            String type = null;
                            JSONObject meta = json.optJSONObject("metadata");
                            if (meta != null) {
                                type = meta.optString("type");
                            }
                            // Only metadata type "photo" counts as a photo. Any other type,
                            // including a missing one, is treated as an album under the root.
                            // updatePhotoParent runs a second synchronous request inside this
                            // callback; if it throws, the catch below flags the update as failed
                            // and skips the cache put.
                            if (type != null && "photo".equals(type)) {
                                updatePhotoParent(c);
                                name = docId + ".jpg";
                                mime = "image/jpg";
                            } else {
                                parentId = FOLDER_ROOT;
                                mime = null;
                            }
                            ((FileExplorerApp) c.getApplicationContext()).getFileCache().put(getAbsolutePath(), FacebookFile.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                            isUpdateError = true;
                        }
                    }
                }
        ).executeAndWait();
        if (isUpdateError) {
            throw new Exception();
        }
    }

    /**
     * Reads the photo's album and image variants. parentId changes only when the response has an
     * album, and the image URL, thumbnail and size estimate follow the same widest/narrowest rule
     * as the photo listing.
     */
    private void updatePhotoParent(Context c) throws Exception {
        Bundle params = new Bundle();
        params.putString("fields", "album,images");
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + docId,
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response == null || (response != null && response.getError() != null)) {
                            isUpdateError = true;
                            return;
                        }
                        try {
                            JSONObject json = response.getJSONObject();
                            if (json.has("album")) {
                                parentId = json.getJSONObject("album").getString("id");
                            }
                            JSONArray images = json.getJSONArray("images");
                            for (int j = 0, current_size, size_max = 0, size_min = 0; j < images.length(); j++) {
                                JSONObject oneSize = images.getJSONObject(j);
                                current_size = oneSize.getInt("width");
                                if (current_size > size_max) {
                                    imageUri = oneSize.getString("source");
                                    size = (long) (oneSize.getInt("height") * oneSize.getInt("width") * 8 / 8 * 0.15);
                                    size_max = current_size;
                                }
                                if (current_size < size_min || size_min == 0) {
                                    thumbnailUri = oneSize.getString("source");
                                    size_min = current_size;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            isUpdateError = true;
                        }
                    }
                }
        ).executeAndWait();
        if (isUpdateError) {
            throw new Exception("Cannot get image size");
        }
    }

    /**
     * Only photos can be cached. The cached copy is the file named by getName inside
     * getCacheFolder, and it counts only if it exists as a file.
     */
    @Override
    public boolean isCached(Context c) {
        IFile cached = getCache(c);
        return !isDirectory() && cached != null && c != null && cached.isFile() && cached.exists();
    }

    @Override
    public IFile getCache(Context c) {
        try {
            // If getCacheFolder returns null, the dereference throws; the catch turns that into
            // null.
            File cached = new File(getCacheFolder(c).getAbsolutePath(), getName());
            return IFile.getFile(cached.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each object gets its own folder in the first external cache directory, named by the
     * account's md5 followed by docId. A .nomedia marker is created in the cache root, and failure
     * to create it is ignored. Any other failure prints and returns null.
     */
    @Override
    public IFile getCacheFolder(Context c) {
        try {
            File externalCacheDir = ContextCompat.getExternalCacheDirs(c)[0];
            if (!externalCacheDir.exists()) {
                externalCacheDir.mkdirs();
            }
            try {
                File noMedia = new File(externalCacheDir, ".nomedia");
                if (!noMedia.exists()) {
                    noMedia.createNewFile();
                }
            } catch (IOException e) {
            }
            File folder = new File(externalCacheDir, Tools.md5(getAccount()) + docId);
            return IFile.getFile(folder.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public IFile uploadFile(Context c, InputStream in, IFile file, String name, FileUploadProgressListener progressListener) {
        return null;
    }

    /**
     * Streams the widest variant's URL. When imageUri is null, the URL constructor throws and null
     * is returned.
     */
    @Override
    public InputStream getInputStream(Context c) {
        try {
            return new URL(getImageUri(0, 0)).openStream();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isDescendant(Context c, IFile file) {
        return false;
    }

    /**
     * Files from other storages are never the same account; an exception while comparing, such as
     * a null account, gives false.
     */
    @Override
    public boolean isSameAccount(IFile f) {
        try {
            return f instanceof FacebookFile && getAccount().equals(f.getAccount());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getPublicLink(Context c) {
        return null;
    }

    @Override
    public String getHost() {
        return buildUri(getAccount(), "").toString();
    }

    @Override
    public String getSpaceLeft(Context c, boolean update) {
        return c.getString(R.string.message_read_only);
    }

    @Override
    public String getExtension() {
        return null;
    }

    @Override
    public int getBookmarkIcon(boolean isLightTheme) {
        return R.drawable.ic_action_facebook;
    }

    @Override
    public boolean canShareLink() {
        return false;
    }

    @Override
    public boolean isReadOnlyStorage() {
        return true;
    }
}
