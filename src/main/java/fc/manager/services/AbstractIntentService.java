/*
 * Copies or moves a list of source paths into a destination folder through IFile, recursing into
 * folders, and reports progress through publishProgress, which subclasses implement. Subclasses
 * set the shared isCut flag and the counters before calling one of the two execute variants.
 * isCanceled is volatile so that another thread can set it: the loop then stops before the next
 * source, and an upload in progress loses its input stream. The boolean variant renames over
 * entries it replaces after copying. The IFile variant deletes those entries first and returns the
 * last file it created.
 */
package fc.manager.services;

import fc.manager.storage.AmazonFile;
import fc.manager.storage.FileTools;
import fc.manager.storage.FileUploadProgressListener;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;
import fc.manager.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class AbstractIntentService extends AbstractSimpleIntentService {

	/**
	 * When true, each source is deleted once its copy exists, so the copy becomes a move.
	 */
	protected boolean isCut = false;
	protected long totalSize = 0;
	protected int totalFiles = 0;
	/**
	 * Only this counter is changed here: it goes up once per uploaded file, and folders are not
	 * counted.
	 */
	protected int uploadedFiles = 0;
	protected long uploadedSize = 0;
	protected volatile boolean isCanceled = false;

	public AbstractIntentService(String name) {
		super(name);
	}
	
	/**
	 * Returns false if it is canceled before starting, if a folder cannot be created, if an upload
	 * returns null or is canceled midway, or if any exception is thrown. Stopping the loop on
	 * isCanceled between sources still returns true.
	 */
	protected boolean execute(ArrayList<String> selectedForPaste, String destPath, ArrayList<String> pathsToReplace) {

		boolean result = false;

		try {

			if (isCanceled == true) {
				return false;
			}

			final IFile destFolder = IFile.getFile(destPath);
			destFolder.update(this);
			// Amazon destinations are not listed at once. The code waits up to 3.5 s on the
			// folder's monitor, or until it is notified, and then lists the folder. This listing
			// is taken once and used for every source.
			IFile[] childrenInDestFolder = destFolder instanceof AmazonFile ? null : destFolder.getFiles(this);
			if(childrenInDestFolder == null && destFolder instanceof AmazonFile){
				synchronized (destFolder) {
					destFolder.wait(3500);
					childrenInDestFolder = destFolder.getFiles(this);
				}
			}
			
			for (int i = 0; i < selectedForPaste.size()
					&& isCanceled == false; i++) {

				final IFile f = IFile.getFile(selectedForPaste.get(i));
				f.update(this);
				
				publishProgress(f.getName(), 0, f.length());
				
				// When moving, a source that containsPath finds among the destination's listed
				// children is skipped, so moving an item into its own folder does nothing.
				if(isCut && IFile.containsPath(childrenInDestFolder, f)){
					continue;
				}
				
				if (f.isDirectory()) {
					
					String name = FileTools.getAvilableFileName(f, destFolder, childrenInDestFolder);
					IFile newFolder = destFolder.mkdir(name, this);
					
					if (newFolder != null) {
						// The recursion passes no replace list, so replacing applies only to
						// top-level sources. A failure in any child aborts the whole operation and
						// leaves what was already copied in place.
						result = execute(Tools.getPaths(f.getFiles(this)),
								newFolder.getAbsolutePath(), null);
						
						if(result == false){
							return false;
						}
					
						// The destination entry with the source folder's name, when chosen for
						// replacing, is deleted first, so the new folder can take that name. The
						// new folder itself is never deleted.
						if(pathsToReplace != null){
							String nameShow = f.getName();
							IFile[] files = destFolder.getFiles(this);
							for(int ii=0; ii<files.length; ii++){
								files[ii].getName();
								if(files[ii].getName().equals(nameShow) && pathsToReplace.contains(files[ii].getAbsolutePath())
										&& !files[ii].getAbsolutePath().equals(newFolder.getAbsolutePath())){
									files[ii].delete(this);
									break;
								}
							}
							// The new folder was created under a free name; after the old entry
							// with the source's name is deleted, it is renamed to the source's
							// name.
							newFolder.renameTo(this, nameShow);
						}
						
						// All files in the folder should be handeled before deleting it
						if(result == true && isCut == true){
							f.delete(this);
							
							// The media index is touched only for local storage.
							if(newFolder.isLocal()){
								Tools.removeFolderFromMedia(f.getAbsolutePath(), getApplicationContext());
							}
						}
					} else {
						return false;
					}
				} else {

					String name = FileTools.getAvilableFileName(f, destFolder, childrenInDestFolder);

					// With a replace list, the upload still uses the free name, while n (the
					// source's own name) is shown in progress and used for the rename after the
					// replaced entry is deleted.
					String nameShow = name;
					if(pathsToReplace != null){
						nameShow = f.getName();
					}
					
					final String n = nameShow;
					InputStream in = f.getInputStream(this);

					final IFile dest;
					try {
						dest = destFolder.uploadFile(this, // Context
								in, // Input stream
								f, // File
								name, // Name
								new FileUploadProgressListener() {

									@Override
									public void progressUpdate(double progress) {
									
										// On cancel, the listener closes the source stream so the
										// upload cannot go on reading it.
										if(isCanceled){
											try {
												in.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}else{
											publishProgress(n, progress, f.length());
										} 
									}
								});
					} finally {
						// The stream is closed here even when the listener has already closed it
						// on cancel.
						in.close();
					}

					publishProgress(n, 1, f.length());

					if (dest == null) {
						Tools.log("Something went wrong, stop operation...");
						return false;
					}
					
					// A file that finished after a cancel is deleted, so no canceled copy is left
					// behind.
					if(dest != null && isCanceled){
						Tools.log("Deleting file after canceled operation...");
						dest.delete(this);
						return false;
					}

					// Delete file if it is not correctly moved
					if(dest != null && dest.exists() && dest.isLocal() && dest.length() == 0
							&& f.length() > 0){
						try{
							dest.delete(this);
						}catch(Exception e){}
						
						// A zero-length local result for a non-empty source is removed, and the
						// thrown exception reaches the outer catch, which returns false.
						throw new IOException("File only partially moved.");
					}
					
					// Delete if moved and enabled
					if (dest != null && dest.exists() && isCut == true) {
						f.delete(this);

						if(f.isLocal()){
							Tools.removeFromMedia(new String[] {f.getAbsolutePath()}, getApplicationContext());
						}
					}
					
					if (dest != null && dest.exists() && dest.isLocal()) {

						// Every path in the replace list whose name equals the source's name is
						// deleted, and the new file is then renamed to that name.
						if(pathsToReplace != null){
							final String pathStore = Utils.pathStorage();
							for(int ii=0; ii<pathsToReplace.size(); ii++){
								IFile ff = IFile.getFile(pathsToReplace.get(ii));
								if(!ff.getName().equals(n)) continue;
								Tools.log("Deleting: "+ff.getAbsolutePath());
								ff.delete(this);
							}
							// If the new file's path contains the storage path, it is renamed at
							// once. Otherwise the code waits up to 8 s on that path string's
							// monitor before renaming.
							if(dest.getAbsolutePath().contains(pathStore)){
								dest.renameTo(this, n);
							} else {
								synchronized (pathStore) {
									pathStore.wait(8000);
									dest.renameTo(this, n);
								}
							}
						}else{
							// Only files that are not replacing anything are added to the media
							// index here.
							Tools.addToMedia(dest.getAbsolutePath(), getApplicationContext(), false);
						}
					}

					uploadedFiles++;
				}
			}

			return true;

		} catch (Exception ex) {

			Tools.log("Could not finish to paste/move file(s)");
			ex.printStackTrace();

			try {
				return false;
			} catch (Exception e2) {
				ex = e2;
			}
		}

		return false;
	}
	
	// Variant that returns the last created file, or null on failure
	protected IFile execute(ArrayList<String> selectedForPaste, String destPath, ArrayList<String> pathsToReplace, String newPath) {

		IFile result = null;

		try {

			if (isCanceled == true) {
				return null;
			}
			
			// Replacing happens before copying here. If any path to replace is also a source,
			// nothing is done and null is returned; otherwise each listed path is deleted, and a
			// failed delete aborts with null.
			if(pathsToReplace != null){
				
				for(int i=0; i<pathsToReplace.size(); i++){
					if(selectedForPaste.contains(pathsToReplace.get(i))){
						return null;
					}
				}
				
				for(int i=0; i<pathsToReplace.size(); i++){
					IFile f = IFile.getFile(pathsToReplace.get(i));
					Tools.log("Deleting: "+f.getAbsolutePath());
					boolean res = f.delete(this);
					if(res == false){
						return null;
					}
				}
			}

			final IFile destFolder = IFile.getFile(destPath);
			destFolder.update(this);
			IFile[] childrenInDestFolder = destFolder instanceof AmazonFile ? null : destFolder.getFiles(this);
			if(childrenInDestFolder == null && destFolder instanceof AmazonFile){
				synchronized (destFolder) {
					destFolder.wait(3500);
					childrenInDestFolder = destFolder.getFiles(this);
				}
			}
			
			for (int i = 0; i < selectedForPaste.size() && isCanceled == false; i++) {

				final IFile f = IFile.getFile(selectedForPaste.get(i));
				f.update(this);
				
				publishProgress(f.getName(), 0, f.length());
				
				if(isCut && IFile.containsPath(childrenInDestFolder, f)){
					continue;
				}
				
				if (f.isDirectory()) {
					
					String name = FileTools.getAvilableFileName(f, destFolder, childrenInDestFolder);
					IFile newFolder = destFolder.mkdir(name, this);
					
					if (newFolder != null) {
						// result becomes the last file created inside the folder, or the new folder
						// itself when the source folder is empty.
						IFile[] children = f.getFiles(this);
						result = children.length == 0 ? newFolder : execute(Tools.getPaths(children),
								newFolder.getAbsolutePath(), null, null);
						
						if(result == null){
							return null;
						}
						
						// All files in the folder should be handeled before deleting it
						if(result != null && isCut == true){
							f.delete(this);
							
							if(newFolder.isLocal()){
								Tools.removeFolderFromMedia(f.getAbsolutePath(), getApplicationContext());
							}
						}
					} else {
						return null;
					}
				} else {

					// Unlike the boolean variant, the copy keeps the free name and is never
					// renamed afterwards.
					String name = FileTools.getAvilableFileName(f, destFolder, childrenInDestFolder);

					final String n = name;
					InputStream in = f.getInputStream(this);

					try {
						// result is overwritten for each source. For sources [a.txt, dir] where
						// dir holds b.txt, the call returns the IFile for the copy of b.txt.
						result = destFolder.uploadFile(this, // Context
								in, // Input stream
								f, // File
								name, // Name
								new FileUploadProgressListener() {

									@Override
									public void progressUpdate(double progress) {
									
										if(isCanceled){
											try {
												in.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}else{
											publishProgress(n, progress, f.length());
										} 
									}
								});
					} finally {
						in.close();
					}

					publishProgress(n, 1, f.length());

					if (result == null) {
						Tools.log("Something went wrong, stop operation...");
						return null;
					}
					
					if(result != null && isCanceled){
						Tools.log("Deleting file after canceled operation...");
						result.delete(this);
						return null;
					}

					// Delete file if it is not correctly moved
					if(result != null && result.exists() && result.isLocal() && result.length() == 0
							&& f.length() > 0){
						try{
							result.delete(this);
						}catch(Exception e){}
						
						throw new IOException("File only partially moved.");
					}
					
					// Delete if moved and enabled
					if (result != null && result.exists() && isCut == true) {
						f.delete(this);

						result.getAbsolutePath();
						
						if(f.isLocal()){
							Tools.removeFromMedia(new String[] {f.getAbsolutePath()}, getApplicationContext());
						}
					}

					if (result != null && result.exists() && result.isLocal()) {
						Tools.addToMedia(result.getAbsolutePath(), getApplicationContext(), false);
					}

					uploadedFiles++;
				}
			}

			return result;

		} catch (Exception ex) {

			Tools.log("Could not finish to paste/move file(s)");
			ex.printStackTrace();

			try {
				return null;
			} catch (Exception e2) {
				ex = e2;
			}
		}

		return result;
	}
	
	/**
	 * Called with 0 before each source, with fractions from the upload listener, and with 1 after
	 * each upload. filesize is the source's length.
	 */
	public abstract void publishProgress(String name, double progress, long filesize);
}
