/*
 * Caches each child lookup per row in a SparseArray, so findViewById runs once per id. A lookup
 * that finds nothing is not cached and is searched again on the next call.
 */
package fc.manager.adapters;

import android.util.SparseArray;
import android.view.View;

public class ViewHolderImpl extends ViewHolder {

	private final SparseArray<View> views = new SparseArray<View>();

	public ViewHolderImpl( View baseView) {
		super(baseView);

	}

	@Override
	public View getView(int id) {
		View view = views.get(id);
		if (view == null) {
			view = baseView.findViewById(id);
			if (view != null) {
				views.put(id, view);
			}
		}

		return view;
	}

}
