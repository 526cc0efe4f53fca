package fc.manager.services;

import android.content.Intent;
import android.os.IBinder;

import de.greenrobot.event.EventBus;

import fc.manager.adapters.Bookmark;
import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

import java.util.List;

/**
 * Refreshes the free space of every cloud bookmark, then posts EventFinished. A bookmark whose
 * request fails is skipped; an exception while listing the bookmarks skips the event entirely.
 */
public class BookmarkUpdateService extends AbstractSimpleIntentService implements IIntentService {

	public BookmarkUpdateService() {
		super("BookmarkUpdateService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Tools.log("Starting BookmarkUpdateService...");

		try{
			
			List<Bookmark> bookmarks = Bookmark.getCloudBookmarks(this);
			// Bookmarks are handled one at a time on the service thread, so a slow remote blocks
			// the ones after it.
			for(Bookmark b: bookmarks){
				IFile f = IFile.getFile(b.getPath());
				Tools.log("Updating bookmark: "+b.getPath());
				try{
					f.getSpaceLeft(this, true);
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			EventBus.getDefault().post(new EventFinished());
			
			Tools.log("Finished BookmarkUpdateService.");
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	public class EventFinished{}
}
