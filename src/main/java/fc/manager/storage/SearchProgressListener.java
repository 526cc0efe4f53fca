/*
 * Callback that lets a running search check for cancellation.
 */
package fc.manager.storage;

public interface SearchProgressListener {
	/**
	 * True once the user has cancelled the search.
	 */
	public boolean isSearchCanceled();
}
