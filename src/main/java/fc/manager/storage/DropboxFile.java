package fc.manager.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import fc.manager.FileExplorerApp;
import fc.manager.R;
import fc.manager.utils.FastDateFormat;
import fc.manager.utils.Tools;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class DropboxFile extends IFile {

	public static final String PROTOCOL = "dropbox";
	/**
	 * A docId equal to this value marks the account root; isRoot, getName and getParent all
	 * compare against it.
	 */
	public static final String FOLDER_ROOT="/";

	//////////////// KEYS FOR ACCESS TO DROPBOX  - BEGIN ///////////////////
	public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * The account id is appended to the two key names below, so each account keeps its own token
	 * pair in this preference file, e.g. "ACCESS_KEY" + dbid.
	 */
	public static final String ACCOUNT_PREFS_NAME = "dropbox_prefs";
	public static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	public static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	//////////////// KEYS FOR ACCESS TO DROPBOX  - END ///////////////////

	public static Uri buildUri(String account, String file) {
		return (account == null || file == null) ? null : Uri.parse(PROTOCOL + "://" + account + ":443/" + file);
	}

	/**
	 * Instances restored from a Parcel go through the Parcel constructor, which leaves the work to
	 * IFile.
	 */
	public static final Parcelable.Creator<IFile> CREATOR = new Parcelable.Creator<IFile>() {

		@Override
		public IFile createFromParcel(Parcel source) {
			return new DropboxFile(source);
		}

		@Override
		public IFile[] newArray(int size) {
			return new IFile[size];
		}

	};

	/**
	 * Stays null until update runs or a listing attaches the entry, and isDirectory and getName
	 * fall back to defaults while it is null.
	 */
	private DropboxAPI.Entry mFile;

	private DropboxFile(Uri uri) throws MalformedURLException {
		setUri(uri.toString());
	}

	public DropboxFile(String uri) throws MalformedURLException {
		setUri(uri);
	}

	/**
	 * Reverses buildUri: the authority "abc:443" loses its last four characters, giving account
	 * "abc", and the path "//docs/a.txt" loses its first character, giving "/docs/a.txt". A
	 * missing authority or path, or an empty result, ends in MalformedURLException.
	 */
	private void setUri(String uri) throws MalformedURLException {
		try {
			Uri parsed = Uri.parse(uri);
			String authority = parsed.getAuthority();
			// strip the ":443" port suffix
			this.account = authority.substring(0, authority.length() - 4);
			this.docId = parsed.getPath().substring(1);

			if (TextUtils.isEmpty(account) ||
					TextUtils.isEmpty(docId))
				throw new MalformedURLException();
			this.uri = parsed;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MalformedURLException();
		}
	}

	/**
	 * Returns true whenever the delete call does not throw; any failure, including an account that
	 * cannot be initialized, gives false.
	 */
	@Override
	public boolean delete(Context context) {
		try {
			DropboxAPI<AndroidAuthSession> mDB = initAccount(context, account);
			mDB.delete(docId);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isFile() {
		return !mFile.isDir;
	}

	/**
	 * Entries without loaded metadata, such as the root before update, are treated as folders.
	 */
	@Override
	public boolean isDirectory() {
		return (mFile == null) ? true : mFile.isDir;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public String getAbsolutePath() {
		return uri.toString();
	}

	/**
	 * The root always shows as "Dropbox"; other entries show an empty name until metadata has been
	 * loaded.
	 */
	@Override
	public String getName() {
		return FOLDER_ROOT.equals(docId) ? "Dropbox" :
				(mFile == null || TextUtils.isEmpty(mFile.fileName())) ? "" :
						mFile.fileName();
	}

	@Override
	public String getName(IFile root) {
		return getName();
	}

	/**
	 * Without metadata, this falls back to the instance stored in the app file cache by update and
	 * uses its parentId. In both branches the parent path loses its trailing separator before
	 * buildUri turns it into a URI. Returns null for the root, on a cache miss or on any error.
	 */
	@Override
	public String getParent(Context context) {
		if (FOLDER_ROOT.equals(docId))
			return null;
		else if (mFile == null || TextUtils.isEmpty(mFile.parentPath())) {
			try {
				DropboxFile cached = (DropboxFile) ((FileExplorerApp) context.getApplicationContext()).getFileCache().get(getAbsolutePath());
				if (cached.parentId != null)
					return buildUri(cached.account, FilenameUtils.getFullPathNoEndSeparator(cached.parentId)).toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			return buildUri(account, FilenameUtils.getFullPathNoEndSeparator(mFile.parentPath())).toString();
		return null;
	}

	/**
	 * Only folders can contain the new folder. The child path is docId plus a separator plus name,
	 * and the result is built from the path the server returns. Any failure gives null.
	 */
	@Override
	public IFile mkdir(String name, Context context) {
		try {
			if (!isDirectory())
				return null;

			DropboxAPI<AndroidAuthSession> mDB = initAccount(context, account);
			String newPath = docId + File.separator + name;
			DropboxAPI.Entry response = mDB.createFolder(newPath);
			return getFile(buildUri(getAccount(), response.path).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An instance already registered with the application for this account is returned unchanged.
	 * Otherwise the stored key decides the login type: the literal "oauth2:" means the secret
	 * holds an OAuth2 token, and anything else is an OAuth1 key/secret pair. The new instance is
	 * registered so later calls reuse it. Missing or empty tokens throw.
	 */
	public static DropboxAPI<AndroidAuthSession> initAccount(Context context, String dbid) throws Exception {
		DropboxAPI<AndroidAuthSession> mAPI = ((FileExplorerApp) context.getApplicationContext()).getDropboxService(dbid);
		if (mAPI != null)
			return mAPI;
		else {
			SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
			String key = prefs.getString(ACCESS_KEY_NAME + dbid, null);
			String secret = prefs.getString(ACCESS_SECRET_NAME + dbid, null);
			if (key!=null && secret != null && key.length()!= 0 && secret.length() != 0) {
				AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
				AndroidAuthSession session = new AndroidAuthSession(appKeys);
				if (key.equals("oauth2:"))
					session.setOAuth2AccessToken(secret);
				else
					session.setAccessTokenPair(new AccessTokenPair(key, secret));
				mAPI = new DropboxAPI<AndroidAuthSession>(session);
				((FileExplorerApp) context.getApplicationContext()).addDropboxService(dbid, mAPI);

			} else
				throw new Exception("Cannot initialize Dropbox account " + dbid);
		}
		return mAPI;
	}

	/**
	 * Fetches only this entry (list is false), so children are not downloaded. Errors propagate to
	 * the caller. The object is stored in the app file cache under its absolute path, which
	 * getParent reads when metadata is missing.
	 */
	@Override
	public void update(Context context) throws Exception {
		DropboxAPI<AndroidAuthSession> mDB = initAccount(context, account);
		mFile = mDB.metadata(docId, 1, null, false, null);
		parentId = mFile.parentPath();
		name = mFile.fileName();
		((FileExplorerApp) context.getApplicationContext()).getFileCache().put(getAbsolutePath(), this);
		Tools.log("Dropbox file: " + getName());
	}

	/**
	 * Any parse failure, or missing metadata, yields 0.
	 */
	@Override
	public long lastModified() {
		long millis = 0;
		try {
			Date date = FastDateFormat.getInstance().parse(mFile.modified);
			millis = date.getTime();
		} catch (Exception e) {
		}
		return millis;
	}

	@Override
	public long length() {
		return (mFile != null) ? mFile.bytes : 0;
	}

	/**
	 * For the root, the used space is quotaNormal plus quotaShared from account info. For loaded
	 * folders, child sizes are summed recursively, and a cancelled listener returns the partial
	 * total reached so far. Files, failures and folders without metadata give 0.
	 */
	@Override
	public long dirLength(Context context, SizeCalculatorListener sizeCalculatorListener) {
		if (isRoot()) {
			long bytes = 0;
			try {
				DropboxAPI<AndroidAuthSession> mDB = initAccount(context, account);
				bytes = (mDB.accountInfo().quotaNormal + mDB.accountInfo().quotaShared);
			} catch (Exception e) {
			}

			return bytes;
		} else if (mFile != null && isDirectory())
			try {
				long bytes = 0;
				for (IFile file : getFiles(context)) {
					if (sizeCalculatorListener != null && sizeCalculatorListener.isCancelled())
						return bytes;
					if (file.isDirectory())
						bytes += file.dirLength(context, sizeCalculatorListener);
					else
						bytes += file.length();
				}

				return bytes;
			} catch (Exception e) {
				e.printStackTrace();
			}
		return 0;
	}

	@Override
	public IFile[] getFiles(Context context) {
		return getFiles(context, null);
	}

	/**
	 * Lists with the list flag on, so response.contents holds the children. Each child receives
	 * its metadata here, so it needs no separate update. Deleted entries are skipped, and the
	 * filter gets a null directory and the child's name. An empty folder gives an empty array,
	 * while any failure gives null.
	 */
	@Override
	public IFile[] getFiles(Context context, FilenameFilter fileNameFilter) {
		try {
			DropboxAPI<AndroidAuthSession> mDB = initAccount(context, account);

			DropboxAPI.Entry response = mDB.metadata(docId, 0, null, true, null);
			ArrayList<IFile> contents = new ArrayList<IFile>();
			for (DropboxAPI.Entry entry : response.contents){
				if(!entry.isDeleted) {
					DropboxFile file = new DropboxFile(buildUri(account, entry.path));

					//set metadata
					file.mFile = entry;
					file.name = entry.fileName();
					file.parentId = entry.parentPath();

					if (fileNameFilter == null) {
						contents.add(file);
					} else {
						if (fileNameFilter.accept(null, file.getName())) {
							contents.add(file);
						}
					}
					Tools.log("Dropbox file: " + file.getName());
				}
			}
			return contents.toArray(new IFile[contents.size()]);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getMime() {
		return mFile.mimeType;
	}

	/**
	 * The search always starts at "/" and covers the whole account, whatever this entry's path is.
	 * Results pass through the same name filter as getFiles, and failure gives null.
	 */
	@Override
	public IFile[] search(Context context, String query, FilenameFilter fileNameFilter, SearchProgressListener searchProgressListener) {
		try {
			DropboxAPI<AndroidAuthSession> mDB = initAccount(context, account);

			List<DropboxAPI.Entry> response = mDB.search("/", query, 0,false);
			ArrayList<IFile> contents = new ArrayList<IFile>();
			for (DropboxAPI.Entry entry : response){
				DropboxFile file = new DropboxFile(buildUri(account, entry.path));

				//set metadata
				file.mFile = entry;
				file.name = entry.fileName();
				file.parentId = entry.parentPath();

				if (fileNameFilter == null) {
					contents.add(file);
				} else {
					if (fileNameFilter.accept(null, file.getName())) {
						contents.add(file);
					}
				}
			}
			return contents.toArray(new IFile[contents.size()]);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getChildrenCount(boolean showHiddenFiles) {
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

	/**
	 * Folders give null. For files, the value becomes the last part of the cache path built in
	 * getCacheFolder.
	 */
	@Override
	public String getMD5() {
		return (mFile.isDir) ? null : mFile.hash;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	/**
	 * The new path is built from the parent part of docId plus newName. A name equal to the
	 * current one, ignoring case, returns false without calling the server. Otherwise true means
	 * the move call did not throw.
	 */
	@Override
	public boolean renameTo(Context context, String newName) {
		try {
			String oldPathNoEndSeparator = FilenameUtils.getPathNoEndSeparator(docId);
			String newFile = oldPathNoEndSeparator + File.separator + newName;
			if (FilenameUtils.equalsNormalizedOnSystem(docId, newFile) || newName.toLowerCase(Locale.US).equals(getName().toLowerCase(Locale.US)))
				return false;

			DropboxAPI<AndroidAuthSession> mDB = initAccount(context, account);
			mDB.move(docId, newFile);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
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
		return mFile.thumbExists ? getAbsolutePath() : null;
	}

	@Override
	public String getImageUri(int width, int height) {
		return mFile.thumbExists ? getAbsolutePath() : null;
	}

	/**
	 * A local copy counts only if it is an existing file whose byte length equals the remote
	 * length, and folders are never cached.
	 */
	@Override
	public boolean isCached(Context context) {
		IFile cache = getCache(context);
		return !isDirectory() && cache != null && context != null && cache.isFile() && cache.exists() && length() == cache.length();
	}

	@Override
	public boolean isRoot() {
		return FOLDER_ROOT.equals(docId);
	}

	/**
	 * The cached copy sits inside getCacheFolder under this entry's name, and any failure gives
	 * null.
	 */
	@Override
	public IFile getCache(Context context) {
		try {
			File outputFile = new File(getCacheFolder(context).getAbsolutePath(), getName());
			return getFile(outputFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the first external cache dir and creates a .nomedia marker so media scanners skip it.
	 * The result is dir / md5(account) + parent path + separator + getMD5(), which keeps accounts
	 * and content hashes apart. Failures give null.
	 */
	@Override
	public IFile getCacheFolder(Context context) {
		try {
			File dir = ContextCompat.getExternalCacheDirs(context)[0];
			if (!dir.exists())
				dir.mkdirs();
			try {
				File noMedia = new File(dir, ".nomedia");
				if (!noMedia.exists())
					noMedia.createNewFile();
			} catch (IOException ignored) {
			}
			String path = FilenameUtils.getPathNoEndSeparator(docId);
			File result = new File(dir, Tools.md5(getAccount()) + path + File.separator + getMD5());
			return getFile(result.getAbsolutePath());
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Three cases. A source on the same account becomes a server-side copy of its docId, and the
	 * stream is not read. A source length of 0 or less goes through a single putFile. Otherwise
	 * the content is sent in chunks and then finished at newFile. The stream is closed on both the
	 * success and the failure path, and null is returned when the upload fails.
	 */
	@Override
	public IFile uploadFile(Context context, InputStream in, IFile file, String filename, FileUploadProgressListener progressListener) {
		try {
			DropboxAPI<AndroidAuthSession> mDB = initAccount(context, account);
			String newFile = docId + File.separator + filename;
			DropboxAPI.Entry response = null;
			if (isSameAccount(file)) {
				Tools.log("Creating a copy of another Dropbox file...");
				response = mDB.copy(file.docId, newFile);
			} else if (file.length() <= 0)
				response = mDB.putFile(newFile, in, file.length(),
						null, progressListener);
			else {
				// Upload the content chunk by chunk.
				DropboxAPI<AndroidAuthSession>.ChunkedUploader uploader = mDB.getChunkedUploader(in, file.length());

				// Loop until the upload is complete, retrying if necessary.
				int nTry = 1;
				// nTry is shared by all chunks and is never reset, so the fifth failed chunk call
				// across the whole upload rethrows. Each earlier failure waits one second before
				// retrying.
				while (!uploader.isComplete()) {
					try {
						uploader.upload(progressListener); // upload a chunk
					} catch (DropboxException e) {
						// An exception occurred during the upload.  Try again, up to five times.
						if (++nTry > 5) throw e;
						System.err.println("Upload failed, trying again ...");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ignored) {
						}
					}
				}

				// Get the rev of an existing file at the target path, so that
				// finish() can replace it.
				String parentRev = null;
				try {
					DropboxAPI.Entry testIfFileExists = mDB.metadata(newFile, 1,
							null /* filehash */, false /* list */, null /* rev */);
					// The file exists on Dropbox, so pick up that file's rev.
					parentRev = testIfFileExists.rev;
				} catch (DropboxServerException e) {
					// File-Not-Found means the target is a new file, so the rev
					// stays null. Any other error is rethrown.
					if (e.error != DropboxServerException._404_NOT_FOUND) throw e;
				}

				// Passing the existing rev makes finish replace a file already at newFile, while a
				// null rev creates a new file.
				response = uploader.finish(newFile, parentRev);
			}
			in.close();

			if (response != null)
				return getFile(buildUri(getAccount(), response.path).toString());
		} catch (Exception e) {
			try {
				in.close();
			} catch (Exception ignored) {
			}
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null rev streams the current revision of the file.
	 */
	@Override
	public InputStream getInputStream(Context context) {
		try {
			DropboxAPI<AndroidAuthSession> mDB = initAccount(context, account);
			return mDB.getFileStream(docId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Walks upward from this entry, calling update at each step, and returns true once it reaches
	 * file's path, so an entry counts as its own descendant. The walk ends when no parent is
	 * returned. Non-Dropbox files and any error give false.
	 */
	@Override
	public boolean isDescendant(Context context, IFile file) {
		if (file instanceof DropboxFile)
			try {
				file.update(context);
				IFile current = this;
				while (current != null) {
					current.update(context);
					if (file.getAbsolutePath().equals(current.getAbsolutePath()))
						return true;
					current = getFile(current.getParent(context));
				}
			} catch (Exception ignored) {
			}
		return false;
	}

	/**
	 * The link is also stored in the inherited webContentLink field, and null means sharing
	 * failed.
	 */
	@Override
	public String getPublicLink(Context context) {
		try {
			DropboxAPI<AndroidAuthSession> mDB = initAccount(context, account);
			DropboxAPI.DropboxLink shareUrl = mDB.share(docId);
			webContentLink = shareUrl.url;
			if (webContentLink != null)
				return webContentLink;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getHost() {
		return buildUri(getAccount(), "").toString();
	}

	/**
	 * Both values are stored per account in the default preferences, so each account keeps its own
	 * result and timestamp.
	 */
	@Override
	public String getSpaceLeft(Context context, boolean update) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String out = settings.getString("bookmark:dropbox:spaceLeft:" + getAccount(), null);
		long oldSpaceLeftTimeStamp = settings.getLong("bookmark:dropbox:spaceLeftLastUpdate:" + getAccount(), 0);
		long diff = System.currentTimeMillis() - oldSpaceLeftTimeStamp;
		// The account is queried at most once every 15 minutes (900000 ms), and only when update
		// is true. Otherwise the stored string, or null, is returned.
		if (update && diff > 15 * 60 * 1000) {
			try {
				DropboxAPI<AndroidAuthSession> mDB = initAccount(context, account);
				String total = Tools.humanReadableByteCount(mDB.accountInfo().quota, false);
				// Free space is quota minus quotaNormal minus quotaShared; for example a 2 GB
				// quota with 1.5 GB normal and 0 shared gives 0.5 GB.
				String free = Tools.humanReadableByteCount(mDB.accountInfo().quota - mDB.accountInfo().quotaNormal - mDB.accountInfo().quotaShared, false);
				out = context.getString(R.string.message_bytes_card, free, total);
				settings.edit().putString("bookmark:dropbox:spaceLeft:" + getAccount(), out).commit();
				settings.edit().putLong("bookmark:dropbox:spaceLeftLastUpdate:" + getAccount(), System.currentTimeMillis()).commit();
				Tools.log("Updating space left on Dropbox account: " + getAccount());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return out;
	}

	/**
	 * Unlike getFileExtension, which returns "" for folders, this returns null for them.
	 */
	@Override
	public String getExtension() {
		return isDirectory() ? null : FilenameUtils.getExtension(getName());
	}

	@Override
	public int getBookmarkIcon(boolean lightTheme) {
		return R.drawable.ic_action_dropbox;
	}

	public DropboxFile(Parcel parcel) {
		super(parcel);
	}

	/**
	 * remoteFile is a dropbox URI string. Its account selects the API, and its docId names the
	 * file whose PNG thumbnail is streamed. Failure gives null.
	 */
	public static InputStream getThumbnailImage(Context context, String remoteFile, DropboxAPI.ThumbSize size) {
		try {
			IFile file = getFile(remoteFile);
			DropboxAPI<AndroidAuthSession> mDB = initAccount(context, file.getAccount());
			return mDB.getThumbnailStream(file.docId, size, DropboxAPI.ThumbFormat.PNG);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Streams the full content of the file named by the URI, not a thumbnail, and failure gives
	 * null.
	 */
	public static InputStream getImage(Context context, String remoteFile) {
		try {
			IFile file = getFile(remoteFile);
			DropboxAPI<AndroidAuthSession> mDB = initAccount(context, file.getAccount());
			return mDB.getFileStream(file.docId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getStorageName(Context context) {
		return context.getString(R.string.storage_dropbox);
	}

	/**
	 * Two files share an account only when both are Dropbox entries with equal account ids; any
	 * exception gives false.
	 */
	@Override
	public boolean isSameAccount(IFile file) {
		try {
			return file instanceof DropboxFile && getAccount().equals(file.getAccount());
		} catch (Exception ignored) {}
		return false;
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
