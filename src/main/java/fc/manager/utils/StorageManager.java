/*
 * Keeps a process-wide list of secondary storage roots and a list of SD card roots marked
 * read-only, and tests whether paths can be written. The roots list is built lazily on first
 * request from /proc/mounts and from the app's external files directories. It is then pruned of
 * paths that are not existing directories. Writability is tested by creating and deleting a marker
 * file, either directly or, on Lollipop and later, through a granted document tree.
 */
package fc.manager.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import fc.manager.storage.FileTools;
import fc.manager.storage.IFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class StorageManager {

	private static StorageManager me = null;
	/**
	 * Null until init runs; getSecondaryStoragePaths and addSecondaryStorage use that null check
	 * to trigger the first build.
	 */
	private CopyOnWriteArrayList<String> secondaryStoragePaths = null;
	
	private CopyOnWriteArrayList<String> sdCardsReadOnly = new CopyOnWriteArrayList<String>();
	
	public static synchronized StorageManager getInstance() {
		
		if (me == null)
			me = new StorageManager();
		
		return me;
		
	}
	
	private StorageManager() {
	}
	
	private synchronized void init(Context c) {
		
		if (secondaryStoragePaths == null)
			secondaryStoragePaths = new CopyOnWriteArrayList<String>();
		// Cleared so a rebuild keeps no stale entries; mount points are added first, then
		// context-based roots, each only if absent.
		secondaryStoragePaths.clear();
				
		try {
			readMountsFile();
		} catch (Exception e) {
		}
		
		List<String> l = getSDCardsFromContextCompat(c);
		for (String s : l)
			if (!secondaryStoragePaths.contains(s))
				secondaryStoragePaths.add(s);

		cleanMountsList();
		
	}
	
	public synchronized List<String> getSecondaryStoragePaths(Context c) {

		if (secondaryStoragePaths == null)
			init(c);

		// Each request prunes again, so a card removed since the last call drops out; the live
		// list itself is returned.
		if (secondaryStoragePaths.size() > 0)
			cleanMountsList();
		
		return secondaryStoragePaths;

	}
	
	public synchronized void clearSDcards() {
		
		if (sdCardsReadOnly != null)
			sdCardsReadOnly.clear();
		
	}
	
	public synchronized void setReadOnlySDCard(String path) {
		if (path != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!sdCardsReadOnly.contains(path))
				sdCardsReadOnly.add(path);
		}
	}
	
	/**
	 * Removes the storage root of the given path rather than the path, so any file on the card
	 * clears its read-only mark; non-local files are ignored.
	 */
	public synchronized void unsetReadOnlySDCard(Context c, String path) {
		if (c != null && path != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			IFile f = IFile.getFile(path);
			if (f.isLocal()) {
				String base = f.getStorageBasePath(c);
				sdCardsReadOnly.remove(base);
			}
		}
	}
	
	public boolean canAskWritePermissions(Context c, String path) {
		boolean b = false;
		if (c != null && path != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// True only when a direct write test fails and the path starts with a read-only root,
			// e.g. /storage/ABCD/Music under /storage/ABCD.
			if (isWritableSimple(new File(path)) == false) {
				for (String sdCard : sdCardsReadOnly) {
					if (path.startsWith(sdCard)) {
						return true;
					}
				}
			}
		}
		return b;
	}
	
	public ArrayList<String> getSDCardsFromContextCompat(Context c) {

		ArrayList<String> sdCards = new ArrayList<String>();
		
		try {
			File primaryExternalStorage = Environment.getExternalStorageDirectory();
			File[] externalStorageVolumes = ContextCompat.getExternalFilesDirs(c, null);

		    for (File file : externalStorageVolumes) {
		    	
		    	String secondary_path = file.getAbsolutePath();
		    	// Volumes under primary external storage are skipped, and the app's own suffix is
		    	// cut off to leave the card root, so /storage/ABCD/Android/data/fc.manager/files
		    	// becomes /storage/ABCD.
		    	if (!secondary_path.startsWith(primaryExternalStorage.getAbsolutePath()) && secondary_path.endsWith("/Android/data/fc.manager/files")) {
		    		String base_secondary_path = secondary_path.substring(0, secondary_path.length() - "/Android/data/fc.manager/files".length());
		    		
		    		if (!sdCards.contains(base_secondary_path))
		    			sdCards.add(base_secondary_path);
		    		
		    	}
		    	
		    }
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sdCards;		
		
	}
	
	/**
	 * Returns false unless all arguments are set, the file is local or a directory, and the
	 * release is Lollipop or later. A uniquely named marker is created through the tree, and the
	 * tree matches only if that name then exists under the path's storage base on the plain file
	 * system. The marker is deleted either way.
	 */
	public static boolean isValidTreeUriForPath(Context c, Uri treeUri, IFile f) {
		
		boolean b = false;
		
		if (c != null && treeUri != null && f != null && (f.isLocal() || f.isDirectory()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			
			try {
				
				DocumentFile df = DocumentFile.fromTreeUri(c, treeUri);
				DocumentFile testFile = df.createFile("text/plain", ".android.cfm.write.check." + System.currentTimeMillis());
				
				if (testFile != null) {

					java.io.File validateFile = new java.io.File(f.getStorageBasePath(c), testFile.getName());
					
					if (validateFile.exists()) {
						testFile.delete();
						b = true;						
					} else
						testFile.delete();
					
				}
				
			} catch (Exception io) {
				io.printStackTrace();
			}
			
		}
		
		return b;
		
	}
	
	private synchronized void readMountsFile() {
		
		try {			
			Scanner scanner = new Scanner(new File("/proc/mounts"));
			
			while(scanner.hasNext()) {
				
				String line = scanner.nextLine();
				
				Tools.log("Mount: " + line);
				
				// vold block devices that are not secure asec mounts, and fuse mounts that are not emulated
				boolean devMountVold = line.startsWith("/dev/block/vold/") && (!line.contains("asec") || !line.contains("secure"));
				boolean devMountFuse = line.startsWith("/dev/fuse") && !line.contains("emulated");
						
				if (devMountVold || devMountFuse) {

					String element = line.split(" ")[1];
					
					String resolved_element = resolveMountPoint(element);

					// prefer the mount point found for the element in /proc/mounts
					if (!TextUtils.isEmpty(resolved_element)) {
						
						if (!secondaryStoragePaths.contains(resolved_element))
							secondaryStoragePaths.add(resolved_element);	
						
					} else {
						
						if (!secondaryStoragePaths.contains(element))
							secondaryStoragePaths.add(element);	
						
					}
					
				}
				
			}

			scanner.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Scans /proc/mounts for the first line beginning with the given string and not containing
	 * asec, and returns its second field. It returns null if none matches or the file cannot be
	 * read.
	 */
	private static synchronized String resolveMountPoint(String moutPoint) {
		
		try {			
			Scanner scanner = new Scanner(new File("/proc/mounts"));
			
			String line = null;
			while(scanner.hasNext()) {

				line = scanner.nextLine();
				
				if (line.startsWith(moutPoint) && !line.contains("asec")) {
					
					String resolved_element = line.split(" ")[1];
					
					scanner.close();

					return resolved_element;
				}
				
			}

			scanner.close();
			
		} catch (Exception e) {
		}
		
		return null;
		
	}
	
	private synchronized void cleanMountsList() {
		
		if (secondaryStoragePaths != null) {
		
			try {
			
				ArrayList<String> toBeRemoved = new ArrayList<String>();
				
				for (String path : secondaryStoragePaths) {
					
					File root = new File(path);
					if (!root.exists() || !root.isDirectory())
						toBeRemoved.add(path);					
					
				}
				
				if (toBeRemoved.size() > 0)
					secondaryStoragePaths.removeAll(toBeRemoved);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		
	}
	
	public synchronized void addSecondaryStorage(Context c, String path) {
		
		if (secondaryStoragePaths == null)
			init(c);
		
		try {
			
			if (secondaryStoragePaths != null && path != null) {	
				
				String s = path;
				if (s.startsWith("file://"))
					s = s.substring("file://".length());
				
				if (!secondaryStoragePaths.contains(s))
					secondaryStoragePaths.add(s);
			
			}
			
		} catch (Exception e) {
		}
		
	}
	
	public synchronized void removeSecondaryStorage(String path) {
		
		try {
			
			if (secondaryStoragePaths != null && path != null) {
			 
				String s = path;
				if (s.startsWith("file://"))
					s = s.substring("file://".length());
				
				secondaryStoragePaths.remove(s);
				
			}
			
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Checks whether the storage holding the given path can be written to,
	 * directly or through its granted document tree on API 21+.
	 */
	public boolean isWritable(Context c, String path) throws IllegalStateException {
		
		boolean b = false;
		
		if (path != null) {
		
			IFile f = IFile.getFile(path);
			// Only local files are tested; any other kind counts as writable, and a storage base
			// equal to the root separator is writable without a test.
			if (f.isLocal()) {
				
				String base = f.getStorageBasePath(c);
				if (File.separator.equals(base))
					b = true;
				else {
					b = isWritableSimple(new File(base));
					// When the direct test fails, a marker created through the tree URI that
					// FileTools returns for this base decides. Any exception, such as no granted
					// tree, leaves false.
					if (b == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						try {
							String treeUri = FileTools.getTreeUri(base, c);
							DocumentFile df = DocumentFile.fromTreeUri(c, Uri.parse(treeUri));
							DocumentFile testFile = df.createFile("text/plain", ".android.cfm.write.check." + System.currentTimeMillis());
							if (testFile != null) {
								testFile.delete();
								b = true;
							}
						} catch (Exception npe) {
						}
					}	
				}
				
			} else 
				b = true;
		
		}
		
		return b;
		
	}
	
	private boolean isWritableSimple(File f) throws IllegalStateException {
		
		boolean b = false;
		
		if (f != null && (f == null || f.exists())) {
			
			File testFile = null;
			try {

				File testFolder = f;
				// For a file the marker goes in its parent directory; the timestamped name avoids
				// existing files, and a successful marker is deleted again.
				if (f.isFile())
					testFolder = f.getParentFile();
				testFile = new File(testFolder, ".android.cfm.write.check." + System.currentTimeMillis());
				
				if (testFile.exists())
					b = testFile.canWrite();
				else 
					b = testFile.createNewFile();
				
				if (b)
					testFile.delete();
				
			} catch (Exception e) {
				b = false;
			}
			
		}
		
		return b;
		
	}
	
}
