/*
 * Binds a list of IFile items to rows inflated from item_audio. Each row shows the embedded
 * picture that MediaMetadataRetriever reads from the file's Uri, or the album_cover drawable when
 * the file has none. Reading and decoding happen synchronously during each bind. The item count
 * follows the list passed to the constructor, which is kept by reference, not copied.
 */
package fc.manager.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fc.manager.R;
import fc.manager.storage.IFile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Adapter that shows the embedded cover art of audio files.
 */
public class AudioPageAdapter extends RecyclerView.Adapter<AudioPageAdapter.SimpleViewHolder> {
    private final Context mContext;
    private final RecyclerView mRecyclerView;
    private final LinearLayout mRootLayout;
    private final List<IFile> mItems;

    private static final int DEFAULT_ITEM_COUNT = 10;

    public AudioPageAdapter(Context context,
                            RecyclerView recyclerView,
                            List<IFile> items,
                            LinearLayout rootLayout) {
        mContext = context;
        mItems = items;
        mRecyclerView = recyclerView;
        mRootLayout = rootLayout;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_audio, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, final int position) {

        ImageView img = holder.itemView.findViewById(R.id.icon_img);
        // A new retriever is created for each bind and released in the finally block even if
        // setDataSource throws; any exception from release is ignored.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            Uri uri = mItems.get(position).getUri();
            mediaMetadataRetriever.setDataSource(mContext, uri);
            byte[] imageSrc = mediaMetadataRetriever.getEmbeddedPicture();
            if (imageSrc != null) {

                InputStream bufferInputStream = new ByteArrayInputStream(mediaMetadataRetriever.getEmbeddedPicture());
                Bitmap bitmap = BitmapFactory.decodeStream(bufferInputStream);

                Drawable cover = new BitmapDrawable(bitmap);
                img.setImageDrawable(cover);
            } else {

                Drawable cover = mContext.getResources().getDrawable(R.drawable.album_cover);
                img.setImageDrawable(cover);
            }
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
            }
        }

        // Every bind sets the root layout's background to bule_light.
        mRootLayout.setBackgroundColor(mContext.getResources().getColor(R.color.bule_light));

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * The holder keeps only itemView, so the image view is looked up on each bind.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {


        public SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
