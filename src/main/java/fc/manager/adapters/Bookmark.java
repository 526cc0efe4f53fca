/*
 * Models one entry of the bookmark list and builds the lists shown there. Entries come from three
 * sources: rows stored in the bookmarks content provider, predefined local folders with detected
 * storage volumes, and attached USB mass-storage devices. Provider rows are split into remote
 * roots (getCloudBookmarks) and all other entries (getCustomBookmarks). getBookmarks merges these
 * with getLocalBookmarks in a fixed order and can add a button row and titled separator rows.
 * Equality and hashing use only the path, so the removeAll and contains calls between lists remove
 * entries by path.
 */
package fc.manager.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import fc.manager.R;
import fc.manager.storage.AmazonFile;
import fc.manager.storage.AudioFile;
import fc.manager.storage.BoxFile;
import fc.manager.storage.ContentFile;
import fc.manager.storage.DriveFile;
import fc.manager.storage.DropboxFile;
import fc.manager.storage.FacebookFile;
import fc.manager.storage.IFile;
import fc.manager.storage.OneDriveFile;
import fc.manager.utils.Prefs;
import fc.manager.utils.StorageManager;
import fc.manager.utils.Tools;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class Bookmark {

	/**
	 * Provider table that every query and insert in this class uses; query rows are read with
	 * column 0 as the path and column 1 as the name.
	 */
	public final static Uri CONTENT_URI = Uri
			.parse("content://fc.manager.providers.BookmarksProvider/bookmarks");

	/**
	 * Column keys used when inserting a row in addBookmark.
	 */
	public static final String PATH = "bookmark_path";
	public static final String NAME = "bookmark_name";

	String name;
	String path;
	/**
	 * Null means no second line, unless getSubtitle computes free space for a remote root.
	 */
	String subtitle = null;
	/**
	 * A value of zero or less marks a separator row; BookmarksAdapter draws it as a section header
	 * and disables it.
	 */
	int iconResource;
	boolean canDelete;
	/**
	 * Set to true for every entry built from a provider row.
	 */
	boolean isCustom;
	boolean isAddStorage;
	boolean isUpgrade;
	boolean isSDCard;
	boolean isAudioPlayer;

	public Bookmark(String name, String path, int iconRes) {
		this(name, path, iconRes, false);
	}

	/**
	 * Every other flag starts false and canDelete starts true; callers change them through the
	 * setters after construction.
	 */
	public Bookmark(String name, String path, int iconRes, boolean isCustom) {
		this.name = name;
		this.path = path;
		this.iconResource = iconRes;
		this.isCustom = isCustom;

		canDelete = true;
		isAddStorage = false;
		isUpgrade = false;
		isSDCard = false;
		isAudioPlayer = false;
	}

	public boolean isCustom() {
		return isCustom;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/**
	 * A null path gives false. Tools.APPS_PATH counts as existing without a disk check, and any
	 * other path is checked as a local File.
	 */
	public boolean exists() {

		return getPath() == null ? false : Tools.APPS_PATH.equals(getPath()) ? true
				: new File(getPath()).exists();
	}

	public int getIconResource() {
		return iconResource;
	}

	/**
	 * equals compares against this value, so it must stay the path.
	 */
	public String toString() {
		return getPath();
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean canDelete() {
		return canDelete;
	}

	/**
	 * Compares this path with b.toString(), so two bookmarks with the same path are equal, and so
	 * is a String holding that path. A null path or a null argument throws inside the try, and the
	 * result is false.
	 */
	public boolean equals(Object b) {

		boolean result = false;

		try {

			if (getPath().equals(b.toString()))
				result = true;

		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Uses the same path as equals, so equal bookmarks hash alike; a null path falls back to the
	 * identity hash.
	 */
	public int hashCode() {
		return getPath() != null ? getPath().hashCode() : super.hashCode();
	}

	public void setSubtitle(String subTitle) {
		subtitle = subTitle;
	}

	/**
	 * For a remote root that is not a ContentFile, the free-space text is fetched again on every
	 * call and replaces the stored subtitle. If resolving the path throws, or the file is local,
	 * the stored subtitle is returned.
	 */
	public String getSubtitle(Context context) {
		
		try{
			IFile f = IFile.getFile(path);
			
			if(!f.isLocal() && f.isRoot() && !(f instanceof ContentFile)){
				return f.getSpaceLeft(context, false);
			}
		}
		catch(Exception x){}
		
		return subtitle;
	}

	public void setUpgrade(boolean upgrade) {

		isUpgrade = upgrade;

	}

	public boolean isUpgrade() {
		return isUpgrade;
	}

	public void setAddStorage(boolean addStorage) {

		isAddStorage = addStorage;

	}

	public boolean isAddStorage() {
		return isAddStorage;
	}

	public void setSDCard(boolean sdCard) {

		isSDCard = sdCard;

	}

	public boolean isSDCard() {
		return isSDCard;
	}
	
	public boolean isAudioPlayer(){
		
		return isAudioPlayer;
	}
	
	public void setAudioPlayer(boolean audioPlayer){
		 isAudioPlayer = audioPlayer;
	}

	/**
	 * Passes allowthis as false, so a remote path is refused unless a remote root bookmark with
	 * the same host already exists.
	 */
	public static boolean addBookmark(String filePath, String bookmarkName,
			Context context) {

		return addBookmark(filePath, bookmarkName, context, false);

	}

	/**
	 * Returns true only when the provider insert yields a Uri. A missing or non-directory path, a
	 * refused remote host, or any exception gives false.
	 */
	public static boolean addBookmark(String filePath, String bookmarkName,
			Context context, boolean allowthis) {

		try {

			IFile f = IFile.getFile(filePath);

			if (f == null || !f.exists() || !f.isDirectory()) {
				return false;
			}

			// Cloud paths are only accepted when a root bookmark for the same host exists
			if (!f.isLocal() && !allowthis) {

				List<Bookmark> cloudbookmarks = getCloudBookmarks(context);
				boolean allow = false;

				for (Bookmark b : cloudbookmarks) {

					IFile bo = IFile.getFile(b.getPath());

					if (bo.getHost().equals(f.getHost())) {
						allow = true;
						break;
					}
				}

				if (!allow) {
					Tools.log("Not allowed to add cloud path to bookmarks");
					return false;
				}
			}

			// Clears the hidden flag, which getLocalBookmarks checks before showing a predefined
			// folder. The flag is keyed by the raw filePath, but the row stores the absolute path.
			Prefs.setHiddenBookmark(filePath, false, context);

			ContentResolver resolver = context.getContentResolver();

			ContentValues values = new ContentValues();
			values.put(PATH, f.getAbsolutePath());
			values.put(NAME, bookmarkName);

			Uri u = resolver.insert(CONTENT_URI, values);

			return u != null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The output order is: add-storage button, remote roots, a custom-section separator, custom
	 * entries, a bookmarks separator, then local entries. When showAddToCloud is false, the button
	 * and both separators are left out, giving just remote roots, custom entries and local
	 * entries.
	 */
	public static List<Bookmark> getBookmarks(Context context,
			boolean showAddToCloud) {

		// Must not be called on the main thread
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			throw new RuntimeException();

		Vector<Bookmark> bookmarks = new Vector<Bookmark>();

		List<Bookmark> cloudbookmarks = getCloudBookmarks(context);
		List<Bookmark> localbookmarks = getLocalBookmarks(context);
		List<Bookmark> custom = getCustomBookmarks(context);

		// Path equality drops a provider row that duplicates a predefined local folder or a remote
		// root, so each path is listed once.
		custom.removeAll(localbookmarks);
		custom.removeAll(cloudbookmarks);

		Prefs.isLightTheme(context);

		if (showAddToCloud) {

			// This path points to no file; the isAddStorage flag is what marks this row as the
			// add-storage button.
			Bookmark addb = new Bookmark(
					context.getString(R.string.bookmark_add_storage),
					"button://add_cloud", R.drawable.ic_new);

			addb.setCanDelete(false);
			addb.setAddStorage(true);
			bookmarks.add(addb);

		}

		bookmarks.addAll(cloudbookmarks);

		if (custom.size() > 0 && showAddToCloud) {

			// A separator has an empty path and icon -1. Uppercasing with Locale.US keeps the
			// header text the same in every device locale.
			Bookmark sep = new Bookmark(context
					.getString(R.string.bookmarks_custom).toUpperCase(Locale.US), "", -1);
			sep.setCanDelete(false);
			bookmarks.add(sep);
		}

		bookmarks.addAll(custom);

		if (showAddToCloud) {
			Bookmark sep = new Bookmark(context
					.getString(R.string.bookmarks).toUpperCase(Locale.US), "", -1);
			sep.setCanDelete(false);
			bookmarks.add(sep);
		}

		bookmarks.addAll(localbookmarks);

		return bookmarks;

	}

	/**
	 * Keeps the entries whose path starts with this storage type's protocol prefix, in input
	 * order. The five filters below work the same way, and each needs non-null paths.
	 */
	public static List<Bookmark> getGoogleDriveBookmarks(List<Bookmark> all) {

		List<Bookmark> googleDrive = new Vector<Bookmark>();

		for (Bookmark b : all) {

			if (b.getPath().startsWith(DriveFile.PROTOCOL)) {

				googleDrive.add(b);

			}
		}

		return googleDrive;
	}

	public static List<Bookmark> getDropboxBookmarks(List<Bookmark> all) {

		List<Bookmark> dropbox = new Vector<Bookmark>();

		for (Bookmark b : all) {

			if (b.getPath().startsWith(DropboxFile.PROTOCOL)) {

				dropbox.add(b);

			}
		}

		return dropbox;
	}

	public static List<Bookmark> getAmazonBookmarks(List<Bookmark> all) {

		List<Bookmark> amazon = new Vector<Bookmark>();

		for (Bookmark b : all) {

			if (b.getPath().startsWith(AmazonFile.PROTOCOL)) {

				amazon.add(b);

			}
		}

		return amazon;
	}

	public static List<Bookmark> getOneDriveBookmarks(List<Bookmark> all) {

		List<Bookmark> onedrives = new Vector<Bookmark>();

		for (Bookmark b : all) {

			if (b.getPath().startsWith(OneDriveFile.PROTOCOL)) {

				onedrives.add(b);

			}
		}

		return onedrives;
	}
	
	public static List<Bookmark> getBoxBookmarks(List<Bookmark> all) {

		List<Bookmark> boxs = new Vector<Bookmark>();

		for (Bookmark b : all) {

			if (b.getPath().startsWith(BoxFile.PROTOCOL)) {

				boxs.add(b);

			}
		}

		return boxs;
	}


	public static List<Bookmark> getFacebookBookmarks(List<Bookmark> all) {

		List<Bookmark> facebook = new Vector<Bookmark>();

		for (Bookmark b : all) {

			if (b.getPath().startsWith(FacebookFile.PROTOCOL)) {

				facebook.add(b);

			}
		}

		return facebook;
	}

	/**
	 * Resolves every provider row with IFile.getFile and keeps only remote roots. The name comes
	 * from column 1, and a non-empty free-space string becomes the subtitle. The list is sorted by
	 * name.
	 */
	public static List<Bookmark> getCloudBookmarks(Context context) {

		boolean lighttheme = Prefs.isLightTheme(context);

		Vector<Bookmark> bookmarks = new Vector<Bookmark>();

		String[] projection = null;
		String selection = null;
		String sortOrder = null;
		String selectionArgs[] = null;

		ContentResolver cr = context.getContentResolver();

		Cursor cursor = cr.query(CONTENT_URI, projection, selection,
				selectionArgs, sortOrder);

		// A null cursor yields an empty list.
		while (cursor != null && cursor.moveToNext()) {

			IFile f = IFile.getFile(cursor.getString(0));

			if (f != null && !f.isLocal() && f.isRoot()) {

				Bookmark bm = new Bookmark(cursor.getString(1),
						f.getAbsolutePath(), f.getBookmarkIcon(lighttheme),
						true);

				String space = f.getSpaceLeft(context, false);
				
				if( !TextUtils.isEmpty(space)){
					
					bm.setSubtitle(space);
				}
				
				bookmarks.add(bm);
			}
		}

		if (cursor != null)
			cursor.close();

		if (bookmarks.size() > 1)
			Collections.sort(bookmarks, new BookmarksComparator());

		return bookmarks;
	}

	/**
	 * Local rows are named after the file itself, ignoring the stored name, and are kept only if
	 * they still exist on disk. Remote non-root rows keep the stored name, or "" when it is null.
	 * Remote roots are left to getCloudBookmarks.
	 */
	public static List<Bookmark> getCustomBookmarks(Context context) {
		boolean lighttheme = Prefs.isLightTheme(context);

		Vector<Bookmark> bookmarks = new Vector<Bookmark>();

		String[] projection = null;
		String selection = null;
		String sortOrder = null;
		String selectionArgs[] = null;

		ContentResolver cr = context.getContentResolver();

		Cursor cursor = cr.query(CONTENT_URI, projection, selection,
				selectionArgs, sortOrder);

		while (cursor != null && cursor.moveToNext()) {

			IFile f = IFile.getFile(cursor.getString(0));

			if (f != null) {

				if (f.isLocal()) {

					Bookmark bm = new Bookmark(f.getName(),
							f.getAbsolutePath(), f.getBookmarkIcon(lighttheme), true);

					if (bm.exists()) {

						bookmarks.add(bm);
					}

				} else if (!f.isRoot()) {

					String name = cursor.getString(1);

					if (name == null)
						name = "";

					Bookmark bm = new Bookmark(name, f.getAbsolutePath(),
							f.getBookmarkIcon(lighttheme), true);

					bookmarks.add(bm);
				}
			}
		}

		if (cursor != null)
			cursor.close();

		if (bookmarks.size() > 0) {
			Collections.sort(bookmarks, new BookmarksComparator());
		}

		return bookmarks;
	}

	/**
	 * The apps entry is always present. The primary-storage, backups and screenshots entries need
	 * writable external storage. Each public folder is added when it exists and is not hidden.
	 * Detected volumes are added when their path is not already listed, and everything is then
	 * sorted by name.
	 */
	@SuppressLint("NewApi")
	public static List<Bookmark> getLocalBookmarks(Context context) {

		Vector<Bookmark> b = new Vector<Bookmark>();

		boolean lighttheme = Prefs.isLightTheme(context);

		Vector<Bookmark> predefined = new Vector<Bookmark>();

		Bookmark apps = new Bookmark(
				context.getString(R.string.bookmark_apps), Tools.APPS_PATH,
				R.drawable.ic_apps);

		apps.setCanDelete(false);

		predefined.add(apps);

		File external = Environment.getExternalStorageDirectory();

		if (external != null && external.exists() && external.canWrite()) {

			String title = Tools.getExternalStorageName(context);

			Bookmark ext = new Bookmark(title, external.getAbsolutePath()
					.toString(), R.drawable.ic_card);

			ext.setCanDelete(false);

			String total = Tools.humanReadableByteCount(
					Tools.getBytesTotal(external), false);
			String free = Tools.humanReadableByteCount(
					Tools.getBytesFree(external), false);

			// The subtitle is built from free and total byte counts, formatted by the
			// message_bytes_card resource.
			ext.setSubtitle(context.getString(R.string.message_bytes_card,
					free, total));

			predefined.add(ext);

			File backups = Tools.getBackupsFolder();

			if (backups != null && backups.exists() && !Prefs.isHiddenBookmark(backups.getAbsolutePath(), context)) {

				Bookmark bookmark = new Bookmark(
						context.getString(R.string.bookmark_backups), backups
								.getAbsolutePath().toString(),
						lighttheme ? R.drawable.ic_action_backup
								: R.drawable.ic_action_backup_dark);

				predefined.add(bookmark);

			}

			File screenshots = Tools.getScreenshotsFolder();

			if (screenshots != null && screenshots.exists() && !Prefs.isHiddenBookmark(screenshots.getAbsolutePath(), context)) {

				Bookmark bookmark = new Bookmark(
						context.getString(R.string.bookmark_screenshots),
						screenshots.getAbsolutePath().toString(),
						R.drawable.ic_picture);

				predefined.add(bookmark);

			}

		}

		File download = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

		if (download != null && download.exists() && !Prefs.isHiddenBookmark(download.getAbsolutePath(), context)) {

			Bookmark bookmark = new Bookmark(
					context.getString(R.string.bookmark_download), download
							.getAbsolutePath().toString(),
					R.drawable.ic_download);

			predefined.add(bookmark);
		}

		File dcim = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

		if (dcim != null && dcim.exists() && !Prefs.isHiddenBookmark(dcim.getAbsolutePath(), context)) {

			Bookmark bookmark = new Bookmark(
					context.getString(R.string.bookmark_camera),
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DCIM).getAbsolutePath()
							.toString(), R.drawable.ic_camera);

			predefined.add(bookmark);
		}

		File pictures = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		if (pictures != null && pictures.exists() && !Prefs.isHiddenBookmark(pictures.getAbsolutePath(), context)) {

			Bookmark bookmark = new Bookmark(
					context.getString(R.string.bookmark_pictures),
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES).getAbsolutePath()
							.toString(), R.drawable.ic_picture);

			predefined.add(bookmark);
		}
		
		File audios = Environment.getExternalStorageDirectory();
		// The music entry points at a fixed subfolder of external storage. Its existence check is
		// made on the storage root, not on the subfolder.
		String path = audios.getAbsolutePath().toString() + "/" +AudioFile.AUDIO;

		if (audios != null && audios.exists() && !Prefs.isHiddenBookmark(path, context)) {
			Bookmark bookmark = new Bookmark(
					context.getString(R.string.bookmark_music),
					path,
					R.drawable.ic_music_player);

			predefined.add(bookmark);
		}

		File movies = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

		if (movies != null && movies.exists() && !Prefs.isHiddenBookmark(movies.getAbsolutePath(), context)) {

			Bookmark bookmark = new Bookmark(
					context.getString(R.string.bookmark_movies),
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_MOVIES).getAbsolutePath()
							.toString(), R.drawable.ic_movies);

			predefined.add(bookmark);
		}

		try {
			List<Bookmark> mountPoints = getExternalMountPoints(context,
					lighttheme);

			for (Bookmark bm : mountPoints) {

				// contains compares paths, so a volume that matches a predefined folder is not
				// listed twice.
				if (!predefined.contains(bm))
					predefined.add(bm);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		// Sorting by name mixes the apps entry, folders and volumes together rather than keeping
		// the order in which they were added.
		Collections.sort(predefined, new BookmarksComparator());

		b.addAll(predefined);

		return b;
	}

	/**
	 * Makes one entry per secondary storage path. On API 19 and up, it can also add this app's own
	 * external files directory on that volume. On API 21 and up, USB devices are appended. An
	 * exception stops the work and returns what was collected so far.
	 */
	private static Vector<Bookmark> getExternalMountPoints(Context context,
			boolean lighttheme) {

		Vector<Bookmark> results = new Vector<Bookmark>();

		try {

			List<String> mountPoints = StorageManager.getInstance()
					.getSecondaryStoragePaths(context);

			File[] externalFilesDirs = null;

			if (mountPoints != null && mountPoints.size() > 0) {

				for (String path : mountPoints) {

					Tools.log("Mounting: " + path);

					File mounted = new File(path);

					int iconResource = lighttheme ? R.drawable.ic_card
							: R.drawable.ic_card;

					// Only API 19 and 20 get the alert-style card icon.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
							&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						iconResource = lighttheme ? R.drawable.ic_sim_card_alert
								: R.drawable.ic_sim_card_alert_dark;
					}

					Bookmark bm = new Bookmark(
							context.getString(R.string.bookmark_external_memory),
							path, iconResource);

					bm.setCanDelete(false);

					String total = Tools.humanReadableByteCount(
							Tools.getBytesTotal(mounted), false);
					String free = Tools.humanReadableByteCount(
							Tools.getBytesFree(mounted), false);

					bm.setSubtitle(context.getString(R.string.message_bytes_card,
							free, total));
					bm.setSDCard(true);

					results.add(bm);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

						// Fetched once, on the first mount point, and reused for the rest.
						if (externalFilesDirs == null) {
							externalFilesDirs = ContextCompat.getExternalFilesDirs(
									context, null);
						}

						for (File sandbox : externalFilesDirs) {

							// The app directory is matched to a volume by path prefix.
							if (sandbox != null && sandbox.getAbsolutePath().startsWith(path) &&
									!Prefs.isHiddenBookmark(sandbox.getAbsolutePath(), context)) {

								// Creates the directory first so it can be listed.
								sandbox.mkdirs();
								
								boolean sandboxContainsFiles = false;
								
								try{
									// If listing fails, for example when listFiles returns null,
									// the exception is caught and the directory counts as empty.
									sandboxContainsFiles = sandbox.listFiles().length >= 1;
								}
								catch(Exception x){

									sandboxContainsFiles = false;
								}
								
								
								// On API 21 and up, the scan for this volume stops here unless the
								// app directory already holds files. On API 19 and 20, the first
								// matching directory is always added.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !sandboxContainsFiles))
									break;
								
								Tools.log("Mounting sandbox: "
										+ sandbox.getAbsolutePath());

								Bookmark bmSandbox = new Bookmark(
										context.getString(
												R.string.bookmark_external_sandbox),
										sandbox.getAbsolutePath(),
										R.drawable.ic_card);

								bmSandbox.setCanDelete(true);
								// Reuses the volume's free and total figures, because the app
								// directory shares its storage.
								bmSandbox.setSubtitle(context.getString(
										R.string.message_bytes_card, free,
										total));

								bmSandbox.setSDCard(true);

								results.add(bmSandbox);

								// At most one app-directory entry is added per volume.
								break;

							}
						}
					}

				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				results.addAll(getUSBMountPoints(context, lighttheme));
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		return results;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Vector<Bookmark> getUSBMountPoints(Context context,
			boolean lighttheme) {

		Vector<Bookmark> results = new Vector<Bookmark>();
		
		try {

			UsbManager manager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);

			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

			while (deviceIterator.hasNext()) {

				try {

					UsbDevice device = deviceIterator.next();

					// Only interface 0 of configuration 0 is checked.
					if (device.getConfiguration(0).getInterface(0)
							.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {

						Tools.log("Mounting USB: " + device.getDeviceName());

						int iconResource = lighttheme ? R.drawable.ic_usb
								: R.drawable.ic_usb_dark;

						String path = "usb://" + device.getSerialNumber();

						Bookmark bm = new Bookmark(
								context.getString(R.string.bookmark_usb_memory),
								path, iconResource);

						bm.setCanDelete(false);
						bm.setSubtitle(device.getProductName());

						results.add(bm);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		} catch (Exception u) {

		}

		return results;

	}

}
