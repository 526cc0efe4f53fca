/*
 * Base for row holders: keeps a row's root view and returns its child views by id.
 */
package fc.manager.adapters;

import android.view.View;

public abstract class ViewHolder {

	final View baseView;

	public ViewHolder(View baseView) {
		this.baseView = baseView;
	}

	public abstract View getView(int id);

}
