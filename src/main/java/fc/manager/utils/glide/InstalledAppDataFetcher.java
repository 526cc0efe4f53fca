/*
 * Loads the launcher icon of an installed app for Glide. loadData asks the package manager for the
 * icon by package name, converts it to a bitmap and then to a stream, and keeps the stream so that
 * cleanup can close it. getId keys the cache by package name alone.
 */
package fc.manager.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import fc.manager.utils.Tools;

import java.io.IOException;
import java.io.InputStream;

public class InstalledAppDataFetcher implements DataFetcher<InputStream> {
    private Context context;
    private ApplicationInfo app;
    private InputStream data;

    public InstalledAppDataFetcher(Context context, ApplicationInfo app) {
        this.context = context;
        this.app = app;
    }

    @Override
    public void cleanup() {
        if (data != null) {
            try {
                data.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public final InputStream loadData(Priority priority) throws Exception {
        if (context == null) {
            throw new NullPointerException("Context has been cleared: " + app);
        }

        // getApplicationIcon throws NameNotFoundException for a package that is not installed, and
        // that exception reaches Glide as the load's failure.
        data = Tools.bitmapToInputStream(Tools.getBitmap(context.getPackageManager().getApplicationIcon(app.packageName)));

        return data;
    }

    @Override
    public String getId() {
        // The key depends only on the package name, so it stays the same when the app's icon
        // changes.
        return "" + app.packageName.hashCode();
    }
}
