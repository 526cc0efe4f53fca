/*
 * Orders bookmarks by name, ignoring case through default-locale lowercasing; a null name throws.
 */
package fc.manager.adapters;

import java.util.Comparator;

public class BookmarksComparator implements Comparator<Bookmark> {

	@Override
	public int compare(Bookmark b1, Bookmark b2) {

		return b1.getName().toLowerCase()
				.compareTo(b2.getName().toLowerCase());

	}
}
