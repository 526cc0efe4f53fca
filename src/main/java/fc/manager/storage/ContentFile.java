package fc.manager.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import fc.manager.R;
import fc.manager.utils.Tools;

import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class ContentFile extends IFile {


    public static final String PROTOCOL = "content";
    /**
     * Any URI string with this prefix counts as a root and is resolved through
     * FileTools.getTreeUri rather than parsed as a document URI.
     */
    public static final String PROTOCOL_USB = "usb";

    /**
     * Unparcelling goes through the Parcel constructor, which only restores superclass state, so
     * mFile is null afterwards until update runs.
     */
    public static final Parcelable.Creator<IFile> CREATOR
            = new Parcelable.Creator<IFile>() {
        @Override
        public IFile createFromParcel(Parcel in) {
            return new ContentFile(in);
        }

        @Override
        public IFile[] newArray(int size) {
            return new IFile[size];
        }
    };

    /**
     * Null until update() runs or a parent's listing presets it; many methods test it to decide
     * whether to resolve first.
     */
    private DocumentFile mFile;
    /**
     * -1 means not counted yet. Nothing in this class resets it, so the first count is kept for
     * the life of the object.
     */
    private int childrenCount =-1;

    public ContentFile(String uri) {
        this.uri = Uri.parse(uri);
    }

    @Override
    public boolean renameTo(Context c, String name) {
        try {
            DocumentFile df = getDocumentFile(c);
            return df.renameTo(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public IFile[] getFiles(Context c) {
        return getFiles(c, null);
    }

    @Override
    public IFile[] getFiles(Context c, FilenameFilter filter) {
        try {
            this.update(c);
            IFile[] files = getFiles(filter);
            if(files != null){
                return files;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    private IFile [] getFiles(FilenameFilter filter) {
        IFile[] files = null;
        if(mFile != null && mFile.isDirectory()){
            DocumentFile [] documents = mFile.listFiles();
            ArrayList<IFile> iFiles = new ArrayList<>();
            for(int i=0; i<documents.length;i++){
                ContentFile cf = new ContentFile(documents[i].getUri().toString());
                cf.mFile = documents[i];
                if(filter == null){
                    iFiles.add(cf);
                } else if(filter.accept(null, cf.getName())){
                    iFiles.add(cf);
                }
            }
            files = iFiles.toArray(new IFile[iFiles.size()]);
        }
        return files;
    }

    @Override
    public IFile[] search(Context c, String query, FilenameFilter filter, SearchProgressListener spl) {
        ArrayList<IFile> results = new ArrayList<>();
        if (isDirectory()) {
            IOFileFilter wcFilter = new WildcardFileFilter(new String[]{query, "*" + query + "*"}, IOCase.INSENSITIVE);
            Stack<IFile> stack = new Stack<>();
            IFile[] children = this.getFiles(c);
            if (children != null) {
                stack.addAll(Arrays.asList(children));
            }
            while (!stack.isEmpty()) {
                if (spl != null && spl.isSearchCanceled()) {
                    break;
                }
                final IFile f = stack.pop();
                try {
                    // Each entry is re-resolved before its name and type are read; a failed
                    // refresh is ignored and the entry keeps whatever state it had.
                    f.update(c);
                } catch (Exception e) {

                }
                if (f != null && wcFilter.accept(null, f.getName())) {
                    // A match is rebuilt from its path and refreshed, so each result is a separate
                    // object from the one being walked.
                    final IFile r = IFile.getFile(f.getAbsolutePath());
                    try{
                        r.update(c);
                    }catch(Exception e){

                    }
                    results.add(r);
                }
                if (f != null && f.isDirectory()) {
                    try {
                        // If a folder's listing comes back null, the resulting exception is caught
                        // and that folder is simply not descended into.
                        stack.addAll(Arrays.asList(f.getFiles(c)));
                    } catch (Exception e) {

                    }
                }
            }
        }
        return results.toArray(new IFile[0]);
    }

    @Override
    public String getMime() {
        if (!TextUtils.isEmpty(this.mime)) {
            return this.mime;
        } else {
            this.mime = Tools.getMime(this);
            return this.mime;
        }
    }

    public ContentFile(Parcel in) {
        super(in);
    }

    @Override
    public int getChildrenCount(boolean countAlsoHidden) {
        if(isDirectory()){
            if(childrenCount >= 0) {
                return childrenCount;
            } else {
                try {
                    if(countAlsoHidden){
                        childrenCount = mFile.listFiles().length;
                    } else {
                        childrenCount = getFiles(HiddenFileFilter.VISIBLE).length;
                    }
                } catch (Exception e) {
                    //ignore for now
                }
                return Math.max(0, childrenCount);
            }
        }
        return 0;
    }

    /**
     * Returns true while the document is not loaded yet.
     * @return
     */
    @Override
    public boolean canWrite() {
        return mFile != null? mFile.canWrite():true;
    }

    /**
     * Returns true while the document is not loaded yet.
     * @return
     */
    @Override
    public boolean canRead() {
        return mFile != null? mFile.canRead():true;
    }

    /**
     * Always true
     * @return
     */
    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * MD5 is not calculated.
     * @return
     */
    @Override
    public String getMD5() {
        return null;
    }

    @Override
    public boolean isLocal() {
        // Content documents are reported as local storage regardless of the provider behind them.
        return true;
    }

    @Override
    public String getAccount() {
        return "";
    }

    @Override
    public String getFileExtension() {
        // Directories give "" here, while getExtension gives null. For "song.mp3" both give "mp3".
        return isDirectory()?"":FilenameUtils.getExtension(getName());
    }

    @Override
    public String getThumbnailUri() {
        // Thumbnails and sized images reuse the content URI string itself; width and height are
        // ignored.
        return getAbsolutePath();
    }

    @Override
    public String getImageUri(int width, int height) {
        return getAbsolutePath();
    }

    @Override
    public boolean isRoot() {
        //usb root
        if(uri.toString().startsWith(PROTOCOL_USB)){
            return true;
        } else {

            //other roots if any
            try{
                String docId = DocumentsContract.getDocumentId(uri);
                String [] pathSegments = getPathSegments(docId);

                if(pathSegments != null){
                    return pathSegments != null && pathSegments.length == 0;
                }
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
        return true;
    }

    @Override
    public IFile mkdir(String name, Context c) {
        if(isDirectory()){
            try{
                if(mFile == null) {
                    update(c);
                }
                DocumentFile newFolder = mFile.createDirectory(name);
                if(newFolder != null && newFolder.exists()) {
                    return IFile.getFile(newFolder.getUri().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Three cases. usb-prefixed strings are mapped to a tree URI by FileTools.getTreeUri. Document
     * URIs are wrapped as they are. Anything else is treated as a tree URI. Reflection failures
     * propagate to the caller.
     */
    private DocumentFile getDocumentFile(Context c) throws Exception {
        DocumentFile file;
        if (uri.toString().startsWith(PROTOCOL_USB)) {
            file = DocumentFile.fromTreeUri(c, Uri.parse(
                    FileTools.getTreeUri(uri.toString(), c)));
        } else if (DocumentsContract.isDocumentUri(c, uri)) {
            // Create a TreeDocumentFile for the document uri through its hidden constructor
            Class<?> treeClass = Class.forName("android.support.v4.provider.TreeDocumentFile");
            Constructor<?> constructor = treeClass.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
            constructor.setAccessible(true);
            // The TreeDocumentFile is built with a null parent, so getParentFile on it returns
            // null; getParent has a document-id fallback for that case.
            file = (DocumentFile) constructor.newInstance(null, c, uri);
        }else {
            file = DocumentFile.fromTreeUri(c, uri);
        }
        return file;
    }

    @Override
    public void update(Context c) throws Exception {
        mFile = getDocumentFile(c);
        try {
            name = mFile.getName();
            lastModified = mFile.lastModified();
            size = mFile.length();
            exists = mFile.exists();
            mime = Tools.getMime(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isCached(Context c) {
        // Content documents count as their own cache, and the cache folder is the parent document.
        return true;
    }

    @Override
    public IFile getCache(Context c) {
        return this;
    }

    @Override
    public IFile getCacheFolder(Context c) {
        return IFile.getFile(getParent(c));
    }

    @Override
    public InputStream getInputStream(Context c) {
        InputStream stream = null;

        try {
            if(mFile == null) {
                update(c);
            }
            stream = c.getContentResolver()
                    .openInputStream(this.mFile.getUri());
        } catch (Exception e) {
        }

        return stream;
    }

    /**
     * Copy file from input stream to this folder.
     * @param c Context
     * @param inputStream stream
     * @param sourceFile source file, used for mime type and progress
     * @param progressListener return progress, can be null
     * @return uploaded file, or null on failure
     */
    @Override
    public IFile uploadFile(Context c, InputStream inputStream, IFile sourceFile,
                            String name, FileUploadProgressListener progressListener) {
        // Note that the caller's input stream is closed here on both success and failure, so the
        // caller must not reuse it.
        if(!isDirectory()){
            // not a directory
            return null;
        }

        OutputStream output = null;
        DocumentFile destFile = null;
        try {
            if(mFile == null) {
                update(c);
            }
            destFile = this.mFile.createFile(Tools.getMime(sourceFile), name);

            output = c.getContentResolver()
                    .openOutputStream(destFile.getUri());

            byte[] buffer = new byte[8192];
            int n;
            long count = 0;
            while (-1 != (n = inputStream.read(buffer))) {
                output.write(buffer, 0, n);
                count += n;
                if (progressListener != null) {
                    // The fraction is bytes copied over the source length; after 8192 of 16384
                    // bytes it reports 0.5.
                    progressListener.progressUpdate((double) count
                            / sourceFile.length());
                }
            }

            inputStream.close();
            output.close();

            final IFile result = IFile.getFile(destFile.getUri().toString());
            result.update(c);
            return result;
        } catch (Exception e) {

            e.printStackTrace();
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e1) {
                }
            }
            try {
                inputStream.close();
            } catch (Exception e1) {
            }
            // A failed copy deletes the partly written document so no truncated file remains.
            if (destFile != null) {
                destFile.delete();
            }
            return null;
        }
    }

    @Override
    public boolean delete(Context c) {
        try {
            if(mFile == null) {
                update(c);
            }
            return mFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean exists() {
        // Before loading, this reports the inherited exists field, which only update or
        // unparcelling sets.
        return mFile != null ? mFile.exists() : exists;
    }

    @Override
    public boolean isFile() {
        // Reports true for both isFile and isDirectory before loading. mkdir and uploadFile rely
        // on that to get past their directory check and then resolve.
        return mFile != null?mFile.isFile():true;
    }

    @Override
    public boolean isDirectory() {
        return mFile != null?mFile.isDirectory():true;
    }

    /**
     * Returns true if the name marks a hidden file.
     * @return
     */
    @Override
    public boolean isHidden() {
        // An empty name is never treated as hidden.
        return (TextUtils.isEmpty(getName())) ? false
                :HiddenFileFilter.HIDDEN.accept(null,getName());
    }

    @Override
    public String getAbsolutePath() {
        return uri.toString();
    }

    @Override
    public String getName() {
        if(isRoot()){
            return "USB";
        }
        if(!TextUtils.isEmpty(name)){
            return name;
        }
        if(mFile != null && !TextUtils.isEmpty(mFile.getName()) ){
            name = mFile.getName();
            return name;
        }
        String docId = DocumentsContract.getDocumentId(uri);
        String [] pathSegments =  getPathSegments(docId);

        if(pathSegments != null && pathSegments.length > 0){
            name = pathSegments[pathSegments.length - 1];
            return name;
        }
        return "";
    }

    public void setName(String name) {
        // Null or empty names are ignored, so the cached name can be overwritten but not cleared.
        if(!TextUtils.isEmpty(name)) {
            this.name = name;
        }
    }

    /**
     * For ContentFile this method is equal to getName()
     * @param targetFolder ignored
     * @return
     */
    @Override
    public String getName(IFile targetFolder) {
        return getName();
    }

    @Override
    public String getParent(Context c) {
        if(isRoot()){
            return null;
        }
        String parentPath = null;
        try {
            this.update(c);

            if(mFile != null) {
                DocumentFile parent = mFile.getParentFile();
                if (parent != null) {
                    parentPath = parent.getUri().toString();
                } else {
                    String docId = getDocumentId(c, mFile.getUri());
                    String[] parts = getPathSegments(docId);
                    if (parts != null) {
                        String[] localParts = Arrays.copyOfRange(parts, 0, -1 + parts.length);
                        String path = TextUtils.join("/", localParts);
                        String root = getRoot(docId);
                        String localDocId = root + ":" + path;
                        Uri uri = (hasTreeDocumentId(mFile.getUri())) ?
                                DocumentsContract.buildDocumentUriUsingTree(mFile.getUri(), localDocId) :
                                DocumentsContract.buildDocumentUri(mFile.getUri().getAuthority(), localDocId);
                        parentPath = uri.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parentPath;
    }

    public boolean hasTreeDocumentId(Uri uri) {
        return (getTreeDocumentId(uri) != null);
    }

    public String getTreeDocumentId(Uri uri) {
        // Uri.getPathSegments returns decoded segments, so "/tree/primary%3AMusic/document/..."
        // yields "primary:Music".
        List<String> list = uri.getPathSegments();
        if (list.size() >= 2 && "tree".equals(list.get(0)))
            return list.get(1);
        return null;
    }

    public static String getRoot(String documentId) {
        // "primary:Music" gives "primary", and an id without a colon is returned whole. Only an id
        // made solely of colons yields null.
        String [] parts = documentId.split(":");
        return parts.length > 0 ? parts[0]:null;
    }

    private String getDocumentId(Context context, Uri uri) {
        // Document URIs use their own id; any other URI is read as a tree URI.
        String documentId;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            documentId = DocumentsContract.getDocumentId(uri);
        } else {
            documentId = DocumentsContract.getTreeDocumentId(uri);
        }
        return documentId;
    }

    private String[] getPathSegments(String docId) {
        // Everything after the last colon is split at '/'. For example, "primary:Music/Rock" gives
        // ["Music","Rock"]. An id with no text after a colon gives null, and "primary:/" gives an
        // empty array.
        String[] parts = docId.split(":");
        return parts.length <= 1  ? null:
                parts[parts.length-1].split("/");
    }

    /**
     * Returns the cached value if set, otherwise asks the document.
     * @return
     */
    @Override
    public long lastModified() {
        // Zero counts as unset, so the loaded document is asked next, and 0 is returned if none is
        // loaded; length follows the same rule.
        return lastModified > 0 ? lastModified: mFile != null?mFile.lastModified():0;
    }

    @Override
    public long length() {
        return size > 0? size:mFile != null?mFile.length():0;
    }



    @Override
    public long dirLength(Context c, SizeCalculatorListener scl) {
        if (mFile == null) {
            return 0;
        } else {
            long dirlength = 0;
            if (isDirectory()) {
                try{
                    for(IFile f :getFiles(c)){
                        if (scl != null && scl.isCancelled()) {
                            return dirlength;
                        }
                        if(f.isDirectory()){
                            dirlength += f.dirLength(c, scl);
                        }else {
                            dirlength +=  f.length();
                        }
                    }
                    return dirlength;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    @Override
    public boolean isDescendant(Context c, IFile baseFile) {
        try {
            if (baseFile instanceof ContentFile) {
                if(mFile == null) {
                    update(c);
                }
                if (mFile.isFile()) {
                    return false;
                }
                IFile parentFile = this;

                while (parentFile != null) {
                    if (baseFile.getAbsolutePath().equals(
                            parentFile.getAbsolutePath()))
                        return true;

                    parentFile = IFile.getFile(parentFile.getParent(c));
                }
                return false;
            }
        } catch (Exception e) {

        }
        return false;

    }

    @Override
    public String getPublicLink(Context c) {
        return null;
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public String getSpaceLeft(Context c, boolean update) {
        return null;
    }

    @Override
    public String getExtension() {
        return isDirectory()?null:FilenameUtils.getExtension(getName());
    }

    @Override
    public int getBookmarkIcon(boolean isLightTheme) {
        // Every content document uses the folder icon and the local-storage label, whatever it
        // points to.
        return R.drawable.ic_action_folder;
    }

    @Override
    public String getStorageName(Context c) {
        return c.getString(R.string.storage_local);
    }

    @Override
    public boolean isSameAccount(IFile f) {
        try {
            return (f instanceof ContentFile);
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public boolean canShareLink() {
        return false;
    }

    @Override
    public boolean isReadOnlyStorage() {
        return false;
    }
}
