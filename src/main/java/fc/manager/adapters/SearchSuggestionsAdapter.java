/*
 * Supplies search suggestions from the suggestions content provider and binds each row's "query"
 * column to text1. The adapter starts with no cursor, and rows are fetched as the constraint
 * changes.
 */
package fc.manager.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;

import fc.manager.R;

public class SearchSuggestionsAdapter extends SimpleCursorAdapter {
	private static final String[] mVisible = { "query" };
	private static final int[] mViewIds = { android.R.id.text1 };

	public SearchSuggestionsAdapter(Context context) {
		super(context, R.layout.listitem_suggestion, null, mVisible, mViewIds,
				0);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Uri uri = Uri.parse("content://fc.manager.providers.SuggestionProvider/suggestions");
		ContentResolver resolver = mContext.getContentResolver();

		// A prefix match: typing "rep" makes the argument "rep%", which matches stored queries
		// starting with "rep". Results come newest first by date.
		return resolver.query(uri, null, "query like ?",
				new String[] { constraint + "%" }, "date DESC");
	}
}
