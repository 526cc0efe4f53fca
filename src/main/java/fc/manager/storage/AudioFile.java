/*
 * Presents local folders and files as an audio-only tree, with the storage root listing every
 * folder that the MediaStore holds audio in, and other folders listing only their subfolders and
 * mp3 files. Paths carry an allAudioFolder marker that the constructor strips, so each child built
 * by getFiles keeps the audio view. update fills childPaths, which getFiles then reads, so update
 * must run first. File operations go through java.io, and on Lollipop or later they fall back to a
 * DocumentFile built from the storage's granted tree URI when direct access fails.
 */
package fc.manager.storage;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import fc.manager.FileExplorerApp;
import fc.manager.R;
import fc.manager.utils.StorageManager;
import fc.manager.utils.Tools;
import fc.manager.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class AudioFile extends IFile {
    private static final long serialVersionUID = -268056859292758187L;
    File mFile;
    /**
     * Cached result of getChildrenCount; -1 means not counted yet, or counted with no match.
     */
    private int childrenCount = -1;
    /**
     * Absolute paths of the entries getFiles returns, filled by update.
     */
    private List<String> childPaths;

    /**
     * Marker appended to paths so a child is reopened as an AudioFile.
     */
    public static String AUDIO = "allAudioFolder";

    public AudioFile(String path) {
        // Removes every occurrence of the marker, so "/sdcard/Music/allAudioFolder" becomes
        // "/sdcard/Music".
        String s = path.replace("/" + AUDIO, "");
        mFile = new File(s);
    }

    @Override
    public boolean renameTo(Context c, String name) {
        boolean result = false;
        String onlyPath = FilenameUtils.getFullPathNoEndSeparator(getAbsolutePath());
        File newFile = new File(onlyPath + File.separator + name);
        // The rename goes ahead only if the target path differs after normalizing, nothing exists
        // at the target, and the new name is not just a change of letter case of the old one.
        if(!FilenameUtils.equalsNormalizedOnSystem(getAbsolutePath(), newFile.getAbsolutePath())
                && !newFile.exists() && !newFile.getName().toLowerCase(Locale.US).equals(getName().toLowerCase(Locale.US))) {
            if(mFile.renameTo(newFile)){
                result = true;
            } else {
                // A plain rename can fail on removable storage, so a DocumentFile rename is tried
                // when the platform supports tree URIs.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        DocumentFile df = getDocumentFile(c);
                        result = df.renameTo(name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public IFile[] getFiles(Context c) {
        return getFiles(c, null);
    }

    @Override
    public IFile[] getFiles(Context c, FilenameFilter filter) {
        IFile[] files = null;
        if(isDirectory()) {
            List<IFile> lists = new ArrayList<>();
            int i;
            // childPaths stays null until update has run, so update must come first.
            for (i = 0; i< childPaths.size(); i++){
                File f = new File(childPaths.get(i));
                // The marker is added so the child's constructor strips it again and the child
                // stays in the audio view.
                IFile iFile = new AudioFile(f.getAbsolutePath()+"/"+AUDIO);
                if(f.isFile()) {
                    lists.add(iFile);
                } else if(iFile.getChildrenCount(false)>0){
                    lists.add(iFile);
                }
            }
            files = new IFile[lists.size()];
            for(i = 0; i< lists.size(); i++) {
                files[i] = lists.get(i);
            }
        }
        return files;
    }

    @Override
    public IFile[] search(Context c, String query, FilenameFilter filter, SearchProgressListener spl) {
        ArrayList<IFile> results = new ArrayList<>();
        if(isDirectory()) {
            // Matches names equal to the query or containing it, ignoring case, so "rock" matches
            // "Rock.mp3".
            IOFileFilter wcFilter = new WildcardFileFilter(new String[]{query, "*"+query+"*"}, IOCase.INSENSITIVE);
            // Depth-first walk with an explicit stack instead of recursion, so deep trees don't
            // grow the call stack.
            Stack<File> stack = new Stack<>();
            File[] children = mFile.listFiles();
            if (children != null)
                stack.addAll(Arrays.asList(children));
            // Cancellation is checked before each entry is popped, so a cancelled search returns
            // the matches it has found so far.
            while (!stack.isEmpty() && (spl == null || !spl.isSearchCanceled())) {
                File f = stack.pop();
                if(f != null && wcFilter.accept(f))
                    results.add(IFile.getFile(f.getAbsolutePath()));

                if (f != null && f.isDirectory()) {
                    try {
                        // listFiles gives null for a folder that can't be read; Arrays.asList then
                        // throws, and the catch skips that folder.
                        stack.addAll(Arrays.asList(f.listFiles()));
                    } catch (Exception e){
                        continue;
                    }
                }
            }
        }
        return results.toArray(new IFile[0]);
    }

    @Override
    public String getMime() {
        return Tools.getMime(this);
    }

    public AudioFile(Parcel in) {
        super(in);
        // mAbsolutePath is read by the superclass Parcel constructor.
        mFile = new File(mAbsolutePath);
    }

    @Override
    public int getChildrenCount(boolean countAlsoHidden) {
        if(isDirectory()){
            // Once a count is cached it is returned whatever countAlsoHidden is on later calls.
            if(childrenCount>=0){
                return childrenCount;
            } else {
                try {
                    // With hidden entries included, every entry is counted without any audio
                    // check.
                    if(countAlsoHidden)
                        childrenCount = mFile.listFiles().length;
                    else
                    {
                        File[] files = mFile.listFiles((FilenameFilter) HiddenFileFilter.VISIBLE);
                        for(int i = 0; i<files.length; i++) {
                            File f = files[i];
                            if(f.isDirectory()){
                                // The count starts at -1, so the first match sets it to 0 before
                                // adding one.
                                if(childrenCount==-1)
                                    childrenCount = 0;
                                childrenCount +=1;
                            } else {
                                String mime = Utils.getMimeType(f.getName());
                                boolean isAudio= null != mime && mime.startsWith("audio");
                                if (isAudio && isAudioFile(f)){
                                    if(childrenCount==-1)
                                        childrenCount = 0;
                                    childrenCount +=1;
                                }
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    // listFiles returns null when the folder can't be listed
                }
                // If nothing matched, childrenCount stays -1, so the next call counts again; max
                // turns -1 into 0 for the caller.
                return Math.max(0, childrenCount);
            }
        }
        return 0;
    }

    @Override
    public boolean canWrite() {
        return mFile.canWrite();
    }

    @Override
    public boolean canRead() {
        return mFile.canRead();
    }

    @Override
    public boolean canExecute() {
        return mFile.canExecute();
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(mFile);
    }

    @Override
    public String getMD5() {
        return null;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public String getAccount() {
        return "";
    }

    @Override
    public String getFileExtension() {
        return isDirectory() ? "" :  FilenameUtils.getExtension(getName());
    }

    @Override
    public String getThumbnailUri() {
        return getAbsolutePath();
    }

    @Override
    public String getImageUri(int width, int height) {
        return getAbsolutePath();
    }

    @Override
    public boolean isRoot() {
        // Only "/" is root; dirLength uses this to skip sizing the whole filesystem.
        return File.separator.equals(getAbsolutePath());
    }

    @Override
    public IFile mkdir(String name, Context c) {
        IFile file = null;
        if(isDirectory()) {
            File f = new File(getAbsolutePath()+File.separator+name);
            // Nothing is created if the name is already taken, and null is returned.
            if(!f.exists()) {
                if(f.mkdir()){
                    file =  IFile.getFile(f.getAbsolutePath()) ;
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            DocumentFile df = getDocumentFile(c);
                            df.createDirectory(name);
                            // Success of the DocumentFile call is judged by checking on disk that
                            // the folder now exists.
                            if(f!=null && f.exists()) {
                                file = IFile.getFile(f.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
        return file;
    }

    /**
     * Builds a DocumentFile for this path under the storage's granted tree URI, and throws if that
     * lookup or the reflection fails.
     */
    public DocumentFile getDocumentFile(Context c) throws Exception {
        String storageBasePath = getStorageBasePath(c);
        String treeUri = FileTools.getTreeUri(storageBasePath, c);

        DocumentFile file ;
        if(TextUtils.equals(storageBasePath, getAbsolutePath())){
            file = DocumentFile.fromTreeUri(c, Uri.parse(treeUri));
        } else {
            // For base "/storage/X" and path "/storage/X/Music/a.mp3" this gives "Music/a.mp3",
            // the + 1 dropping the separator.
            String pathAfterBase = getAbsolutePath().substring(storageBasePath.length()+1);
            // The volume part of the tree's document id, before the first colon, prefixes the
            // child's document id.
            String [] parts = DocumentsContract.getTreeDocumentId(Uri.parse(treeUri)).split(":");
            String type = parts[0];
            // File.pathSeparator is ":" on Android, so the id is volume, colon, then the encoded
            // relative path.
            String p = treeUri + "/document/"+type + File.pathSeparator +Uri.encode(pathAfterBase);

            // The support library's TreeDocumentFile constructor is not public, so it is reached
            // by reflection, with a null parent.
            Class<?> cl = Class.forName("android.support.v4.provider.TreeDocumentFile");
            Constructor<?> constructor = cl.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
            constructor.setAccessible(true);
            file = (DocumentFile)constructor.newInstance(null, c, Uri.parse(p));
        }
        return file;
    }

    @Override
    public void update(Context c) throws Exception {
        // The storage root is filled from the MediaStore folder list. Any other folder is filled
        // from its own subfolders and mp3 files.
        if(getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
            childPaths = new ArrayList<>();
            // The lock is on the fresh list, and wait(3000) pauses up to three seconds before the
            // query runs.
            synchronized (childPaths) {
                childPaths.wait(3000);
                // The context must be an Activity here, because the query uses managedQuery; a
                // plain Context makes the cast throw.
                childPaths = getAudioFolderPaths((Activity)c);
            }
        } else {
            childPaths = new ArrayList<>();
            File[] files = mFile.listFiles();
            // listFiles returns null for an unreadable folder, and the loop then throws to the
            // caller of update.
            for(File f : files){
                if(f.isDirectory()){
                    childPaths.add(f.getAbsolutePath());
                }else {
                    String mime = Utils.getMimeType(f.getName());
                    boolean isAudio= null != mime && mime.startsWith("audio");
                    if (isAudio && isAudioFile(f)){
                        childPaths.add(f.getAbsolutePath());
                    }
                }
            }
        }
    }

    @Override
    public boolean isCached(Context c) {
        // Local files need no cache, so a file counts as cached whenever it exists and is its own
        // cache.
        return exists();
    }

    @Override
    public IFile getCache(Context c) {
        return  this;
    }

    @Override
    public IFile getCacheFolder(Context c) {
        return IFile.getFile(getParent(c));
    }

    @Override
    public InputStream getInputStream(Context c) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(mFile);
        } catch (FileNotFoundException e) {}
        return stream;
    }

    @Override
    public IFile uploadFile(Context c, InputStream in,
                                    IFile sourceFile, String name,
                                    FileUploadProgressListener progressListener) {
        if(!isDirectory())
            return null;

        AudioFile destFile = null;
        OutputStream output = null;
        try {
            destFile = new AudioFile(getAbsolutePath() + File.separator + name);
            output = destFile.openOutputStream(c);
            byte[] buffer = new byte[8192];
            int n;
            long count = 0;
            while (-1 != (n = in.read(buffer))) {
                output.write(buffer, 0, n);
                count += n;
                if (progressListener != null)
                    progressListener.progressUpdate(((double) count) / sourceFile.length());
            }
            in.close();
            output.close();

            // The copy keeps the source's modification time.
            destFile.mFile.setLastModified(sourceFile.lastModified());

            return destFile;
        } catch (Exception e) {
            e.printStackTrace();
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ee) {}
            }
            try {
                in.close();
            } catch (Exception ee) {}

            // A partly written destination is deleted so a failed copy leaves no truncated file.
            if(destFile != null)
                destFile.delete(c);
        }
        return null;
    }

    public OutputStream openOutputStream(Context c) throws Exception {
        // Directories are refused before any stream is opened.
        if(isDirectory())
            throw new IOException("This is not a file");

        try {
            return new FileOutputStream(getAbsolutePath());
        } catch (Exception e){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // When the direct open fails, the file is created through the parent folder's
                // DocumentFile and opened through the content resolver.
                AudioFile parent = new AudioFile(getParent(c));
                if(parent.isDirectory()){
                    DocumentFile newFile = parent.getDocumentFile(c).createFile(Tools.getMime(this), getName());
                    return c.getContentResolver().openOutputStream(newFile.getUri());
                }

            }
        }
        throw new IOException("Cannot open OutputStream");
    }

    @Override
    public boolean delete(Context c) {
        boolean result = true;
        if(isFile()){
            // If the direct delete fails, the DocumentFile result is returned on Lollipop or
            // later; if that route throws, or on older platforms, false is returned.
            if(!mFile.delete()) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        DocumentFile df = getDocumentFile(c);
                        return df.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                result = false;
            }
        } else {
            try {
                // Deletes the whole folder tree recursively.
                FileUtils.deleteDirectory(mFile);
            } catch (IOException e) {
                e.printStackTrace();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        DocumentFile df = getDocumentFile(c);
                        return df.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                result = false;
            }
        }
        return result;
    }
    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public boolean isFile() {
        return mFile.isFile();
    }

    @Override
    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    @Override
    public boolean isHidden() {
        return mFile.isHidden();
    }

    @Override
    public String getAbsolutePath() {
        return mFile.getAbsolutePath();
    }

    @Override
    public String getName() {
        // A stored name of "0" is shown as the music bookmark label.
        if(!TextUtils.isEmpty(name)){
            if(name.equals("0")){
                name = FileExplorerApp.context.getResources().getString(R.string.bookmark_music);
                return name;
            }
        }
        // Any other stored name is overwritten by the file's own name.
        name = mFile.getName();
        return  name;
    }

    public void setName(String name) {
        // Empty or null names are ignored, so the stored name keeps its value.
        if(!TextUtils.isEmpty(name)) {
            this.name = name;
        }
    }

    @Override
    public String getName(IFile targetFolder) {
        return getName();
    }

    @Override
    public String getParent(Context c) {
        return mFile.getParent();
    }

    @Override
    public long lastModified() {
        return mFile.lastModified();
    }

    @Override
    public long length() {
        return mFile.length();
    }

    @Override
    public long dirLength(Context c, SizeCalculatorListener scl) {
        long size = 0;
        // The root returns 0 without being sized.
        if(!isRoot()) {
            try {
                if(mFile!=null && isDirectory()) {
                    File external = Environment.getExternalStorageDirectory();
                    // Whole storage volumes are sized through Tools.getBytesUsed instead of
                    // walking every file.
                    if(mFile.equals(external)) {
                        size = Tools.getBytesUsed(external);
                    } else {
                        if(StorageManager.getInstance().getSecondaryStoragePaths(c).contains(mFile.getAbsolutePath())) {
                            size = Tools.getBytesUsed(mFile);
                        } else  {
                            size = FileUtils.sizeOfDirectory(mFile);
                        }
                    }
                }
            } catch (Exception e) {}
        }
        return size;
    }

    @Override
    public boolean isDescendant(Context c, IFile baseFile) {
        boolean result = false;
        // A base that is null or not an AudioFile, or a plain file for this, gives false.
        if(!(baseFile instanceof AudioFile) || isFile() || baseFile == null)
            return result;
       try {
            File base = new File(baseFile.getAbsolutePath());
            // Canonical form resolves symlinks and ".." before comparing; the walk starts at this
            // folder itself, so a folder counts as its own descendant.
            File parentFile = mFile.getCanonicalFile();

            while(parentFile != null){
                if(base.equals(parentFile)){
                    result = true;
                    break;
                }
                parentFile = parentFile.getParentFile();
            }
        } catch (Exception e) {}
        return result;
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
        // Directories give null here, where getFileExtension gives "".
        return isDirectory() ? null :  FilenameUtils.getExtension(getName());
    }

    @Override
    public int getBookmarkIcon(boolean isLightTheme) {
        return R.drawable.ic_action_folder;
    }

    @Override
    public String getStorageName(Context c) {
        return  c.getString(R.string.storage_local);
    }

    @Override
    public boolean isSameAccount(IFile f) {
        boolean result = false;
        try {
            result = f instanceof AudioFile;
        } catch (Exception e) {}
        return result;
    }

    @Override
    public boolean canShareLink() {
        return false;
    }

    @Override
    public boolean isReadOnlyStorage() {
        return false;
    }

    public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        @Override
        public IFile createFromParcel(Parcel in) {
            return new AudioFile(in);
        }

        @Override
        public IFile[] newArray(int size) {
            return new IFile[size];
        }
    };

    /**
     * Collects the distinct folders of every audio file in the external and internal MediaStore
     * tables, in query order, each with a trailing separator.
     */
    private List<String> getAudioFolderPaths(Activity activity) {
        List<String> audioFolderPaths = new ArrayList<String>();
        String folderPath = null;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri internalUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME};
        Cursor cursor = activity.managedQuery(
                uri,
                projection,
                null,
                null,
                null);

        Cursor internalCursor = activity.managedQuery(
                internalUri,
                projection,
                null,
                null,
                null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        int  internalColumnIndex = internalCursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        int column_displayname = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
        int  internalColumnDisplayname = internalCursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
        while (cursor.moveToNext()) {
            String audioPath = cursor.getString(column_index);
            String  nameOfFile = cursor.getString(column_displayname);
            // The folder is the path up to where the display name starts: "/sdcard/Music/a.mp3"
            // with name "a.mp3" gives "/sdcard/Music/".
            int lastNamePosition = nameOfFile != null ? audioPath.lastIndexOf(nameOfFile) : -1;
            if(lastNamePosition < 0){
                // No display name, or one not in the path: the folder ends at the last separator.
                lastNamePosition = audioPath.lastIndexOf(File.separator) + 1;
            }
            folderPath = audioPath.substring(0, lastNamePosition);
            // Many files share a folder, so each folder is added once.
            if(!audioFolderPaths.contains(folderPath)){
                audioFolderPaths.add(folderPath);
            }
        }
        while (internalCursor.moveToNext()) {
            String audioPath = internalCursor.getString(internalColumnIndex);
            String  nameOfFile = internalCursor.getString(internalColumnDisplayname);
            int lastNamePosition = nameOfFile != null ? audioPath.lastIndexOf(nameOfFile) : -1;
            if(lastNamePosition < 0){
                lastNamePosition = audioPath.lastIndexOf(File.separator) + 1;
            }
            folderPath = audioPath.substring(0, lastNamePosition);
            if(!audioFolderPaths.contains(folderPath)) {
                audioFolderPaths.add(folderPath);
            }
        }
        return audioFolderPaths;
    }
    /**
     * Only the .mp3 suffix counts, in any letter case; callers also check for an audio MIME type.
     */
    private boolean isAudioFile(File file) {
        boolean retval;
        String name = file.getName().toLowerCase();
        if(name.endsWith(".mp3"))
            retval = true;
        else
            retval = false;
        return retval;
    }
}
