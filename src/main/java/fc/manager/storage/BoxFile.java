/*
 * Puts a Box file or folder behind the IFile interface using the Box Android SDK. Each network
 * method gets a BoxSession from initAccount, which caches one per account in FileExplorerApp, and
 * then sends one request. Exceptions are printed and turned into null, false or 0. Type, size and
 * date come from boxItem, which is filled by listing and search results or by update; without it
 * the item reads as a folder of size 0. Downloads are written to local files first and then opened
 * as streams, and the free-space text is kept in the default SharedPreferences.
 */
package fc.manager.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxApiSearch;
import com.box.androidsdk.content.BoxApiUser;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;

import fc.manager.FileExplorerApp;
import fc.manager.R;
import fc.manager.utils.Tools;
import fc.manager.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * A Box file or folder: boxdrive://<account>:443/<itemId>, the root folder being "0". As in OneDriveFile,
 * getParent gives the bare parent id.
 */
public class BoxFile extends IFile {
	public static final String PROTOCOL = "boxdrive";
	/**
	 * isRoot compares docId with this id, and getName shows the root as "Box".
	 */
	public static final String ROOT_ID = "0";

	/**
	 * Null for items built from a URI string or a Parcel until update runs.
	 */
	private BoxItem boxItem;

	public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
		@Override
		public IFile createFromParcel(Parcel in) {
			return new BoxFile(in);
		}

		@Override
		public IFile[] newArray(int size) {
			return new IFile[size];
		}
	};

	public static Uri buildUri(String account, String id) {
		return (account != null && id != null) ? Uri.parse(PROTOCOL + "://" + account + ":443/" + id) : null;
	}

	public BoxFile(String uri) throws MalformedURLException {
		try {
			Uri parsed = Uri.parse(uri);
			String authority = parsed.getAuthority();
			// authority is "<account>:443"; drop the port suffix
			account = authority.substring(0, authority.length() - 4);
			// Every "/" is removed, so the path "/123" gives the id "123". A null authority or
			// path throws inside the try and is reported as MalformedURLException.
			docId = parsed.getPath().replace("/", "");
			if (TextUtils.isEmpty(account) || TextUtils.isEmpty(docId)) {
				throw new MalformedURLException();
			}
			this.uri = parsed;
		} catch (Exception e) {
			throw new MalformedURLException();
		}
	}

	public BoxFile(Parcel in) {
		// This constructor does not set boxItem, so isDirectory reports a folder until update
		// runs.
		super(in);
	}

	/**
	 * Used for listing, search, mkdir and upload results, which already carry their BoxItem.
	 */
	private BoxFile(String account, BoxItem item, String parentId) {
		this.account = account;
		this.docId = item.getId();
		this.uri = buildUri(account, docId);
		this.boxItem = item;
		this.name = item.getName();
		this.parentId = parentId;
	}

	/**
	 * The session cached per account in the application, or the account's saved sign-in, cached.
	 */
	public static BoxSession initAccount(Context context, String account) {
		FileExplorerApp app = (FileExplorerApp) context.getApplicationContext();
		BoxSession session = app.getBoxService(account);
		if (session == null) {
			// A new session is authenticated and then cached, so later calls for the same account
			// reuse it.
			session = new BoxSession(context, account);
			session.authenticate();
			app.addBoxService(account, session);
		}
		return session;
	}

	public void logout(Context context) {
		try {
			// Any failure during logout is ignored.
			initAccount(context, account).logout();
		} catch (Exception e) {
		}
	}

	public BoxItem getBoxItem() {
		return boxItem;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * The folder Box and Amazon downloads go through before they reach the cache; it exists on return.
	 */
	public static String getDownloadPath() {
		// Created when it is missing, so callers can write into it straight away.
		File dir = new File(Utils.getPathThumnail(), "download");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	@Override
	public void update(Context context) throws Exception {
		BoxSession session = initAccount(context, account);
		// The id alone does not tell a file from a folder: a file is tried first.
		BoxItem item = null;
		if (!isRoot()) {
			try {
				// A BoxException here is taken to mean the id is not a file, and the folder
				// request below is tried. The root skips the file request.
				item = new BoxApiFile(session).getInfoRequest(docId).send();
			} catch (BoxException notAFile) {
			}
		}
		// Failures of the folder request propagate to the caller.
		boxItem = item != null ? item : new BoxApiFolder(session).getInfoRequest(docId).send();
		name = boxItem.getName();
		// An item without a parent, such as the root, keeps its earlier parentId.
		if (boxItem.getParent() != null) {
			parentId = boxItem.getParent().getId();
		}
		((FileExplorerApp) context.getApplicationContext()).getFileCache().put(getAbsolutePath(), this);
	}

	@Override
	public IFile[] getFiles(Context context) {
		return getFiles(context, null);
	}

	@Override
	public IFile[] getFiles(Context context, FilenameFilter filter) {
		try {
			// Lists only the direct children of docId; any failure gives null.
			return toFiles(new BoxApiFolder(initAccount(context, account)).getItemsRequest(docId).send(), filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public IFile[] search(Context context, String query, FilenameFilter filter, SearchProgressListener listener) {
		// Searches the whole account, like DropboxFile.
		try {
			return toFiles(new BoxApiSearch(initAccount(context, account)).getSearchRequest(query).send(), filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private IFile[] toFiles(Iterable<BoxItem> items, FilenameFilter filter) {
		ArrayList<IFile> files = new ArrayList<IFile>();
		for (BoxItem item : items) {
			BoxFile file = new BoxFile(account, item, item.getParent() != null ? item.getParent().getId() : null);
			// The filter gets a null directory and only the name.
			if (filter == null || filter.accept(null, file.getName())) {
				files.add(file);
			}
		}
		return files.toArray(new IFile[files.size()]);
	}

	@Override
	public IFile mkdir(String name, Context context) {
		try {
			if (isDirectory()) {
				// Returns null when this item is a file.
				BoxFolder folder = new BoxApiFolder(initAccount(context, account)).getCreateRequest(docId, name).send();
				return new BoxFile(account, folder, docId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public IFile uploadFile(Context context, InputStream in, final IFile src, String name, final FileUploadProgressListener listener) {
		try {
			BoxItem uploaded = new BoxApiFile(initAccount(context, account)).getUploadRequest(in, name, docId)
					.setProgressListener(new ProgressListener() {
						@Override
						public void onProgressChanged(long numBytes, long totalBytes) {
							// Progress is reported against src.length() rather than the SDK's
							// total.
							listener.onProgress(numBytes, src.length());
						}
					}).send();
			return new BoxFile(account, uploaded, docId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Downloads the whole file into getDownloadPath() and opens that copy; DownloadService deletes it
	 * afterwards.
	 */
	@Override
	public InputStream getInputStream(Context context) {
		try {
			// The download is named after the item, so two items with the same name share one
			// local path.
			File target = new File(getDownloadPath(), getName());
			new BoxApiFile(initAccount(context, account)).getDownloadRequest(target, docId).send();
			return new FileInputStream(target);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The Box thumbnail of the image at path, stored in Utils.getPathThumnail().
	 */
	public static InputStream getThumbnailImage(Context context, String path) {
		try {
			IFile file = getFile(path);
			// Stored as <docId>.png in the thumbnail folder, which is created if it is missing.
			File target = new File(Utils.getPathThumnail(), file.docId + ".png");
			target.getParentFile().mkdirs();
			new BoxApiFile(initAccount(context, file.getAccount())).getDownloadThumbnailRequest(target, file.docId).send();
			return new FileInputStream(target);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean delete(Context context) {
		try {
			BoxSession session = initAccount(context, account);
			// Without a boxItem the item counts as a folder, so the folder delete request is sent.
			if (isDirectory()) {
				new BoxApiFolder(session).getDeleteRequest(docId).send();
			} else {
				new BoxApiFile(session).getDeleteRequest(docId).send();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean renameTo(Context context, String newName) {
		try {
			// A rename that changes only case is skipped, as in the other cloud files.
			if (newName.toLowerCase(Locale.US).equals(getName().toLowerCase(Locale.US))) {
				// For example, renaming "Song.mp3" to "song.mp3" returns false without a request.
				return false;
			}
			BoxSession session = initAccount(context, account);
			if (isDirectory()) {
				new BoxApiFolder(session).getRenameRequest(docId, newName).send();
			} else {
				new BoxApiFile(session).getRenameRequest(docId, newName).send();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getPublicLink(Context context) {
		try {
			if (boxItem == null) {
				// Loads boxItem so that isDirectory picks the right API below.
				update(context);
			}
			BoxSession session = initAccount(context, account);
			BoxItem shared = isDirectory() ? new BoxApiFolder(session).getCreateSharedLinkRequest(docId).send()
					: new BoxApiFile(session).getCreateSharedLinkRequest(docId).send();
			// The link is also kept in the inherited webContentLink field.
			webContentLink = shared.getSharedLink().getURL();
			return webContentLink;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the stored text; with update, asks the account at most every 15 minutes and stores the
	 * answer under "bookmark:boxdrive:spaceLeft:<account>".
	 */
	@Override
	public String getSpaceLeft(Context context, boolean update) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "bookmark:" + PROTOCOL + ":spaceLeft:" + getAccount();
		String out = settings.getString(key, null);
		long last = settings.getLong("bookmark:" + PROTOCOL + ":spaceLeftLastUpdate:" + getAccount(), 0);
		// Refreshes at most once per 900000 ms; on the first call last is 0, so an update request
		// is sent. A failure keeps the stored text, which is null if none was ever saved.
		if (update && System.currentTimeMillis() - last > 15 * 60 * 1000) {
			try {
				BoxUser user = new BoxApiUser(initAccount(context, account)).getCurrentUserInfoRequest().send();
				String total = Tools.humanReadableByteCount(user.getSpaceAmount(), false);
				// Free space is the quota minus the space used, both taken from the same user
				// info.
				String free = Tools.humanReadableByteCount(user.getSpaceAmount() - user.getSpaceUsed(), false);
				out = context.getString(R.string.message_bytes_card, free, total);
				settings.edit().putString(key, out)
						.putLong("bookmark:" + PROTOCOL + ":spaceLeftLastUpdate:" + getAccount(), System.currentTimeMillis()).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return out;
	}

	@Override
	public long dirLength(Context context, SizeCalculatorListener sizeCalculatorListener) {
		try {
			// Box gives a folder's size with everything in it; the root answers with the space used.
			if (isRoot()) {
				return new BoxApiUser(initAccount(context, account)).getCurrentUserInfoRequest().send().getSpaceUsed();
			}
			// For other items this is boxItem's size, or 0 when no boxItem is loaded.
			return length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public boolean isDescendant(Context context, IFile base) {
		// Walks up the parent ids from this file until it meets base or the root.
		if (base instanceof BoxFile) {
			try {
				IFile current = this;
				while (current != null) {
					// Each step refreshes the item to learn its parent id, which costs one request
					// per level; any failure ends the walk with false.
					current.update(context);
					if (base.getAbsolutePath().equals(current.getAbsolutePath())) {
						return true;
					}
					String parent = current.getParent(context);
					// The parent id is turned back into a URI on the same account.
					current = parent == null ? null : getFile(buildUri(account, parent).toString());
				}
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	@Override
	public String getParent(Context context) {
		return parentId;
	}

	@Override
	public boolean isCached(Context context) {
		IFile cache = getCache(context);
		// Counts as cached only for a file whose local copy exists and has the same length as the
		// Box item.
		return !isDirectory() && cache != null && context != null && cache.isFile() && cache.exists() && length() == cache.length();
	}

	@Override
	public IFile getCache(Context context) {
		try {
			// The cached copy is <cache folder>/<name>.
			return getFile(new File(getCacheFolder(context).getAbsolutePath(), getName()).getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public IFile getCacheFolder(Context context) {
		try {
			// Uses the first external cache dir; the .nomedia file there keeps media scanners from
			// indexing cached files.
			File dir = ContextCompat.getExternalCacheDirs(context)[0];
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File noMedia = new File(dir, ".nomedia");
			if (!noMedia.exists()) {
				noMedia.createNewFile();
			}
			// Gives <cache>/<md5 of account>/<docId>, one folder for each item.
			return getFile(new File(dir, Tools.md5(getAccount()) + File.separator + docId).getAbsolutePath());
		} catch (Exception ignored) {
		}
		return null;
	}

	@Override
	public String getName() {
		return isRoot() ? "Box" : (name != null ? name : "");
	}

	@Override
	public String getName(IFile destFolder) {
		return getName();
	}

	@Override
	public boolean isDirectory() {
		// Without an item the file counts as a folder, which covers the root before update().
		return boxItem == null || boxItem instanceof BoxFolder;
	}

	@Override
	public boolean isFile() {
		return !isDirectory();
	}

	@Override
	public String getMime() {
		String mime = Utils.getMimeType(getName());
		// Folders and names without a known type give "".
		return isDirectory() || mime == null ? "" : mime;
	}

	@Override
	public long lastModified() {
		return boxItem != null ? boxItem.getModifiedAt().getTime() : 0;
	}

	@Override
	public long length() {
		return boxItem != null ? boxItem.getSize() : 0;
	}

	@Override
	public String getMD5() {
		return null;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isRoot() {
		return ROOT_ID.equals(docId);
	}

	@Override
	public String getAbsolutePath() {
		return uri.toString();
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public String getHost() {
		return buildUri(getAccount(), "").toString();
	}

	@Override
	public boolean isSameAccount(IFile file) {
		return file instanceof BoxFile && getAccount() != null && getAccount().equals(file.getAccount());
	}

	@Override
	public String getStorageName(Context context) {
		return context.getString(R.string.storage_box);
	}

	@Override
	public int getBookmarkIcon(boolean lightTheme) {
		return R.drawable.ic_box_drive;
	}

	@Override
	public String getImageUri(int width, int height) {
		return null;
	}

	@Override
	public String getThumbnailUri() {
		return null;
	}

	@Override
	public String getFileExtension() {
		return isDirectory() ? "" : FilenameUtils.getExtension(getName());
	}

	@Override
	public String getExtension() {
		// Unlike getFileExtension, this gives null rather than "" for folders.
		return isDirectory() ? null : FilenameUtils.getExtension(getName());
	}

	@Override
	public int getChildrenCount(boolean showHiddenFiles) {
		// Returns 0 without a request, so SearchFragment's call to it costs nothing for Box items.
		return 0;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean canExecute() {
		return true;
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
