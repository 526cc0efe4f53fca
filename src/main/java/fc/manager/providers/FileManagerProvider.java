/*
 * Turns content URIs back into local files by treating the URI path as an absolute file path.
 * getUriForFile builds such URIs; openFile opens the file and query returns one row of its name
 * and size. getType asks Tools.getMime. insert, delete and update change nothing.
 */
package fc.manager.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import fc.manager.storage.ContentFile;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves local files to other apps as content://AUTHORITY/<absolute path>, read by the grants
 * the callers add to their intents.
 */
public class FileManagerProvider extends ContentProvider {

	public static final String AUTHORITY = "fc.manager.providers.FileManagerProvider";

	/**
	 * A ContentFile already has a content URI and is returned as is.
	 */
	public static Uri getUriForFile(IFile file) {
		if (file instanceof ContentFile)
			return file.getUri();
		return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// A mode containing "w", such as "w" or "rw", opens the file read-write; any other mode
		// opens it read-only. A missing file throws FileNotFoundException.
		return ParcelFileDescriptor.open(new File(uri.getPath()), mode.contains("w")
				? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File f = new File(uri.getPath());
		// With no projection, both OpenableColumns are returned.
		String[] cols = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		Object[] row = new Object[cols.length];
		for (int i = 0; i < cols.length; i++) {
			// A column that is neither name nor size stays null in the row.
			if (OpenableColumns.DISPLAY_NAME.equals(cols[i]))
				row[i] = f.getName();
			else if (OpenableColumns.SIZE.equals(cols[i]))
				row[i] = f.length();
		}
		// Exactly one row, for the file named by the URI, even when that file does not exist.
		MatrixCursor cursor = new MatrixCursor(cols, 1);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return Tools.getMime(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
