package fc.manager.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.options.Option;
import com.onedrive.sdk.options.QueryOption;

import fc.manager.FileExplorerApp;
import fc.manager.R;
import fc.manager.utils.Prefs;
import fc.manager.utils.Tools;
import fc.manager.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FilenameUtils;

public class OneDriveFile extends IFile{
	public final static String PROTOCOL = "onedrive";
	/**
	 * Item id used for the drive's root folder; getName, isRoot and getFiles treat it specially.
	 */
	public final static String ROOT_ID = "root";
	
	/**
	 * Service metadata for this item; null until getFiles or update sets it.
	 */
	private Item item;

    /**
     * Expand value that also asks for the thumbnails of each child; getExpansionOptions picks it
     * by account type.
     */
    private final static String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS = "children(expand=thumbnails),thumbnails";
    
    /**
     * Expand value without per-child thumbnails, used for every account type other than
     * MicrosoftAccount.
     */
    private final static String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED = "children,thumbnails";
	
	/**
	 * Rebuilds instances through the Parcel constructor; arrays are typed as IFile for callers
	 * that hold mixed storages.
	 */
	public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
		@Override
		public IFile createFromParcel(Parcel in) {
			return new OneDriveFile(in);
		}

		@Override
		public IFile[] newArray(int size) {
			return new IFile[size];
		}
	};
	
	public static Uri buildUri(String account, String id){
		return (account!=null && id!=null) ? Uri.parse(PROTOCOL + "://" + account + ":443/" + id) : null;
	}
	
	private OneDriveFile(Uri uri) throws MalformedURLException{
		super();
		setUri(uri.toString());
	}

	public OneDriveFile(String uri) throws MalformedURLException {
		super();
		setUri(uri);
	}
	
	/**
	 * Example: authority "abc:443" loses its last four characters to give account "abc", and path
	 * "/123" becomes docId "123". The empty check runs before slashes are removed, so the path "/"
	 * passes and docId becomes "", which getFiles maps to the root. Any failure, including a URI
	 * with no authority, is rethrown as MalformedURLException.
	 */
	private void setUri(String uri) throws MalformedURLException{
		try {
			Uri parsed = Uri.parse(uri);
			String authority = parsed.getAuthority();
			// authority is "<account>:443"; drop the port suffix
			account = authority.substring(0, authority.length() - 4);
			docId = parsed.getPath();
			if(TextUtils.isEmpty(account) || TextUtils.isEmpty(docId)){throw new MalformedURLException();}
			docId = docId.replace("/", "");
			
			this.uri = parsed;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MalformedURLException();
		}
	}
	
	/**
	 * Errors are swallowed. If no client is cached, initAccount may first sign in when given an
	 * Activity.
	 */
	public void logout(Context context) {
		try{
			IOneDriveClient mApi = initAccount(context, account);
			mApi.getAuthenticator().logout();
		} catch (Exception e) {}
	}
	
	public OneDriveFile(Parcel in) {
		super(in);
	}
	
	public Item getItem() {
		return item;
	}
	
	@Override
	public String getStorageName(Context context) {
		return context.getString(R.string.storage_onedrive);
	}
	
	@Override
	public boolean delete(Context context) {
		boolean result = false;
		try{
			IOneDriveClient mApi = initAccount(context, account);
			mApi.getDrive().getItems(docId).buildRequest().delete();
			result = true;
		} catch (Exception e) {e.printStackTrace();}
		return result;
	}

	@Override
	public boolean exists() {

		return true;
	}

	@Override
	public boolean isFile() {
		boolean retval = true;
		if(item!=null){
			if(item.file!=null){
				retval = true;
			}
			else{
				retval = false;
			}
		}
		return retval;
	}

	@Override
	public boolean isDirectory() {
		// As in isFile, an item with no metadata also counts as a directory.
		boolean retval = true;
		if(item!=null){
			if(item.folder!=null){
				retval = true;
			}
			else{
				retval = false;
			}
		}
		return retval;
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
		String retval = "";
		if(ROOT_ID.equals(docId)){
			retval = "One Drive";
		}
		else{
			if(item != null && !TextUtils.isEmpty(item.name) ){
				retval = item.name;
			}
		}
		return retval;
	}

	@Override
	public String getName(IFile targetDir) {
		return getName();
	}
	
	@Override
	public String getParent(Context context) {
		return parentId;
	}
	
	@Override
	public long lastModified() {
		long retval = 0;
		try{
			if(item!=null){
				retval = item.lastModifiedDateTime.getTime().getTime();
			}
		}
		catch(Exception e){}
		return retval;
	}

	@Override
	public long length() {
		return (item != null) ? item.size : 0;
	}
	
	@Override
	public long dirLength(Context context, SizeCalculatorListener sizeListener)  {
		return 0;
	}
	
	@Override
	public IFile[] getFiles(Context context)  {
		return getFiles(context,null);
	}
	
	@Override
	public IFile[] getFiles(Context context, FilenameFilter filter)  {
		ArrayList<IFile> iFiles = new ArrayList<>();
		IFile[] files = null;
		
		try {
			IOneDriveClient mApi = initAccount(context, account);
			if(docId.equals("")){
				docId = ROOT_ID;
			}
			Item folderItem = mApi.getDrive().getItems(docId).buildRequest().expand(getExpansionOptions(mApi)).get();
			OneDriveFile oneDriveFile;
    	    for (Item child : folderItem.children.getCurrentPage()) {
    	    	oneDriveFile = new OneDriveFile(buildUri(account, child.id));
    			oneDriveFile.parentId = docId;
    			oneDriveFile.name = child.name;
    			oneDriveFile.docId = child.id;
    			oneDriveFile.item = child;
	    	    if(filter == null){
	    	    	iFiles.add(oneDriveFile);
	    	    }
	    	    else if(filter.accept(null, oneDriveFile.getName())){
	    	    	iFiles.add(oneDriveFile);	    	    
	    	    }
	    	    Tools.log("OneDrive file: " + oneDriveFile.getName());
	    	}
    	    files = iFiles.toArray(new IFile[iFiles.size()]);
    	} catch (Exception e) {}
		return files;
	}
	
	/**
	 * Chooses the expand value from the account type of the signed-in client.
	 */
	private String getExpansionOptions(IOneDriveClient oneDriveClient) {
        switch (oneDriveClient.getAuthenticator().getAccountInfo().getAccountType()) {
            case MicrosoftAccount:
                return EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS;

            default:
                return EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED;
        }
    }

	/**
	 * The application context must be a FileExplorerApp, which hands out one client per account
	 * id. After a restart an added account signs in again as it was added, from an activity.
	 */
	public static IOneDriveClient initAccount(Context context, String userid) throws Exception{
		FileExplorerApp app = (FileExplorerApp)context.getApplicationContext();
		IOneDriveClient client = app.getOnedriveService(userid);
		// A new client is built only when none is cached, the OneDrive preference is set, and the
		// context is an Activity; otherwise null is returned.
		if(client == null && Prefs.isOneDrive(context) && context instanceof Activity){
			client = new OneDriveClient.Builder().loginAndBuildClient((Activity)context);
			app.addOneDriveService(userid, client);
		}
		return client;
	}
	
	@Override
	public IFile[] search(Context context, String query, FilenameFilter filter, SearchProgressListener progress) {
		IFile[] result = new IFile[]{};
		return result;
	}
	
	@Override
	public boolean renameTo(Context context, String name) {
		boolean result = false;
		
		try{
			if(!FilenameUtils.equalsNormalizedOnSystem(docId, name) 
			&& !name.toLowerCase(Locale.US).equals(getName().toLowerCase(Locale.US))){		
				IOneDriveClient mApi = initAccount(context, account);
				Item updatedItem = new Item();
				updatedItem.id = this.item.id;
				updatedItem.name = name;
				mApi.getDrive().getItems(docId).buildRequest().update(updatedItem);	
				result = true;
			}
		}catch (Exception e) {e.printStackTrace();}	
		return result;
	}

	@Override
	public String getMime() {
		String mime = Utils.getMimeType(item.name);
		return  (mime!=null) ? mime :  "";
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
	public String getMD5(){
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
	public String getFileExtension(){
		return isDirectory() ? "" : FilenameUtils.getExtension(getName());
	}
	
	@Override
	public String getThumbnailUri(){
		return null;
	}
	
	
	@Override
	public String getImageUri(int width, int height){
		return null;
	}
	
	
	@Override
	public boolean isRoot() {
		return ROOT_ID.equals(docId.replace("/", "")) ? true : false;
	}
	
	@Override
	public IFile mkdir(String name, Context context) {
		try{
			if(isDirectory()){
				IOneDriveClient mApi = initAccount(context, account);
				Item newItem = new Item();
				newItem.name = name;
				newItem.folder = new Folder();
				Item created = mApi.getDrive().getItems(docId).getChildren().buildRequest().create(newItem);
				return IFile.getFile(buildUri(getAccount(), created.id).toString());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void update(Context context) throws Exception{
		IOneDriveClient mApi = initAccount(context, account);
		String host = PROTOCOL + "://" + account + ":443/";
		docId = getUri().toString().replace(host, "");
		item = mApi.getDrive().getItems(docId).buildRequest().expand(getExpansionOptions(mApi)).get();		
		((FileExplorerApp)context.getApplicationContext()).getFileCache().put(getAbsolutePath(), this);	
	}
	
	@Override
	public boolean isCached(Context context){
		IFile cached = getCache(context);
		return !isDirectory() && cached!=null && context!=null && cached.isFile() && cached.exists() && length() == cached.length() ? true : false;
	}
	
	
	@Override
	public IFile getCache(Context context){
		IFile file = null;
		
		try{		
			File child = new File(getCacheFolder(context).getAbsolutePath(), getName());
			file = getFile(child.getAbsolutePath());
		}
		catch(Exception e){e.printStackTrace();}
		return file;
	}
	
	
	@Override
	public IFile getCacheFolder(Context context){
		IFile file = null;
		
		try{
			// The first external cache directory is used, and the .nomedia marker keeps Android
			// media scanners from indexing cached downloads.
			File rootCache = ContextCompat.getExternalCacheDirs(context)[0];
			if(!rootCache.exists()){rootCache.mkdirs();}
			try {
				File noMedia = new File(rootCache, ".nomedia");
				if(!noMedia.exists()){noMedia.createNewFile();}
			} catch (IOException e) {}
			String onlyPath = FilenameUtils.getPathNoEndSeparator(docId);
			// docId holds no slashes, so onlyPath is normally "". The last segment is the item id,
			// so files of the same name in different folders get their own cache entries.
			File folder = new File(rootCache, Tools.md5(getAccount()) + onlyPath + File.separator + docId);
			file = getFile(folder.getAbsolutePath());		
		}
		catch(Exception e){}
		return file;
	}

	@Override
	public IFile uploadFile(Context context, InputStream in, IFile src,String name, FileUploadProgressListener progress) {
		IFile uploadedFile = null;
		
		try{
			IOneDriveClient mApi = initAccount(context, account);
			Option option = new QueryOption("@name.conflictBehavior", "fail");
			byte[] bytes = IOUtils.toByteArray(in);
			Item uploaded = mApi.getDrive().getItems(docId).getChildren().byId(name).getContent().buildRequest(Collections.singletonList(option)).put(bytes);
			uploadedFile =  IFile.getFile(buildUri(getAccount(), uploaded.id).toString());
		}
		catch(Exception e){e.printStackTrace();}	
		return uploadedFile;
	}
	
	@Override
	public InputStream getInputStream(Context context) {

		InputStream stream = null;
		try {
			IOneDriveClient mApi = initAccount(context, account);
			stream = mApi.getDrive().getItems(item.id).getContent().buildRequest().get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stream;
	}
	
	@Override
	public boolean isDescendant(Context context, IFile base){
		boolean result = false;
		
		if(base instanceof OneDriveFile){
			try{
				// Each item is refreshed before its URI string is compared. getParent gives a bare
				// item id, which is turned into its URI here. The walk ends at an unknown parent.
				base.update(context);
				IFile parentFile = this;
				
				do{
					parentFile.update(context);
					if(base.getAbsolutePath().equals(parentFile.getAbsolutePath())){
						result = true;
						break;
					}					
				} while((parentFile = parentFile.getParent(context) != null
						? IFile.getFile(buildUri(account, parentFile.getParent(context)).toString()) : null)!=null);
			}
			catch(Exception e){}
		}
		return result;
	}

	@Override
	public boolean isSameAccount(IFile other) {
		boolean result = false;
		
		try{
			if(other instanceof OneDriveFile && getAccount().equals(other.getAccount())){
				result = true;
			}
		} catch (Exception e) {}
		
		return result;
	}
	
	@Override
	public String getPublicLink(Context context) {
		
		return null;
	}
	
	@Override
	public String getHost() {
		return buildUri(getAccount(), "").toString();
	}
	
	@Override
	public String getSpaceLeft(Context context, boolean update) {
		String retval = null;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String key_value = "bookmark:onedrive:spaceLeft:"+getAccount();
		retval = settings.getString(key_value, null);
		
		long lupdate = settings.getLong("bookmark:onedrive:spaceLeftLastUpdate:"+getAccount(), 0);
		long now = System.currentTimeMillis();
		long delta = now - lupdate;
		
		return retval;
	}

	public static InputStream getThumbnailImage(Context context, String path) {
		// Fetches the large size of the item's first thumbnail set ("0"); returns null on any
		// failure.
		InputStream stream = null;
        try{
            IFile file = getFile(path);
            IOneDriveClient mApi = initAccount(context, file.getAccount());
            stream = mApi.getDrive().getItems(file.docId).getThumbnails("0").getThumbnailSize("large").getContent().buildRequest().get();
        } catch (Exception e){};
        return stream;
	}

	@Override
	public String getExtension() {
		return isDirectory() ? null : FilenameUtils.getExtension(getName());
	}

	@Override
	public int getBookmarkIcon(boolean isLightTheme) {
		return R.drawable.icon_onedrive_cloud;
	}

	@Override
	public boolean canShareLink() {
		return true;
	}
	
	@Override
	public boolean isReadOnlyStorage() {
		return false;
	}
}
