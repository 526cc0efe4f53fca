/*
 * Callback that lets a folder size calculation check for cancellation.
 */
package fc.manager.storage;

public interface SizeCalculatorListener {
	/**
	 * True once the size calculation should stop.
	 */
	public boolean isCancelled();
}
