/*
 * Sets the wallpaper from an image file path and reports the outcome on the default EventBus. The
 * file must be an existing image that is not a directory. On Android 4.4 and later, when a media
 * URI is found, WallpaperManager supplies a crop-and-set intent that is posted as EventIntent for
 * a subscriber to launch. Otherwise the image is decoded with Glide and applied directly, followed
 * by EventFinished. Rejected input or any exception posts EventError.
 */
package fc.manager.services;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

import fc.manager.storage.IFile;
import fc.manager.utils.Tools;

public class SetWallpaperService extends AbstractSimpleIntentService implements IIntentService {

    public SetWallpaperService() {
        super("SetWallpaper");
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
            final IFile image = IFile.getFile(from);
            // Directories, missing files and non-images are rejected before any wallpaper work.
            if (image != null && (image != null && !image.isDirectory()) && image.exists() && Tools.isImage(image)) {
                try {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    Uri imageContentUri = Tools.getMediaUri(image, this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && imageContentUri != null) {
                        Intent i = wallpaperManager.getCropAndSetWallpaperIntent(imageContentUri);
                        // The service only posts the intent; the crop screen opens only if a
                        // subscriber starts it.
                        EventBus.getDefault().post(new EventIntent(i));
                    } else {
                        // get() blocks this call until Glide has decoded the bitmap, and a failure
                        // lands in the catch below as EventError.
                        Bitmap b = Glide.with(this).load(image).asBitmap().into(-1, -1).get();
                        wallpaperManager.setBitmap(b);
                        EventBus.getDefault().post(new EventFinished());
                    }
                } catch (Exception e) {
                    EventBus.getDefault().post(new EventError());
                    e.printStackTrace();
                }
            } else {
                EventBus.getDefault().post(new EventError());
            }
        }
    }

    /**
     * Carries the crop-and-set intent to subscribers.
     */
    public class EventIntent {
        public Intent intent;

        public EventIntent(Intent i) {
            this.intent = i;
        }
    }

    public class EventFinished {
    }

    public class EventError {
    }
}
