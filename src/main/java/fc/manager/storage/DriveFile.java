/*
 * Presents files and folders of one Google Drive account through the IFile interface, each
 * addressed by a URI built from the account name and a Drive file id. Every remote call first gets
 * a client from initAccount, which reuses the one the application caches for that account. Files
 * returned by list, insert and get calls are wrapped by the private constructor, whose setMetadata
 * copies title, size, date, checksum, links and first parent into inherited fields. update lets
 * failures reach its caller, while the other remote calls catch them and answer null, false, a
 * stored value or a partial sum.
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

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import fc.manager.FileExplorerApp;
import fc.manager.R;
import fc.manager.utils.Tools;
import fc.manager.utils.Utils;

import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * A Google Drive file: drive://<account>:443/<fileId>, the root being "root". Metadata is copied into the
 * IFile fields, because the Drive model is not Serializable.
 */
public class DriveFile extends IFile {
	/**
	 * Scheme of every URI built here; also part of the preference keys written by getSpaceLeft.
	 */
	public static final String PROTOCOL = "drive";
	/**
	 * docId of the account root; setMetadata turns a parent flagged as root into this alias, so
	 * getParent of a top-level file builds the same URI as the root itself.
	 */
	public static final String ROOT_ID = "root";
	/**
	 * mkdir sets this type on new folders, and isDirectory tests for it.
	 */
	public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
	/** System property naming the Drive server; unset, the library's own (Drive.DEFAULT_ROOT_URL). */
	public static final String ROOT_URL_PROPERTY = "stubs.drive.url";

	/**
	 * Rebuilds a file through the Parcel constructor; arrays are typed IFile[] to match the
	 * creator's declared type.
	 */
	public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {
		@Override
		public IFile createFromParcel(Parcel in) {
			return new DriveFile(in);
		}

		@Override
		public IFile[] newArray(int size) {
			return new IFile[size];
		}
	};

	public static Uri buildUri(String account, String id) {
		return (account != null && id != null) ? Uri.parse(PROTOCOL + "://" + account + ":443/" + id) : null;
	}

	/**
	 * Any failure while parsing, such as a URI with no authority, is rethrown as
	 * MalformedURLException.
	 */
	public DriveFile(String uri) throws MalformedURLException {
		try {
			Uri parsed = Uri.parse(uri);
			String authority = parsed.getAuthority();
			// authority is "<account>:443"; drop the port suffix
			account = authority.substring(0, authority.length() - 4);
			// Every slash in the path is removed, so "/abc" gives the id "abc".
			docId = parsed.getPath().replace("/", "");
			// An empty account or id is rejected; the exception thrown here is caught below and
			// replaced by a new one.
			if (TextUtils.isEmpty(account) || TextUtils.isEmpty(docId)) {
				throw new MalformedURLException();
			}
			this.uri = parsed;
		} catch (Exception e) {
			throw new MalformedURLException();
		}
	}

	/**
	 * All state is restored by IFile(Parcel); the fields used here are inherited.
	 */
	public DriveFile(Parcel in) {
		super(in);
	}

	/**
	 * The client cached per account in the application, or a new one signed in through the account's
	 * Google credential and cached.
	 */
	public static Drive initAccount(Context context, String account) {
		// Requires the application object to be a FileExplorerApp, or the cast fails.
		FileExplorerApp app = (FileExplorerApp) context.getApplicationContext();
		Drive drive = app.getDriveService(account);
		if (drive == null) {
			// The credential asks for the full Drive scope for the named account.
			GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
					Collections.singleton(DriveScopes.DRIVE)).setSelectedAccountName(account);
			// The root URL property is read only when a client is built, so changing it later
			// affects only accounts that do not yet have a cached client.
			drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
					.setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
					.setApplicationName(context.getString(R.string.app_name)).build();
			// Caching the client means later calls for this account reuse the same credential.
			app.addDriveService(account, drive);
		}
		return drive;
	}

	private DriveFile(String account, File f) {
		this.account = account;
		this.docId = f.getId();
		this.uri = buildUri(account, docId);
		setMetadata(f);
	}

	/**
	 * A null size or modified date becomes 0, only the first parent is kept, and a file with no
	 * parents keeps whatever parentId it had before.
	 */
	private void setMetadata(File f) {
		name = f.getTitle();
		mime = f.getMimeType();
		size = f.getFileSize() != null ? f.getFileSize() : 0;
		lastModified = f.getModifiedDate() != null ? f.getModifiedDate().getValue() : 0;
		md5 = f.getMd5Checksum();
		thumbnailUri = f.getThumbnailLink();
		webContentLink = f.getWebContentLink();
		if (f.getParents() != null && !f.getParents().isEmpty()) {
			ParentReference parent = f.getParents().get(0);
			// Boolean.TRUE.equals treats a null isRoot flag as false, so only a parent flagged as
			// root maps to ROOT_ID.
			parentId = Boolean.TRUE.equals(parent.getIsRoot()) ? ROOT_ID : parent.getId();
		}
	}

	/**
	 * Refreshes the fields from Drive and then puts this instance into the application's file
	 * cache under its URI string.
	 */
	@Override
	public void update(Context context) throws Exception {
		// Play services and auth failures pass through: DirFragment shows their dialog.
		setMetadata(initAccount(context, account).files().get(docId).execute());
		((FileExplorerApp) context.getApplicationContext()).getFileCache().put(getAbsolutePath(), this);
	}

	@Override
	public IFile[] getFiles(Context context) {
		return getFiles(context, null);
	}

	@Override
	public IFile[] getFiles(Context context, FilenameFilter filter) {
		// Lists the direct children of this folder, leaving out trashed ones; for the root the
		// query reads "'root' in parents and trashed = false".
		return list(context, "'" + docId + "' in parents and trashed = false", filter);
	}

	/**
	 * With the query "cat", the request is "title contains 'cat' and trashed = false"; the filter
	 * then applies as it does in getFiles.
	 */
	@Override
	public IFile[] search(Context context, String query, FilenameFilter filter, SearchProgressListener listener) {
		// Searches the whole account, like DropboxFile.
		return list(context, "title contains '" + query + "' and trashed = false", filter);
	}

	/** Every page of files matching q; null on any failure. */
	private IFile[] list(Context context, String q, FilenameFilter filter) {
		try {
			Drive drive = initAccount(context, account);
			ArrayList<IFile> files = new ArrayList<IFile>();
			String pageToken = null;
			// The first request goes out with a null page token; each following request passes the
			// token from the previous result.
			do {
				FileList result = drive.files().list().setQ(q).setPageToken(pageToken).execute();
				for (File f : result.getItems()) {
					DriveFile file = new DriveFile(account, f);
					// The filter receives a null directory, so it can judge by name alone.
					if (filter == null || filter.accept(null, file.getName())) {
						files.add(file);
					}
				}
				// The loop ends once Drive returns no next token, or an empty one.
				pageToken = result.getNextPageToken();
			} while (!TextUtils.isEmpty(pageToken));
			return files.toArray(new IFile[files.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when this file is not a folder or when the insert fails.
	 */
	@Override
	public IFile mkdir(String name, Context context) {
		try {
			if (isDirectory()) {
				File folder = new File().setTitle(name).setMimeType(FOLDER_MIME)
						.setParents(Collections.singletonList(new ParentReference().setId(docId)));
				File created = initAccount(context, account).files().insert(folder).execute();
				return new DriveFile(account, created);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public IFile uploadFile(Context context, InputStream in, IFile src, String name, FileUploadProgressListener listener) {
		try {
			String type = Utils.getMimeType(name);
			InputStreamContent content = new InputStreamContent(TextUtils.isEmpty(type) ? "application/octet-stream" : type, in);
			// a known length lets the uploader report progress
			content.setLength(src.length());
			File meta = new File().setTitle(name).setParents(Collections.singletonList(new ParentReference().setId(docId)));
			Drive.Files.Insert insert = initAccount(context, account).files().insert(meta, content);
			// The smallest chunk size the library allows means more requests, but progress reaches
			// the listener after each small chunk.
			insert.getMediaHttpUploader().setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE).setProgressListener(listener);
			return new DriveFile(account, insert.execute());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public InputStream getInputStream(Context context) {
		try {
			// Streams the file's content; the caller owns the stream and must close it.
			return initAccount(context, account).files().get(docId).executeMediaAsInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean delete(Context context) {
		try {
			// Drive's delete call removes the file outright, without moving it to the trash.
			initAccount(context, account).files().delete(docId).execute();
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
				return false;
			}
			// Only the title is patched; this object's name stays as it was until update reloads
			// it.
			initAccount(context, account).files().patch(docId, new File().setTitle(newName)).execute();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getPublicLink(Context context) {
		try {
			// Metadata is fetched only when the link is unknown; the result can still be null if
			// the metadata carries no link.
			if (webContentLink == null) {
				update(context);
			}
			return webContentLink;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the stored text; with update, asks the account at most every 15 minutes and stores the
	 * answer under "bookmark:drive:spaceLeft:<account>".
	 */
	@Override
	public String getSpaceLeft(Context context, boolean update) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "bookmark:" + PROTOCOL + ":spaceLeft:" + getAccount();
		String out = settings.getString(key, null);
		long last = settings.getLong("bookmark:" + PROTOCOL + ":spaceLeftLastUpdate:" + getAccount(), 0);
		// The limit is 900,000 ms; with no stored time, last is 0, so the first call with update
		// always fetches.
		if (update && System.currentTimeMillis() - last > 15 * 60 * 1000) {
			try {
				About about = initAccount(context, account).about().get().execute();
				String total = Tools.humanReadableByteCount(about.getQuotaBytesTotal(), false);
				// Free space is total quota minus used; for example, 100 bytes total and 30 used
				// gives 70.
				String free = Tools.humanReadableByteCount(about.getQuotaBytesTotal() - about.getQuotaBytesUsed(), false);
				out = context.getString(R.string.message_bytes_card, free, total);
				// Text and time are stored together, and only on success, so a failed request is
				// retried on the next call.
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
		long bytes = 0;
		try {
			// The root answers with the account's used quota instead of walking the tree.
			if (isRoot()) {
				return initAccount(context, account).about().get().execute().getQuotaBytesUsed();
			}
			for (IFile file : getFiles(context)) {
				// Cancellation is checked before each child, so a cancelled walk returns a partial
				// sum.
				if (sizeCalculatorListener != null && sizeCalculatorListener.isCancelled()) {
					return bytes;
				}
				bytes += file.isDirectory() ? file.dirLength(context, sizeCalculatorListener) : file.length();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	@Override
	public boolean isDescendant(Context context, IFile base) {
		// Walks up from this file, reloading each step, until it meets base or the root.
		if (base instanceof DriveFile) {
			try {
				IFile current = this;
				while (current != null) {
					current.update(context);
					if (base.getAbsolutePath().equals(current.getAbsolutePath())) {
						return true;
					}
					current = getFile(current.getParent(context));
				}
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	@Override
	public String getParent(Context context) {
		// Null for the root, and for a file whose parent is still unknown because no metadata has
		// been loaded.
		return (isRoot() || parentId == null) ? null : buildUri(account, parentId).toString();
	}

	@Override
	public boolean isCached(Context context) {
		// A folder is never cached; a file counts as cached only when a local copy exists as a
		// file with the same length as the Drive file.
		IFile cache = getCache(context);
		return !isDirectory() && cache != null && context != null && cache.isFile() && cache.exists() && length() == cache.length();
	}

	@Override
	public IFile getCache(Context context) {
		try {
			// The copy's path is the cache folder plus this file's name.
			return getFile(new java.io.File(getCacheFolder(context).getAbsolutePath(), getName()).getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public IFile getCacheFolder(Context context) {
		try {
			// Uses the first external cache directory and puts a .nomedia marker in it, so media
			// scanners skip its contents.
			java.io.File dir = ContextCompat.getExternalCacheDirs(context)[0];
			if (!dir.exists()) {
				dir.mkdirs();
			}
			java.io.File noMedia = new java.io.File(dir, ".nomedia");
			if (!noMedia.exists()) {
				noMedia.createNewFile();
			}
			// a copy whose content changes gets a new place, by its md5
			return getFile(new java.io.File(dir, Tools.md5(getAccount()) + java.io.File.separator + getMD5()).getAbsolutePath());
		} catch (Exception ignored) {
		}
		return null;
	}

	@Override
	public String getImageUri(int width, int height) {
		// Drive sizes a thumbnail link by its "=s<N>" suffix.
		return thumbnailUri == null ? null : thumbnailUri.replaceFirst("=s\\d+$", "=s" + Math.max(IMAGE_SIZE, Math.max(width, height)));
	}

	@Override
	public String getThumbnailUri() {
		return thumbnailUri;
	}

	@Override
	public String getName() {
		// The root is always shown as "Google Drive", and a missing title becomes "".
		return isRoot() ? "Google Drive" : (name != null ? name : "");
	}

	@Override
	public String getName(IFile destFolder) {
		return getName();
	}

	@Override
	public boolean isDirectory() {
		// Without metadata the file counts as a folder, which covers the root before update().
		return mime == null || FOLDER_MIME.equals(mime);
	}

	@Override
	public boolean isFile() {
		return !isDirectory();
	}

	@Override
	public String getMime() {
		return mime;
	}

	@Override
	public String getMD5() {
		return md5;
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
	public boolean exists() {
		// Reports true without asking Drive.
		return true;
	}

	@Override
	public boolean isRoot() {
		// Only the alias "root" counts, so the root addressed by its real Drive id is not seen as
		// root.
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
		// Both files must be DriveFiles and carry equal, non-null account names.
		return file instanceof DriveFile && getAccount() != null && getAccount().equals(file.getAccount());
	}

	@Override
	public String getStorageName(Context context) {
		return context.getString(R.string.storage_drive);
	}

	@Override
	public int getBookmarkIcon(boolean lightTheme) {
		return R.drawable.ic_google_drive;
	}

	@Override
	public String getFileExtension() {
		// For folders this answers "", while getExtension answers null.
		return isDirectory() ? "" : FilenameUtils.getExtension(getName());
	}

	@Override
	public String getExtension() {
		return isDirectory() ? null : FilenameUtils.getExtension(getName());
	}

	@Override
	public int getChildrenCount(boolean showHiddenFiles) {
		// Always 0; no request is made to count children.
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
