/*
 * Draws Bookmark lists into listitem_bookmark rows and reuses recycled rows through a
 * ViewHolderImpl kept in the row's tag. Entries with an icon of zero or less become section
 * headers that cannot be clicked. Other entries show their icon and name. The subtitle line
 * appears only when getSubtitle returns non-empty text.
 */
package fc.manager.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fc.manager.R;

import java.util.List;

public class BookmarksAdapter extends ArrayAdapter<Bookmark> {
	private final LayoutInflater inflater;
	private Context context;

	public BookmarksAdapter(Context context, List<Bookmark> objects) {
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);

		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Bookmark bookmark = getItem(position);
		ViewHolder viewHolder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.listitem_bookmark, parent,
					false);
			viewHolder = new ViewHolderImpl(convertView);
			// The tag holds the holder, so a recycled row reuses its cached child lookups.
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ImageView icon = (ImageView) viewHolder
				.getView(R.id.bookmarkImage);

		TextView text = (TextView) viewHolder
				.getView(R.id.bookmarkName);
		TextView separator = (TextView) viewHolder
				.getView(R.id.bookmarkSeparator);
		TextView subtitle = (TextView) viewHolder
				.getView(R.id.bookmarkSubtitle);

		View row = viewHolder.getView(R.id.bookmarkRow);
		View separatorDivider = viewHolder
				.getView(R.id.bookmarkSeparatorDivider);

		// Entries without an icon are section separators
		if (bookmark.getIconResource() <= 0) {
			separator.setText(bookmark.getName());
			separator.setVisibility(View.VISIBLE);
			separatorDivider.setVisibility(View.VISIBLE);
			
			// Both branches set every visibility, because a recycled row may have been drawn in
			// the other mode before.
			text.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
			row.setVisibility(View.GONE);
		} else {
			icon.setImageResource(bookmark.getIconResource());
			text.setText(bookmark.getName());
			separator.setVisibility(View.GONE);
			separatorDivider.setVisibility(View.GONE);
			
			text.setVisibility(View.VISIBLE);
			icon.setVisibility(View.VISIBLE);
			row.setVisibility(View.VISIBLE);
		}

		// getSubtitle runs twice per row, and for remote roots each call fetches free space again.
		if ( TextUtils.isEmpty(bookmark.getSubtitle(getContext()))) {
			subtitle.setVisibility(View.GONE);
			subtitle.setSelected(false);
		} else {

			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(bookmark.getSubtitle(getContext()));
			subtitle.setSelected(true);
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		Bookmark object = getItem(position);

		// Separators are disabled; for any other item, or a null item, the base adapter decides.
		return object != null && object.getIconResource() <= 0 ? false : super
				.isEnabled(position);
	}
}
