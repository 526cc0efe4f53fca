/*
 * Represents a file or folder on device storage as an IFile by wrapping one java.io.File, to which
 * most queries delegate directly. Rename, mkdir, delete and opening an output stream first try
 * plain File operations; if those fail on API 21 or newer, they retry through a DocumentFile that
 * getDocumentFile builds from the document tree URI that FileTools.getTreeUri stores for this
 * path's storage root. Name and child count are computed once and cached in fields, so later
 * changes on disk are not seen by the same instance.
 */
package fc.manager.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import fc.manager.R;
import fc.manager.utils.StorageManager;
import fc.manager.utils.Tools;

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
import java.util.Locale;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class LocalFile extends IFile {
	private static final long serialVersionUID = -268056859292758187L;

	/**
	 * Rebuilds instances from a Parcel; newArray hands back an IFile array, not a LocalFile array.
	 */
	public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
        @Override
        public IFile createFromParcel(Parcel in) {
            return new LocalFile(in);
        }

        @Override
        public IFile[] newArray(int size) {
            return new IFile[size];
        }
    };
    /**
     * Backing file for every path, existence and size query below.
     */
    File mFile;
    /**
     * -1 means not computed yet; getChildrenCount fills it once and nothing resets it.
     */
    private int childrenCount = -1;

    public LocalFile(String path) {
        mFile = new File(path);
    }

    public LocalFile(Parcel in) {
        super(in);
        // Relies on super(in) having filled the inherited mAbsolutePath before the File is built
        // from it.
        mFile = new File(mAbsolutePath);
    }
	
	@Override
	public boolean renameTo(Context c, String newName) {
		boolean output=false;
        // The new name stays in the same parent folder, e.g. /sdcard/a/old.txt renamed to
        // "new.txt" becomes /sdcard/a/new.txt.
        String onlyPath= FilenameUtils.getFullPathNoEndSeparator(this.getAbsolutePath());
        File newFile=new File(onlyPath+ File.separator+newName);
        // A name that normalizes to the current path needs no work and yields false.
        if(!FilenameUtils.equalsNormalizedOnSystem(getAbsolutePath(), newFile.getAbsolutePath())) {
            // An existing target blocks the rename, so nothing is overwritten and the result is
            // false.
            if (!newFile.exists() && !(newFile.getName().toLowerCase(Locale.US).equals(getName().toLowerCase(Locale.US))))    //check If file exist
			{
				//a rename that only changes letter case is skipped

                if (mFile.renameTo(newFile))
                    output = true;
                else {
                    // When File.renameTo fails, API 21+ retries through the document tree; any
                    // exception there leaves output false.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        try {
                                    DocumentFile df = getDocumentFile(c);
                                    output = df.renameTo(newName);
                        }
                        catch(Exception ee){
                            ee.printStackTrace();
                        }
                    }
                }
            }
        }
		return output;	
	}

	@Override
	public IFile[] getFiles(Context c) {
        return getFiles(c,null);
	}
	@Override
	public IFile[] getFiles(Context c, FilenameFilter filter){
		File[] files;
		if(this.isDirectory())
		{
            if(filter!=null)
			    files=mFile.listFiles(filter);
            else
                files=mFile.listFiles();
            // An unreadable folder, or an I/O error, gives no listing at all.
            if(files==null)
                return null;
			// Each child becomes a new LocalFile, in the order listFiles returned them.
			IFile[] output=new IFile[files.length];
			for(int i=0;i<files.length;i++)
			{
				output[i]=new LocalFile(files[i].getAbsolutePath());
			}
			return output;
		}
		return null;
	}

	@Override
	public IFile[] search(Context c, String query, FilenameFilter filter,SearchProgressListener spl) {
        ArrayList<IFile> output=new ArrayList<IFile>();

		if(this.isDirectory())
		{
            // Matches names equal to or containing the query, ignoring case, e.g. "rep" matches
            // "Report.pdf" through "*rep*"; wildcard characters typed in the query act as
            // wildcards.
            IOFileFilter wcFilter = new WildcardFileFilter(new String[] { query, "*"+query+"*" }, IOCase.INSENSITIVE);

            // Depth-first walk with an explicit stack instead of recursion; only descendants are
            // tested, never this folder itself.
            Stack<File> stack = new Stack<>();


            File[] children = mFile.listFiles();
            if (children != null)
                stack.addAll(Arrays.asList(children));

            while (!stack.isEmpty()) {
                // Cancellation is checked before each pop, so whatever was found so far is
                // returned.
                if(spl!=null && spl.isSearchCanceled())
                    break;
                File f = stack.pop();

                // The optional FilenameFilter is given the parent folder and the bare name, as
                // FilenameFilter.accept expects.
                if (f != null && wcFilter.accept(f) && (filter == null || filter.accept(f.getParentFile(), f.getName()))) {
                    output.add(IFile.getFile(f.getAbsolutePath()));
                }
                // Folders are both candidates and expanded; an unreadable one makes listFiles
                // return null, Arrays.asList then throws, and the catch skips that branch.
                if (f!=null && f.isDirectory()) {
                    try {
                        stack.addAll(Arrays.asList(f.listFiles()));
                    } catch (Exception e) {

                    }
                }
            }

		}

        // Empty array when this is not a directory or nothing matched.
        return output.toArray(new IFile[output.size()]);
	}
	
	@Override
	public String getMime(){
		return Tools.getMime(this);
	}

    @Override
    public int getChildrenCount(boolean countAlsoHidden) {
        int count=0;
        if(this.isDirectory()) {
            // Once cached, the stored count is returned whatever countAlsoHidden is on later
            // calls.
            if(this.childrenCount>=0)
                count=this.childrenCount;
            else {
                try {
                    if(countAlsoHidden)
                        this.childrenCount=mFile.listFiles().length;
                    else
                        this.childrenCount=mFile.listFiles((FilenameFilter) HiddenFileFilter.VISIBLE).length;
                } catch (NullPointerException ignored) {

                }
                // If listing failed, childrenCount stays -1, this reports 0, and the next call
                // tries again.
                count= Math.max(0, this.childrenCount);
            }
        }
        return count;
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
        // No checksum is computed for local files.
        return null;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public String getAccount() {
        // Local files belong to no account, so the account is empty.
        return "";
    }

    @Override
    public String getFileExtension() {
        // Directories give "", files the text after the last dot, e.g. "a.tar.gz" gives "gz";
        // getExtension below gives null for directories instead.
        return isDirectory()?"":FilenameUtils.getExtension(getName());
    }

    @Override
    public String getThumbnailUri() {
        // The path itself serves as thumbnail and image source; requested sizes are ignored.
        return getAbsolutePath();
    }
    @Override
    public String getImageUri(int requestedWidth, int requestedHeight) {
        return getAbsolutePath();
    }

    @Override
    public boolean isRoot() {
        // Only the single separator path "/" counts as root.
        return File.separator.equals(getAbsolutePath());
    }

    @Override
    public IFile mkdir(String name, Context c) {
        IFile output=null;
        if (this.isDirectory())
        {
            File f=new File(getAbsolutePath()+File.separator+name);
            // An existing entry of that name makes the result null.
            if(!f.exists()) {
                if(f.mkdir())
                    output=IFile.getFile(f.getAbsolutePath());
                else {
                    // The fallback creates the folder through this folder's DocumentFile, then
                    // judges success by whether the path now exists on disk, not by
                    // createDirectory's return.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        try {
                            DocumentFile df = getDocumentFile(c);
                            df.createDirectory(name);
                            if(f!=null && f.exists())
                                output=IFile.getFile(f.getAbsolutePath());
                        }
                        catch(Exception ee){
                            ee.printStackTrace();
                        }
                    }
                }
            }
        }
        return output;
    }

    /**
     * Maps this path to a DocumentFile inside the tree granted for its storage root; throws if any
     * step fails, and callers catch that.
     */
    public  DocumentFile getDocumentFile(Context c) throws Exception{
        DocumentFile f=null;
        String storageBasePath=getStorageBasePath(c);
        String treeUri=FileTools.getTreeUri(storageBasePath,c);
        // The storage root itself is the tree's root document.
        if(TextUtils.equals(storageBasePath,this.getAbsolutePath())){
            //in base
            f=DocumentFile.fromTreeUri(c,Uri.parse(treeUri));
        }
        else{
            // Strips the base path and its separator, e.g. base /storage/X with path
            // /storage/X/Music/a.mp3 gives "Music/a.mp3".
            String relativePart=getAbsolutePath().substring(storageBasePath.length()+1);
            // The part of the tree's document id before the first colon names the volume.
            String[] split = DocumentsContract.getTreeDocumentId(Uri.parse(treeUri)).split(":");
            String root=split[0];
            // File.pathSeparator is ":" on Android, so the id is root:relative with the relative
            // part URI-encoded, e.g. ".../document/X:Music%2Fa.mp3".
            String finalTree=treeUri+"/document/"+root+ File.pathSeparator +Uri.encode(relativePart);
            //TreeDocumentFile's constructor is not public, so the child document is built through reflection
            Class treeClass=Class.forName("android.support.v4.provider.TreeDocumentFile");
            Constructor constructor=treeClass.getDeclaredConstructor(DocumentFile.class,Context.class,Uri.class);
            constructor.setAccessible(true);
            // Built with no parent DocumentFile.
            f= (DocumentFile)constructor.newInstance(null,c,Uri.parse(finalTree));
        }
        return f;
    }
    @Override
    public void update(Context c) throws Exception{}

    @Override
    public boolean isCached(Context c) {
        // A local file is its own cache, so it counts as cached exactly when it exists.
        return exists();
    }

    @Override
    public IFile getCache(Context c) {
        return this;
    }

    @Override
    public IFile getCacheFolder(Context c) {
        // The cache folder is the parent directory.
        return IFile.getFile(getParent(c));
    }

    @Override
    public InputStream getInputStream(Context c) {
        // Returns null when the file cannot be opened; callers must check for it.
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(this.mFile);
        } catch (FileNotFoundException ignored) { }
        return inputStream;
    }

    @Override
    public IFile uploadFile(Context c,InputStream inputStream, IFile sourceFile, String name, FileUploadProgressListener listener) {
        LocalFile target = null;
        LocalFile output=null;
        if (this.isDirectory()) {
            // name is resolved relative to this folder, which must be a directory.
            // Otherwise the result is null.
            target = new LocalFile(getAbsolutePath()+ File.separator+name);
            // Copies in 8 KB chunks and reports total over the source length, e.g. 16384 of 65536
            // bytes gives 0.25.
            OutputStream out = null;
            try {
                out = target.openOutputStream(c);
                byte[] buf = new byte[8192];
                int n;
                long total = 0;
                while (-1 != (n = inputStream.read(buf))) {
                    out.write(buf, 0, n);
                    total+=n;
                    if(listener!=null)
                        listener.progressUpdate((double) total/sourceFile.length() );
                }
                // This method closes the caller's inputStream on both success and failure.
                inputStream.close();
                out.close();
                // Carries the source's modification time over to the copy.
                target.mFile.setLastModified(sourceFile.lastModified());
                output=target;
            } catch (Exception e) {
                e.printStackTrace();
                if (out != null)
                    try { out.close(); } catch (Exception ignored) { }

                try {
                    inputStream.close();
                } catch (Exception ignored) {

                }
                // A failed copy deletes the partial target and returns null.
                if(target!=null)
                    target.delete(c);
            }
        }
        return output;
    }

    public OutputStream openOutputStream(Context c) throws Exception
    {
        // Directories are refused; otherwise a plain FileOutputStream is tried first.
        if(this.isDirectory())
            throw new IOException("This is not a file");

        else{
            try{
                return new FileOutputStream(this.getAbsolutePath());
            }
            catch(Exception ee){
                // On API 21+ a failed open falls back to creating the file through the parent
                // folder's DocumentFile and opening it with the ContentResolver.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){

                    LocalFile parent=new LocalFile(getParent(c));
                    if(parent.isDirectory()) {

                        DocumentFile df=parent.getDocumentFile(c);
                        String mimeType=Tools.getMime(this);
                        String name=getName();
                        // Any name containing "docx" gets the mime type string "docx" instead of
                        // the detected one.
                        if(name.contains("docx"))
                            mimeType="docx";
                        DocumentFile newFile= df.createFile(mimeType,name);
                        return c.getContentResolver().openOutputStream(newFile.getUri());

                    }
                }
            }
        }
        // Reached when the fallback is unavailable, i.e. below API 21 or when the parent is not a
        // directory.
        throw new IOException("Cannot open OutputStream");
    }

    @Override
    public boolean delete(Context c) {
        boolean output=true;
        // Regular files use File.delete; anything else, including a missing path, goes to
        // FileUtils.deleteDirectory, which deletes recursively and returns quietly for a missing
        // path, leaving output true.
        if(this.isFile()) {
            if(!mFile.delete()) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    try {
                        DocumentFile df = getDocumentFile(c);
                        // The document tree's result is returned directly; an exception there
                        // drops through to false.
                        return df.delete();
                    }
                    catch(Exception ee){
                        ee.printStackTrace();
                    }
                }
                output=false;
            }
        }
        else {
            try {

                FileUtils.deleteDirectory(mFile);
            } catch (IOException e) {
                e.printStackTrace();
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    try {
                        DocumentFile df = getDocumentFile(c);
                        return df.delete();
                    }
                    catch(Exception ee){
                        ee.printStackTrace();
                    }
                }
                output=false;
            }
        }
        return output;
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
        // The name is read from the File once and kept; setName can replace it, but an empty name
        // is ignored.
        if(TextUtils.isEmpty(this.name))
            this.name=mFile.getName();
        return this.name;
    }

    public void setName(String name) {
        if(!TextUtils.isEmpty(name))
            this.name=name;
    }

    @Override
    public String getName(IFile parentFolder) {
        // The parent folder plays no part for local files.
        return getName();
    }

    @Override
    public String getParent(Context c) {
        // The parent path string, null when the File has no parent.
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
    public long dirLength(Context c,SizeCalculatorListener listener) {
        long count=0;

        // The root reports 0; errors during measuring also leave 0.
        if(!this.isRoot()) {
            try {
                if(mFile!=null && isDirectory()) {
                    // The primary external storage root and secondary storage roots are measured
                    // as used volume space through Tools.getBytesUsed; other folders are summed by
                    // walking them with FileUtils.sizeOfDirectory.
                    File external=Environment.getExternalStorageDirectory();
                    if(mFile.equals(external))
                        count=Tools.getBytesUsed(external);
                    else {
                        if(StorageManager.getInstance().getSecondaryStoragePaths(c).contains(mFile.getAbsolutePath()))
                            //mounted external storage root
                            count=Tools.getBytesUsed(mFile);
                        else
                            count = FileUtils.sizeOfDirectory(mFile);
                    }
                }
            } catch (Exception e) {
            }

        }
        return count;
    }

    @Override
    public boolean isDescendant(Context c, IFile folder) {
        boolean output=false;
        // Only LocalFile folders are checked, and this must not be a regular file.
        if(folder instanceof LocalFile && !this.isFile() && folder!=null){
            try {
                File src=new File(folder.getAbsolutePath());
                // Walks up from this path's canonical form comparing each ancestor with the folder
                // path as given; this path itself is compared first, so a folder counts as its own
                // descendant. E.g. /a/b/c against /a/b: c fails, then b matches, so true.
                File check = mFile.getCanonicalFile();
                while (check != null) {
                    if(src.equals(check)){
                        return true;
                    }
                    check= check.getParentFile();
                }
            }
            catch(Exception ee){

            }
        }
        return output;
    }

    @Override
    public String getPublicLink(Context c) {
        // Local files offer no public link, host or free-space text, and are never read-only
        // storage.
        return null;
    }
    @Override
    public boolean canShareLink() {
        return false;
    }

    @Override
    public boolean isReadOnlyStorage() {
        return false;
    }

    @Override
    public String getHost() {
        return null;
    }
    @Override
    public String getSpaceLeft(Context c,boolean update) {
        return null;
    }

    @Override
    public String getExtension() {
        return this.isDirectory()?null:FilenameUtils.getExtension(getName());
    }

    @Override
    public int getBookmarkIcon(boolean isLightTheme) {
        // The same folder icon is used for light and dark themes.
        return R.drawable.ic_action_folder;
    }

    @Override
    public String getStorageName(Context c) {
        return c.getString(R.string.storage_local);
    }
    @Override
    public boolean isSameAccount(IFile f){
        // Any two LocalFiles count as the same account.
        boolean output=false;
        try{
            if(f instanceof LocalFile) {
                output = true;
            }
        }
        catch(Exception ee){

        }
        return output;
    }
}
