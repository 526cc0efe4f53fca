/*
 * Handles a rename request, given as an old and a new path, by updating the media index. When both
 * paths are local and differ after normalisation, it starts MediaService on the new path. It then
 * removes the old path from the media store, as a single file or as a whole folder.
 */
package fc.manager.services;

import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import org.apache.commons.io.FilenameUtils;

public class RenameService extends AbstractSimpleIntentService implements IIntentService {
	public RenameService() {
		super("RenameService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String from = intent.getStringExtra(EXTRA_FILE);
            String to = intent.getStringExtra(EXTRA_FILE_NEW);
            rename(from, to);
		}
	}

	private boolean rename(String fromPath, String toPath) {
		boolean renamed = false;
        // Empty or null paths, non-local files, equal paths or any exception all leave the result
        // false.
        if (!TextUtils.isEmpty(fromPath) && !TextUtils.isEmpty(toPath)) {
            try {
                IFile from = IFile.getFile(fromPath);
                IFile to = IFile.getFile(toPath);

                if (from.isLocal() && to.isLocal()) {
                    from.update(this);
                    to.update(this);
                    // Both paths are normalised before comparing, so ones differing only by
                    // redundant separators or dot segments count as equal and skip the media work.
                    if (!FilenameUtils.equalsNormalizedOnSystem(from.getAbsolutePath(), to.getAbsolutePath())) {
                        Intent msgIntent = new Intent(this, MediaService.class);
                        msgIntent.putExtra(EXTRA_DESTINATION_FOLDER, to.getAbsolutePath());
                        startService(msgIntent);
                        // Whether the old entry is removed as one file or as a folder tree is
                        // judged from the new path after its update.
                        if (to.isFile())
                            Tools.removeFromMedia(new String[]{from.getAbsolutePath()}, this);
                        else
                            Tools.removeFolderFromMedia(from.getAbsolutePath(), this);
                        renamed = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return renamed;
	}
}
