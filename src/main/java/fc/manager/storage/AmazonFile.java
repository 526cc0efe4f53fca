package fc.manager.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.amazon.clouddrive.AmazonCloudDriveClient;
import com.amazon.clouddrive.auth.AmazonAuthorizationConnectionFactory;
import com.amazon.clouddrive.configuration.AccountConfiguration;
import com.amazon.clouddrive.configuration.ClientConfiguration;
import com.amazon.clouddrive.handlers.AsyncHandler;
import com.amazon.clouddrive.handlers.ProgressListener;
import com.amazon.clouddrive.internal.utils.Closer;
import com.amazon.clouddrive.model.CreateNodeRequest;
import com.amazon.clouddrive.model.DownloadFileRequest;
import com.amazon.clouddrive.model.GetNodeRequest;
import com.amazon.clouddrive.model.ListChildrenRequest;
import com.amazon.clouddrive.model.ListChildrenResponse;
import com.amazon.clouddrive.model.ListNodesRequest;
import com.amazon.clouddrive.model.ListNodesResponse;
import com.amazon.clouddrive.model.MoveNodeToTrashRequest;
import com.amazon.clouddrive.model.Node;
import com.amazon.clouddrive.model.Suppress;
import com.amazon.clouddrive.model.UpdateNodeRequest;
import com.amazon.clouddrive.model.UploadFileRequest;
import com.amazon.clouddrive.model.UploadFileResponse;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;

import fc.manager.FileExplorerApp;
import fc.manager.R;
import fc.manager.utils.Prefs;
import fc.manager.utils.Tools;
import fc.manager.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FilenameUtils;

public class AmazonFile extends IFile {
    /**
     * The Parcel constructor only calls super, so mNode starts null in a rebuilt instance and
     * node-based accessors need update() first.
     */
    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {

        @Override
        public IFile createFromParcel(Parcel source) {
            return new AmazonFile(source);
        }

        @Override
        public IFile[] newArray(int size) {
            return new IFile[size];
        }
    };
    public static final String PROTOCOL = "amazon";
    public static final String ROOT_ID = "";
    /**
     * initAccount builds a client only when this flag is true in the private preference file named
     * below.
     */
    static String KEY_AUTHENTICATED = "authenticated";
    static String SHARED_PREFERENCE_FILE = "shared_preferences";
    /**
     * These scopes are used both for the connection factory and for the token request.
     */
    static String[] APP_SCOPES = {"profile", "clouddrive:read_image", "clouddrive:write"};
    static String USER_AGENT = "FileExplorer" + "/" + "1.0";
    /**
     * Static, shared by all instances, and replaced each time initAccount finds no client for an
     * account.
     */
    static AmazonAuthorizationManager mAuthManager;
    /**
     * Metadata of this node; null until update() or addChildren() fills it.
     */
    private Node mNode;

    public static Uri buildUri(String userId, String docId) {
        if (userId == null || docId == null) {
            return null;
        } else {
            // amazon://<account>:443/<nodeId>
            Uri uri = Uri.parse(PROTOCOL + "://" + userId + ":443/" + docId);
            return uri;
        }
    }

    private AmazonFile(Uri uri) throws MalformedURLException {
        setUri(uri.toString());
    }

    public AmazonFile(String uri) throws MalformedURLException {
        setUri(uri);
    }

    private void setUri(String uri) throws MalformedURLException {
        try {
            Uri u = Uri.parse(uri);
            String auth = u.getAuthority();
            account = auth.substring(0, auth.length() - 4);
            docId = u.getPath();
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(docId))
                throw new MalformedURLException();
            docId = docId.replace("/", "");
            parentId = docId;
            this.uri = u;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MalformedURLException();
        }
    }

    /**
     * Recreate an object from Parcel
     *
     * @param in
     */
    public AmazonFile(Parcel in) {
        super(in);
    }

    @Override
    public String getStorageName(Context c) {
        return c.getString(R.string.storage_amazon);
    }

    @Override
    public boolean delete(Context c) {
        boolean deleted = false;
        try {
            AmazonCloudDrive mApi = initAccount(c, account);
            MoveNodeToTrashRequest request = new MoveNodeToTrashRequest(mNode.getId());
            mApi.moveNodeToTrash(request);
            deleted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isFile() {
        return mNode != null && "FILE".equals(mNode.getKind());
    }

    @Override
    public boolean isDirectory() {
        // An instance without a loaded node counts as a folder.
        return mNode != null ? "FOLDER".equals(mNode.getKind()) : true;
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
        // The root is named "Amazon"; any other node takes its node name, or "" when not loaded.
        return "".equals(docId) ? "Amazon" : mNode != null && !TextUtils.isEmpty(mNode.getName()) ? mNode.getName() : "";
    }

    @Override
    public String getName(IFile targetDir) {
        return getName();
    }

    @Override
    public String getParent(Context c) {
        // Builds the URI of the node's first parent; the root and unloaded instances give null.
        return !"".equals(docId) && mNode != null && !TextUtils.isEmpty(mNode.getId()) ? PROTOCOL + "://" + account + ":443/" + mNode.getParents().get(0) : null;
    }

    @Override
    public long lastModified() {
        try {
            if (mNode != null) {
                // Text after the milliseconds is not read, and the time is taken in UTC, as the
                // service gives it. Any parse failure gives 0.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = df.parse(mNode.getModifiedDate());
                return date.getTime();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public long length() {
        // Remote size from the node's content properties; 0 when not loaded.
        return mNode != null ? mNode.getContentProperties().getSize() : 0;
    }

    @Override
    public long dirLength(Context c, SizeCalculatorListener scl) {

        if (isRoot()) {

        }

        if (mNode != null) {
            try {
                if (isDirectory()) {
                    long total = 0;
                    IFile[] files = getFiles(c);
                    for (IFile f : files) {
                        if (scl != null && scl.isCancelled())
                            return total;

                        if (f.isDirectory()) {
                            total += f.dirLength(c, scl);
                        } else {
                            total += f.length();
                        }
                    }
                    return total;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public IFile[] getFiles(Context c) {
        return getFiles(c, null);
    }

    @Override
    public IFile[] getFiles(Context c, FilenameFilter filter) {
        IFile[] files = null;
        ArrayList<IFile> iFiles = new ArrayList<IFile>();
        String nextToken = null;
        try {
            AmazonCloudDrive mApi = initAccount(c, account);
            do {
                // parentId, not docId, is listed: for the root, update() sets parentId to the real
                // root node id, while docId stays "".
                ListChildrenRequest listChildrenRequest = new ListChildrenRequest(parentId);
                listChildrenRequest.setStartToken(nextToken);
                ListChildrenResponse response = mApi.listChildren(listChildrenRequest);
                nextToken = response.getNextToken();
                addChildren(filter, iFiles, response.getData());
            } while (nextToken != null);
            files = iFiles.toArray(new IFile[iFiles.size()]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    public Node getNode() {
        return mNode;
    }

    /**
     * Children get their Node straight from the listing, so they need no update(). The filter is
     * called with a null directory and only the name.
     */
    private ArrayList<IFile> addChildren(FilenameFilter filter, ArrayList<IFile> result, List<Node> nodes) throws MalformedURLException {
        for (final Node node : nodes) {
            AmazonFile child = new AmazonFile(buildUri(account, node.getId()));
            child.parentId = node.getParents().get(0);
            child.name = node.getName();
            child.docId = node.getId();
            child.mNode = node;
            if (filter == null) {
                result.add(child);
            } else {
                if (filter.accept(null, child.getName())) {
                    result.add(child);
                }
            }
            Tools.log("Amazon file: " + child.getName());
        }
        return result;
    }

    /**
     * Looks up the client the application holds for this account. On a miss, it makes a new auth
     * manager and builds a client only if the authenticated flag is set. It then asks for a token
     * asynchronously (TokenListener stores it) and hands the client to the application, possibly
     * null. A null return makes the caller's next call throw, which each caller catches.
     */
    public static AmazonCloudDrive initAccount(Context c, String userid) throws Exception {
        AmazonCloudDrive client = ((FileExplorerApp) c.getApplicationContext()).getAmazonService(userid);
        if (client == null) {
            mAuthManager = new AmazonAuthorizationManager(FileExplorerApp.context, Bundle.EMPTY);
            SharedPreferences sharedPrefs = FileExplorerApp.context.getSharedPreferences(
                    SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
            if (sharedPrefs.getBoolean(KEY_AUTHENTICATED, false)) {
                client = new AmazonCloudDriveClient(new AccountConfiguration(
                        new AmazonAuthorizationConnectionFactory(mAuthManager, APP_SCOPES)),
                        new ClientConfiguration(USER_AGENT));
            }
            mAuthManager.getToken(APP_SCOPES, new TokenListener());
            ((FileExplorerApp) c.getApplicationContext()).addAmazonService(userid, client);
        }
        return client;
    }

    @Override
    public IFile[] search(Context c, String query, FilenameFilter filter, SearchProgressListener spl) {
        return new IFile[0];
    }

    @Override
    public boolean renameTo(Context c, String name) {
        boolean result = false;
        try {
            String path = FilenameUtils.getPathNoEndSeparator(docId); //strip out the last occurrence
            String pathNew = path + File.separator + name;
            if (!FilenameUtils.equalsNormalizedOnSystem(docId, pathNew) && !name.toLowerCase(Locale.US).equals(getName().toLowerCase(Locale.US))) {
                AmazonCloudDrive mApi = initAccount(c, account);
                UpdateNodeRequest updateNodeRequest = new UpdateNodeRequest(mNode.getId());
                updateNodeRequest.withName(name);
                mApi.updateNode(updateNodeRequest);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getMime() {
        return mNode.getContentProperties().getContentType();
    }

    @Override
    public int getChildrenCount(boolean countAlsoHidden) {
        return 0;
    }

    @Override
    public boolean canWrite() {
        return true;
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
        return !"FOLDER".equals(mNode.getKind()) ? mNode.getContentProperties().getMd5() : null;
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
        return isDirectory() ? "" : FilenameUtils.getExtension(getName());
    }

    @Override
    public String getThumbnailUri() {
        return null;
    }

    @Override
    public String getImageUri(int w, int h) {
        return null;
    }

    @Override
    public boolean isRoot() {
        return "".equals(docId.replace("/", ""));
    }

    @Override
    public IFile mkdir(String name, Context c) {
        try {
            if (isDirectory()) {
                AmazonCloudDrive mApi = initAccount(c, account);
                List<String> parents = new ArrayList<String>();
                parents.add(parentId);
                CreateNodeRequest nodeRequest = new CreateNodeRequest(name, "FOLDER");
                nodeRequest.setParents(parents);
                Node created = mApi.createNode(nodeRequest);
                return IFile.getFile(buildUri(getAccount(), created.getId()).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void loadRootNode(AmazonCloudDrive mApi, Context c) throws Exception {
        ListNodesRequest listNodesRequest = new ListNodesRequest();
        // Asks only for the root node. The result arrives on a callback, which is awaited so that
        // mNode and parentId are set when update returns; a failure is thrown from here.
        final CountDownLatch answered = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        String filters = "isRoot:true";
        listNodesRequest.setFilters(filters);
        mApi.listNodesAsync(listNodesRequest, new AsyncHandler<ListNodesRequest, ListNodesResponse>() {
            @Override
            public void onError(ListNodesRequest request, Exception exception) {
                exception.printStackTrace();
                failure[0] = exception;
                answered.countDown();
            }

            @Override
            public void onCanceled(ListNodesRequest request) {
                // Cancellation releases the wait with no failure recorded, so update() returns
                // with mNode unchanged.
                answered.countDown();
            }

            @Override
            public void onSuccess(ListNodesRequest request, ListNodesResponse response) {
                try {
                    List<Node> nodes = response.getData();
                    // The first returned node is taken as root. An empty list throws here, but
                    // finally still releases the latch, so await returns and no failure is
                    // recorded.
                    mNode = nodes.get(0);
                    parentId = mNode.getId();
                    name = mNode.getName();
                } finally {
                    answered.countDown();
                }
            }
        });
        // Blocks the calling thread until one of the three callbacks counts down.
        answered.await();
        if (failure[0] != null)
            throw failure[0];
    }

    @Override
    public void update(Context c) throws Exception {
        AmazonCloudDrive mApi = initAccount(c, account);
        String host = PROTOCOL + "://" + account + ":443/"; //standard format
        String nodeId = getUri().toString().replace(host, ""); //nodeId
        if(nodeId.equals("")) {
            loadRootNode(mApi, c);
        } else {
            docId = nodeId;
            try {
                mNode = mApi.getNode(new GetNodeRequest(nodeId));
            } catch (Exception e) {
                // A failed lookup reaches the caller, and the file is not put in the cache.
                throw e;
            }
        }
        ((FileExplorerApp) c.getApplicationContext()).getFileCache().put(getAbsolutePath(), this);
    }

    @Override
    public boolean isCached(Context c) {
        IFile cached = getCache(c);
        return !isDirectory() && cached != null && c != null && cached.isFile() && cached.exists() && length() == cached.length();
    }

    @Override
    public IFile getCache(Context c) {
        IFile file = null;
        try {
            File cached = childFile(new File(getCacheFolder(c).getAbsolutePath()), getName());
            file = IFile.getFile(cached.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    // uses Nomedia empty file to always hide the folder from gallery and media apps
    @Override
    public IFile getCacheFolder(Context c) {
        IFile file = null;
        try {
            File cache = ContextCompat.getExternalCacheDirs(c)[0];

            if (!cache.exists())
                cache.mkdirs();
            try {
                File nomedia = new File(cache, ".nomedia");
                if (!nomedia.exists())
                    nomedia.createNewFile();
            } catch (IOException e) {
            }
            String path = FilenameUtils.getPathNoEndSeparator(docId);// strips out the last occurrence
            File folder = new File(cache, Tools.md5(getAccount()) + path + File.separator + getMD5());
            file = IFile.getFile(folder.getAbsolutePath());
        } catch (Exception e) {
        }
        return file;
    }

    @Override
    public IFile uploadFile(Context c, InputStream in, IFile file, String name, FileUploadProgressListener progressListener) {
        IFile uploaded = null;
        try {
            AmazonCloudDrive mApi = initAccount(c, account);
            List<String> parents = new ArrayList<String>();
            parents.add(parentId);
            File f = new File(file.getAbsolutePath());
            UploadFileRequest uploadFileRequest = new UploadFileRequest(name, in, f.length());
            uploadFileRequest.setParents(parents);
            uploadFileRequest.setSuppress(Suppress.Deduplication);
            ProgressListener ignoreProgress = new ProgressListener() {
                @Override
                public void onProgress(long bytesTransferred, long totalBytes) {

                }
            };
            UploadFileResponse response = mApi.uploadFile(uploadFileRequest, ignoreProgress);
            String id = response.getId();
            uploaded = IFile.getFile(buildUri(getAccount(), id).toString());
            return uploaded;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public InputStream getInputStream(Context c) {
        FileInputStream fs = null;
        OutputStream outputStream = null;
        try {
            AmazonCloudDrive mApi = initAccount(c, account);
            File f = childFile(new File(BoxFile.getDownloadPath()), mNode.getName());
            outputStream = new FileOutputStream(f);
            DownloadFileRequest downloadFileRequest = new DownloadFileRequest(mNode.getId(), outputStream);
            mApi.downloadFile(downloadFileRequest, null);
            fs = new FileInputStream(f);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Closer.closeQuietly(outputStream);
        }
        return fs;
    }


    /**
     * Loads the node behind path remotely, then downloads a version limited to IMAGE_SIZE into the
     * thumbnail folder. A path of another storage fails the cast, which is caught and gives null.
     */
    public static InputStream getThumbnailImage(Context c, String path) {
        FileInputStream fs = null;
        OutputStream outputStream = null;
        try {
            IFile df = getFile(path);
            df.update(c);
            AmazonFile f = (AmazonFile) df;
            AmazonCloudDrive mApi = initAccount(c, df.getAccount());
            File file = childFile(new File(Utils.getPathThumnail()), f.getNode().getName());
            outputStream = new FileOutputStream(file);
            DownloadFileRequest downloadFileRequest = new DownloadFileRequest(f.getNode().getId(), outputStream);
            downloadFileRequest.setViewBox(IMAGE_SIZE);
            mApi.downloadFile(downloadFileRequest, null);
            fs = new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Closer.closeQuietly(outputStream);
        }
        return fs;
    }

    @Override
    public boolean isDescendant(Context c, IFile base) {
        boolean result = false;
        if (base instanceof AmazonFile) {
            try {
                base.update(c);
                IFile parentFile = this;
                while (parentFile != null) {
                    parentFile.update(c);
                    if (base.getAbsolutePath().equals(parentFile.getAbsolutePath())) {
                        return true;
                    }
                    parentFile = IFile.getFile(parentFile.getParent(c));
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    @Override
    public boolean isSameAccount(IFile f) {
        boolean result = false;
        try {
            if (f instanceof AmazonFile && getAccount().equals(f.getAccount())) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public String getPublicLink(final Context c) {
        return null;
    }


    @Override
    public String getHost() {
        return buildUri(getAccount(), "").toString();
    }

    @Override
    public String getSpaceLeft(Context c, boolean update) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        String text = settings.getString("bookmark:" + PROTOCOL+":spaceLeft:" + getAccount(), null);
        long lastUpdate = settings.getLong("bookmark:" + PROTOCOL+":spaceLeftLastUpdate:" + getAccount(), 0);

        long delta = System.currentTimeMillis() - lastUpdate;
        if (update && delta > DateUtils.MINUTE_IN_MILLIS * 15) {
            try {
                initAccount(c, account);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    @Override
    public String getExtension() {
        return isDirectory() ? null : FilenameUtils.getExtension(getName());
    }

    @Override
    public int getBookmarkIcon(boolean isLightTheme) {
        return R.drawable.icon_amazon_cloud;
    }

    @Override
    public boolean canShareLink() {
        return true;
    }

    @Override
    public boolean isReadOnlyStorage() {
        return false;
    }

    /**
     * Copy the contents of the given Uri to a staging file which can be uploaded.
     */
    private File copyContentStreamToStagingFile(Uri uri, String displayName) throws IOException, InterruptedException {
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            is = FileExplorerApp.context.getContentResolver().openInputStream(uri);

            File stagingDirectory = new File(FileExplorerApp.context.getCacheDir() + "/staged/");
            stagingDirectory.mkdirs();

            File stagedUploadFile = childFile(stagingDirectory, displayName);
            fos = new FileOutputStream(stagedUploadFile);

            copyInputStreamToOutputStream(is, fos);
            return stagedUploadFile;

        } finally {
            Closer.closeQuietly(is);
            Closer.closeQuietly(fos);
        }
    }

    /**
     * Resolves a file name inside the given folder, rejecting names that lead outside of it.
     */
    private static File childFile(File dir, String name) throws IOException {
        File f = new File(dir, name);
        String base = dir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!f.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return f;
    }

    /**
     * Copies in 4 KB chunks, checking for interruption between chunks, until read returns 0 or -1.
     */
    private static void copyInputStreamToOutputStream(InputStream is, OutputStream os) throws IOException, InterruptedException {

        byte[] buf = new byte[1024 * 4];
        int len;
        while ((len = is.read(buf)) > 0) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            os.write(buf, 0, len);
        }
    }

    /**
     * Stores the token in Prefs on success; errors and cancellation are ignored.
     */
    static class TokenListener implements AuthorizationListener {

        @Override
        public void onSuccess(Bundle response) {
            String authzToken = response.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
            Prefs.setTokenAmazon(authzToken, FileExplorerApp.context);
        }

        @Override
        public void onError(AuthError ae) {
        }

        @Override
        public void onCancel(Bundle cause) {
        }

    }

}
