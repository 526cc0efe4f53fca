/*
 * Runs archive extraction as a background job. onHandleIntent copies the job's id, source path,
 * destination and password from the intent, goes foreground with a progress notification and calls
 * extractFile. extractFile picks a handler (zip, rar, tar.gz, tar.bz2, tar or gz) by name suffix
 * or MIME type and unpacks into a fresh folder under the temp cache. It then passes the result to
 * the inherited execute with the chosen destination. Progress, cancel, error and finish are posted
 * as EventBus events that this same service subscribes to, and its onEvent handlers update or
 * replace the notification.
 */
package fc.manager.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.github.junrar.Archive;
import com.github.junrar.impl.FileVolumeManager;
import com.github.junrar.rarfile.FileHeader;

import de.greenrobot.event.EventBus;

import fc.manager.MainActivity;
import fc.manager.R;
import fc.manager.storage.FileTools;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;
import fc.manager.utils.UserCanceledException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ExtractService extends AbstractIntentService implements IIntentService{

	/**
	 * Reused for every progress update so the same ongoing notification is rebuilt in place; the
	 * result notifications use builders of their own.
	 */
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	public ExtractService() {
		super("ExtractService");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Registering makes the onEvent methods below receive this service's own posts; they run
		// on the posting thread, so they execute inside the extractFile call that posted them.
		EventBus.getDefault().register(this,0);
		mBuilder = new NotificationCompat.Builder(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Posted by publishProgress; name is the archive name shown in the notification and dest is
	 * the folder opened when it is tapped.
	 */
	public class EventUpdate {
		public String id;
		public String name;
		public String dest;
		public EventUpdate(String id,String name, String dest){
			this.id =  id;
			this.name = name;
			this.dest = dest;
		}
	}
	//Notification updates are throttled to one every 250 ms
	private long lastUpdateNotification = 0;
	/**
	 * Receives every EventUpdate on the bus; an update arriving within 250 ms of the last shown
	 * one is dropped, not queued.
	 */
	public void onEvent(final EventUpdate update){
		Tools.log("EventUpdate");

		if(System.currentTimeMillis() - lastUpdateNotification > 250) {
			mNotificationManager.notify(R.string.notifications_extract, getUpdateNotifiation(update.id, update.dest, update.name));
			lastUpdateNotification = System.currentTimeMillis();
		}
	}
    /**
     * Turns the shared builder into an indeterminate, ongoing notification whose tap opens
     * MainActivity with the destination path, the extract-dialog flag and the job id. Using the
     * notification's string id as the request code with FLAG_UPDATE_CURRENT keeps a single pending
     * intent whose extras are replaced on each call.
     */
    private Notification getUpdateNotifiation(final String id,final String dest,final String name){
		mBuilder.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getText(R.string.message_extracting))
				.setContentText(name)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setProgress(100, 1000, true);

		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("file.manager.activities.EXTRA_PATH", dest);
		i.putExtra("file.manager.activities.EXTRA_SHOW_DIALOG_EXTRACT", true);
		i.putExtra(Intent.EXTRA_UID, id);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, R.string.notifications_extract, i, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		return mBuilder.build();
	}

	/**
	 * Posted by publishProgress once isCanceled is already set; the handler sets the flag again.
	 */
	public static class EventCanceledByUser{}
	public void onEvent(EventCanceledByUser cancel){
		Tools.log("EventCanceledByUser");
		isCanceled = true;
	}

	/**
	 * Per-job state written at the start of onHandleIntent and read by extractFile and
	 * publishProgress; extractFile may replace an empty destinationFolder with the archive's
	 * parent folder.
	 */
	String id = null;
	String destinationFolder = null;
	String filePath = null;
	String password = null;


	/**
	 * canceledByUser carries isCanceled at the time of posting, so a cancelled job ends without a
	 * failure notification.
	 */
	public class EventError{
		public String id;
        public String dest;
		public boolean canceledByUser = false;
        public EventError(String id,String dest,boolean cbu){
            this.id = id;
            this.dest = dest;
			canceledByUser = cbu;
        }
	}
	/**
	 * Ends foreground mode and removes the progress notification first; unless the user cancelled,
	 * it then posts a tap-to-open failure notification for the destination folder.
	 */
	public void onEvent(EventError error){
		Tools.log("EventError");
		stopForeground(true);
		mNotificationManager.cancel(R.string.notifications_extract);

        if(!error.canceledByUser){
            NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this);
            localBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.message_extracted_fail))
                    .setContentText(getString(R.string.message_click_to_open_folder))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            Intent i=new Intent(this, MainActivity.class);
            i.putExtra("file.manager.activities.EXTRA_PATH", error.dest);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A fresh id derived from the time gives each result its own notification, separate
            // from the progress notification cancelled above, and its own pending intent.
            String time = "" + System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, time.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
            localBuilder.setContentIntent(pendingIntent);

            mNotificationManager.notify(time.hashCode(), localBuilder.build());
        }
	}
	/**
	 * file holds the absolute path returned by execute, and name holds the archive's file name.
	 */
	public class EventFinished{
		public String id;
		public String dest;
		public String name;
		public String file;
		public EventFinished(String id,String dest,String name,String file){
			this.id = id;
			this.dest = dest;
			this.file = file;
			this.name = name;
		}
	}
	/**
	 * Does the same clean-up as the error handler, but whether to notify is decided by the
	 * service's own isCanceled flag rather than by a field of the event.
	 */
	public void onEvent(EventFinished finished){
		Tools.log("EventFinished");
		stopForeground(true);
		mNotificationManager.cancel(R.string.notifications_extract);

		if(!isCanceled){
			NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this);
			localBuilder.setSmallIcon(R.drawable.ic_notification)
					.setContentTitle(getString(R.string.message_extracted))
					.setContentText(getString(R.string.message_click_to_open_folder))
					.setOnlyAlertOnce(true)
					.setAutoCancel(true);

			Intent i=new Intent(this, MainActivity.class);
			i.putExtra("file.manager.activities.EXTRA_PATH", finished.dest);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			String time = "" + System.currentTimeMillis();
			PendingIntent pendingIntent = PendingIntent.getActivity(this, time.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
			localBuilder.setContentIntent(pendingIntent);

			mNotificationManager.notify(time.hashCode(), localBuilder.build());
		}
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			// Reset for each job so a cancel left over from the previous job does not stop this
			// one.
			isCanceled = false;
			id = intent.getStringExtra(Intent.EXTRA_UID);
			destinationFolder = intent.getStringExtra(EXTRA_DESTINATION_FOLDER);
			filePath = intent.getStringExtra(EXTRA_FILE);
			password = intent.getStringExtra(EXTRA_PASSWORD);

			// Going foreground with a preparing message before any file work starts keeps the
			// service running through a long extraction.
			startForeground(R.string.notifications_extract, getUpdateNotifiation(id, destinationFolder, getString(R.string.message_preparing)));

			// extractFile returns the temp folder even after a failure, so partly extracted files
			// are removed here; null means it failed before the folder was built.
			File tempFolderToDelete = extractFile();
			if(tempFolderToDelete != null) {
				try {
					FileUtils.deleteDirectory(tempFolderToDelete);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			stopForeground(true);
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy stops the bus from delivering events to a destroyed
		// service.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	/**
	 * Each path through this method posts an EventFinished or an EventError. It returns the temp
	 * folder so the caller can delete it.
	 */
	private File extractFile() {
		try{Thread.sleep(DELAY);}catch (Exception ignored){}
		File tempFolder = null;
		File localCopy = null;
		try {
			IFile archieveFile = IFile.getFile(filePath);
			archieveFile.update(this);
			// An empty or missing destination means extracting next to the archive.
			if(TextUtils.isEmpty(destinationFolder)){
				destinationFolder = archieveFile.getParent(this).toString();
			}

			if(!archieveFile.exists() || !archieveFile.isFile()){
				EventBus.getDefault().post(new EventError(id, destinationFolder,isCanceled));
				return null;
			}

			archiveName = archieveFile.getName();

			// Reports the start with zero progress; publishProgress decides whether this actually
			// posts.
			publishProgress(archiveName, 0, archieveFile.length());
			// removeExtension drops only the last extension, so the two tar suffixes are handled
			// by hand: 'photos.tar.gz' would give 'photos.tar', and the branch below gives
			// 'photos'.
			String destName = FilenameUtils.removeExtension(archiveName);
			try{
				if(archiveName.toLowerCase().endsWith(".tar.gz")){
					destName = archiveName.substring(0,archiveName.length() - ".tar.gz".length());
				}
				else if(archiveName.toLowerCase().endsWith(".tar.bz2")){
					destName = archiveName.substring(0,archiveName.length()-".tar.bz2".length());
				}

			}
			catch (Exception ignored){}
			// The millisecond segment keeps repeated runs on the same archive apart, and the last
			// segment names the folder after the archive, e.g. <cache>/<millis>/photos.
			tempFolder = new File(FileTools.getTempCacheFolder(this) + File.separator + System.currentTimeMillis() + File.separator + destName);
			tempFolder.mkdirs();

			MimeTypeMap myMime = MimeTypeMap.getSingleton();
			// The extension is taken from the lowercased name, while the suffix tests below
			// compare the name as written, so 'A.ZIP' is matched only through its MIME type.
			String extension = FilenameUtils.getExtension(archieveFile.getName().toLowerCase(Locale.US));

			String mimeType = myMime.getMimeTypeFromExtension(extension);
			if(archiveName.endsWith(".zip") || (mimeType!= null && mimeType.equals("application/zip"))) {
				if(archieveFile.getUri().toString().startsWith("content://")) {
					archieveFile = createLocalCopy(archieveFile);
					if(archieveFile == null)
						throw new  Exception();
					localCopy = new File(archieveFile.getAbsolutePath()).getParentFile();
				}
				unzip(archieveFile, tempFolder,password);

			}
			else if(archiveName.endsWith(".rar") || (mimeType!= null && mimeType.equals("application/rar"))) {

				// Below Gingerbread a rar is not attempted, and the job ends as an error.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD)
					throw new Exception();

				if(archieveFile.getUri().toString().startsWith("content://")){
					archieveFile = createLocalCopy(archieveFile);
					if(archieveFile == null)
						throw new Exception();
					localCopy = new File(archieveFile.getAbsolutePath()).getParentFile();
				}
				unrar(archieveFile, tempFolder);
			}

			//tar.gz
			else if(archiveName.endsWith(".tar.gz") || (mimeType!= null && mimeType.equals("application/x-gtar"))) {
				untargzip(archieveFile,tempFolder);
			}
			else if(archiveName.endsWith(".tar.bz2") || archiveName.endsWith(".tbz")) {
				unbzip2(archieveFile,tempFolder);
			}
			else if(archiveName.endsWith(".tar") || (mimeType!= null && mimeType.equals("application/x-tar"))) {
				untar(archieveFile,tempFolder);
			}
			else if(archiveName.endsWith(".gz") || (mimeType!= null && (mimeType.equals("application/gzip") || mimeType.equals("application/x-gzip")))) {
				ungzip(archieveFile,tempFolder);
			}
			else
				throw new Exception();

			// A handler that returns normally after a cancel still ends the job as an error here,
			// before execute runs.
			if(isCanceled)
				throw new Exception();

			ArrayList<String> selectedForPaste = new ArrayList<String>();
			IFile dest;
			isCut = true;
			// A single top entry is passed as itself, so 'photos.zip' holding one 'photos' folder
			// yields dest/photos. Several entries are passed inside tempFolder, which is named
			// destName, so loose files still land in one folder.
			if(tempFolder.listFiles().length == 1){
				selectedForPaste.add(tempFolder.listFiles()[0].getAbsolutePath());

				dest = execute(selectedForPaste, destinationFolder, null,filePath);
			}
			else{
				selectedForPaste.add(tempFolder.getAbsolutePath());

				dest = execute(selectedForPaste, destinationFolder, null,filePath);
			}

			// A null result from execute, or a cancel during it, counts as failure.
			if(dest != null && !isCanceled)
				EventBus.getDefault().post(new EventFinished(id, destinationFolder, archieveFile.getName(), dest.getAbsolutePath()));
			else
				EventBus.getDefault().post(new EventError(id, destinationFolder,isCanceled));
		}
		catch (UserCanceledException uce){
			EventBus.getDefault().post(new EventError(id,destinationFolder,isCanceled));
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any other failure, including an unknown type, a missing local copy or an old API
			// level, is reported the same way after its stack trace is printed.
			EventBus.getDefault().post(new EventError(id,destinationFolder,isCanceled));
		}
		finally {
			// The local copy of a content archive is only needed while extracting.
			FileUtils.deleteQuietly(localCopy);
		}
        // Returned on failure as well, so onHandleIntent can delete the partial output.
        return tempFolder;
	}
	/**
	 * Set once the source is known to exist; publishProgress puts it into every EventUpdate.
	 */
	String archiveName = null;

	/**
	 * Copies the archive's stream to <first external cache dir>/extract_<millis>/<name> and
	 * returns it as an IFile. On any failure it deletes the partial file and returns null. The
	 * caller owns the extract_ folder and deletes it.
	 */
	private IFile createLocalCopy(IFile archive) {
		InputStream in = null;
		try {
			File cacheFolder = null;
			File parent = null;
			File localArchive = null;
			try
			{
				cacheFolder = ContextCompat.getExternalCacheDirs(this)[0];
				if(!cacheFolder.exists())
					cacheFolder.mkdirs();
				try{
					// A .nomedia file keeps the media scanner out of the cache folder; failing to
					// create it does not stop the copy.
					File noMedia = new File(cacheFolder,".nomedia");
					if(!noMedia.exists())
						noMedia.createNewFile();
				}
				catch (IOException ignored){}

				parent = new File(cacheFolder, "extract_" + System.currentTimeMillis());
				if(!parent.exists())
					parent.mkdirs();

				localArchive = new File(parent, archive.getName());

				in = archive.getInputStream(this);
				FileUtils.copyInputStreamToFile(in, localArchive);
				return IFile.getFile(localArchive.getAbsolutePath());
			}
			catch (Exception e){
				FileUtils.deleteQuietly(localArchive);
			}
		}
		finally {
			if (in  != null) try { in .close(); } catch (IOException e) { /* ignore */ }
		}
		return null;
	}

	/**
	 * Walks the rar headers until none remain or isCanceled is set. Folders are created, and files
	 * are written through createFile. A cancel closes the archive and throws
	 * UserCanceledException. An exception for a single entry, including a path rejected by
	 * ensureInside, is swallowed, and the next header is read.
	 */
	private void unrar(IFile file,File tempDest) throws Exception {
		Archive archive = new Archive(new FileVolumeManager(new File(file.getAbsolutePath())));
		if (archive != null) {
			while (isCanceled == false) {
				FileHeader fh = archive.nextFileHeader();
				if (fh == null) {
					archive.close();
					return;
				}
				try {
					if (fh.isEncrypted()) {
						//Encrypted entries are skipped
					}else if (fh.isDirectory()) {
						createDirectory(fh, tempDest);
					} else {
						File f = createFile(fh, tempDest);
						// createFile skips makeFile, and with it the containment check, when the
						// path already exists, so the path is checked here before it is opened.
						ensureInside(tempDest, f);
						OutputStream stream = new FileOutputStream(f);

						try {
							archive.extractFile(fh, stream);
						} finally {
							stream.close();
						}

					}
				} catch (Exception e) {
				}
			}
			archive.close();
			throw new UserCanceledException("Unrar canceled");
		}

		return;
    }

    /**
     * Runs zip4j on its own thread and polls its ProgressMonitor, passing the percent done to
     * publishProgress. The password is applied only when the archive is encrypted and one was
     * given.
     */
    private void unzip(IFile file,File tempDest, String password) throws Exception{


        try {
            ZipFile zipFile = new ZipFile(file.getAbsolutePath());
			if (zipFile.isEncrypted()) {
				if (!TextUtils.isEmpty(password))
					zipFile.setPassword(password);
			}

            // With runInThread set, extractAll returns at once, which lets this thread watch for a
            // cancel while extraction runs.
            zipFile.setRunInThread(true);
            ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
            zipFile.extractAll(tempDest.getAbsolutePath());
            while (progressMonitor.getState()== ProgressMonitor.STATE_BUSY) {

				if (isCanceled) {
					progressMonitor.cancelAllTasks();
					throw new UserCanceledException("Unzip canceled");
				}

				publishProgress(file.getName(), progressMonitor.getPercentDone(), file.length());
            }
            // A finished run that reports an error becomes a failure through the ZipException
            // catch below; other exceptions are rethrown unchanged.
            if (progressMonitor.getResult()== ProgressMonitor.RESULT_ERROR) {
				throw new ZipException();
			}
			return;
        }
		catch (ZipException e) {
			throw new Exception("Cannot unzip file");
        }
        catch (Exception e) {
			e.printStackTrace();
			throw e;
        }
    }


	/**
	 * Returns a path in tempDest that does not exist yet, adding ' 2', ' 3' and so on before the
	 * last extension. If 'a.tar.gz' is present, it tries 'a.tar 2.gz', then 'a.tar 3.gz'. The
	 * leading separator yields a doubled slash, which java.io.File collapses.
	 */
	private String getAvailableFileName(File tempDest,String name){
		String baseName = FilenameUtils.removeExtension(name);
		String extension  = FilenameUtils.getExtension(name);
		String dest = File.separator+tempDest.getAbsolutePath() + File.separator +name;
		File destFile = new File(dest);
		int i=2;
		while(destFile.exists()){
			dest = File.separator+tempDest + File.separator +baseName + " " + i ;
			if(extension != null && !extension.trim().equals("")){
				dest += "." + extension;
			}
			destFile = new File(dest);

			i++;
		}
		return destFile.getAbsolutePath();
	}

	/**
	 * Builds the output File for a rar file header, using the Unicode name when the header has
	 * one. If the path does not exist yet, makeFile creates it along with its folders. If makeFile
	 * throws, the plain join is returned, and unrar's own check then decides.
	 */
	private File createFile(FileHeader fh, File destination)
    {
        File f = null;
        String name = "";
        if (fh.isFileHeader() && fh.isUnicode())
        {
            name = fh.getFileNameW();
        }
        else
        {
            name = fh.getFileNameString();
        }

        f = new File(destination, name);

        if (!f.exists())
        {
            try
            {
                f = makeFile(destination, name);
            }
            catch (IOException e)
            {
            }
        }

        return f;
    }

    /**
     * Splits a backslash-separated rar name and creates each folder level in order, then the file:
     * 'a\b\c.txt' gives mkdir of /a and /a/b and an empty /a/b/c.txt. A one-part name only gets
     * its File object, which FileOutputStream creates later. The containment check uses the name
     * with backslashes turned into separators and throws before anything is created.
     */
    private File makeFile(File destination, String name) throws IOException
    {
        File destinationFile = null;

        ensureInside(destination, new File(destination, name.replace('\\', File.separatorChar)));

        String[] dirs = name.split("\\\\");
        if (dirs == null)
        {
            return destinationFile;
        }

        String path = "";
        int size = dirs.length;
        if (size == 1)
        {
            destinationFile = new File(destination, name);
        }
        else if (size > 1)
        {
            for (int i = 0; i < dirs.length - 1; i++)
            {
                path = path + File.separator + dirs[i];
                new File(destination, path).mkdir();
            }
			path = path + File.separator + dirs[dirs.length - 1];
            destinationFile = new File(destination, path);
            destinationFile.createNewFile();
        }
        return destinationFile;
    }

    /**
     * Creates a rar folder entry under destination unless it exists, choosing the Unicode or plain
     * name as createFile does.
     */
    private void createDirectory(FileHeader fh, File destination)
    {
        File f = null;
        if (fh.isDirectory() && fh.isUnicode())
        {
            f = new File(destination, fh.getFileNameW());
            if (!f.exists())
            {
                makeDirectory(destination, fh.getFileNameW());
            }
        }
        else if (fh.isDirectory() && !fh.isUnicode())
        {

            f = new File(destination, fh.getFileNameString());
            if (!f.exists())
            {
				makeDirectory(destination, fh.getFileNameString());
			}
		}
	}

	/**
	 * Works like makeFile, but every part is a folder: 'a\b' creates /a, then /a/b. A name that
	 * leaves destination is dropped without creating anything.
	 */
	private void makeDirectory(File destination, String fileName)
	{
		try
		{
			ensureInside(destination, new File(destination, fileName.replace('\\', File.separatorChar)));
		}
		catch (IOException e)
		{
			return;
		}
		String[] dirs = fileName.split("\\\\");
		if (dirs == null)
		{
			return;
		}
		String path = "";
		for (String dir : dirs)
		{
			path = path + File.separator + dir;
			new File(destination, path).mkdir();
		}

	}


	/**
	 * Compares canonical paths, so '..' and symlinks are resolved first. With base /x/out, 'sub/f'
	 * passes and '../f' resolves to /x/f and fails. A target of /x/output also fails, because the
	 * matching prefix must end with a separator.
	 */
	private void ensureInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
			throw new IOException("Entry is outside of the target dir: " + target.getPath());
	}

	/**
	 * Reads tar entries in order, checks each path with ensureInside, creates folders and copies
	 * each file's bytes. The stream is closed in finally whether or not an entry fails.
	 */
	private void untar(IFile inputFile, File tempDest) throws Exception {

		TarArchiveInputStream tarIn = new ArchiveStreamFactory().createArchiveInputStream("tar", inputFile.getInputStream(this));
		try {
			TarArchiveEntry entry = null;
			while ((entry = tarIn.getNextEntry()) != null) {
				if (isCanceled)
					tarIn.close();
				// With progress fixed at 0, this posts only if the name differs from the last one
				// posted.
				publishProgress(inputFile.getName(),0,inputFile.length());
				File outputFile = new File(tempDest, entry.getName());
				ensureInside(tempDest, outputFile);
				if (entry.isDirectory()) {
					if (!outputFile.exists()) {
						// mkdirs also returns false for a folder that already exists, hence the
						// exists check first.
						if (!outputFile.mkdirs()) {
							throw new IllegalStateException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
						}
					}
				} else {
					// A tar may list a file without entries for its folders.
					outputFile.getParentFile().mkdirs();
					final OutputStream outputFileStream = new FileOutputStream(outputFile);
					try {
						IOUtils.copy(tarIn, outputFileStream);
					} finally {
						outputFileStream.close();
					}

				}
			}
		} finally {
			tarIn.close();
		}
	}

	/**
	 * Inflates the gzip layer into an intermediate tar in tempDest, untars that into the same
	 * folder, then deletes the tar so it is not counted among the extracted entries.
	 */
	private void untargzip(IFile inputFile, File tempDest) throws Exception {
		// For 'a.tar.gz' this gives <tempDest>/a.tar.gz; '.tar' is appended only when the chosen
		// name has no extension.
		String outputTarName = getAvailableFileName(tempDest,inputFile.getName());
		if(TextUtils.isEmpty(FilenameUtils.getExtension(outputTarName)))
			outputTarName+=".tar";

		File outputTar = new File(outputTarName);
		FileOutputStream out = null;
		GzipCompressorInputStream gzIn = null;
		try {
			out = new FileOutputStream(outputTar);
			gzIn = new GzipCompressorInputStream(new BufferedInputStream(inputFile.getInputStream(this)));
			final byte[] buffer = new byte[BUFFER];
			int n;
			while (-1 != (n = gzIn.read(buffer))){
				if(isCanceled)
					gzIn.close();
				out.write(buffer, 0, n);
				publishProgress(inputFile.getName(), 0, inputFile.length());
			}
			// The streams are closed before untar so the tar is complete on disk; the finally
			// block closes them again, which has no effect on a closed stream.
			if(out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			if(gzIn != null) {
				try {
					gzIn.close();
				} catch (IOException ignored) {
				}
			}

			untar(IFile.getFile(outputTar.getAbsolutePath()), tempDest);
			FileUtils.deleteQuietly(outputTar);
		}
		catch (Exception e){
			if(out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			FileUtils.deleteQuietly(outputTar);
			throw e;
		}
		finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			if(gzIn != null) {
				try {
					gzIn.close();
				} catch (IOException ignored) {
				}
			}
		}

	}

	/**
	 * Follows the same flow as untargzip with a bzip2 layer; it is also used for '.tbz' names.
	 */
	private void unbzip2(IFile inputFile, File tempDest) throws Exception {
		String outputTarName = getAvailableFileName(tempDest,inputFile.getName());
		if(TextUtils.isEmpty(FilenameUtils.getExtension(outputTarName)))
			outputTarName+=".tar";

		File outputTar = new File(outputTarName);
		FileOutputStream out = null;
		BZip2CompressorInputStream bzIn = null;
		try {
			out = new FileOutputStream(outputTar);
			bzIn = new BZip2CompressorInputStream(new BufferedInputStream(inputFile.getInputStream(this)));
			final byte[] buffer = new byte[BUFFER];
			int n;
			while (-1 != (n = bzIn.read(buffer))){
				if(isCanceled)
					bzIn.close();
				out.write(buffer, 0, n);
				publishProgress(inputFile.getName(), 0, inputFile.length());
			}
			if(out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			if(bzIn != null) {
				try {
					bzIn.close();
				} catch (IOException ignored) {
				}
			}

			untar(IFile.getFile(outputTar.getAbsolutePath()), tempDest);
			FileUtils.deleteQuietly(outputTar);
		}
		catch (Exception e){
			if(out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			FileUtils.deleteQuietly(outputTar);
			throw e;
		}
		finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			if(bzIn != null) {
				try {
					bzIn.close();
				} catch (IOException ignored) {
				}
			}
		}

	}

	/**
	 * Decompresses a single gzip file into tempDest, naming it by dropping the last extension
	 * ('notes.txt.gz' gives 'notes.txt'); a partial output is deleted on failure.
	 */
	private void ungzip(IFile inputFile, File tempDest) throws Exception {
		String outputName = FilenameUtils.getBaseName(inputFile.getName());

		File outputFile = new File(tempDest,outputName);
		FileOutputStream out = null;
		GzipCompressorInputStream gzIn = null;
		try {
			out = new FileOutputStream(outputFile);
			gzIn = new GzipCompressorInputStream(new BufferedInputStream(inputFile.getInputStream(this)));
			final byte[] buffer = new byte[BUFFER];
			int n;
			while (-1 != (n = gzIn.read(buffer))){
				if(isCanceled)
					gzIn.close();
				out.write(buffer, 0, n);
				publishProgress(inputFile.getName(), 0, inputFile.length());
			}
		}
		catch (Exception e){
			if(out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			FileUtils.deleteQuietly(outputFile);
			throw e;
		}
		finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			if(gzIn != null) {
				try {
					gzIn.close();
				} catch (IOException ignored) {
				}
			}
		}

	}

	@Override
	public void publishProgress(final String name,final double progress,final long fileSize) {
		try{
			if(isCanceled){
				EventBus.getDefault().post(new EventCanceledByUser());
			}
			else {

				double percentage = Tools.round(progress,3);

				if (previousPercentage != percentage || !TextUtils.equals(previousName, name)) {
					Tools.log("Service extract progress: " + progress);
					EventBus.getDefault().post(new EventUpdate(id, archiveName, destinationFolder));

					previousPercentage = percentage;
					previousName = "" + name;
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Values from the last post; onHandleIntent does not reset them, so they carry over from one
	 * job to the next.
	 */
	double previousPercentage = 0;
	String previousName = null;
}
