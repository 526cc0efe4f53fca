/*
 * Holds the intent-extra keys and timing constants shared by the service classes, which implement
 * this interface so they can use the constants unqualified.
 */
package fc.manager.services;

public interface IIntentService {
	public static final String EXTRA_SIZE = "fc.manager.services.EXTRA_SIZE";
	public static final String EXTRA_RETURN_RESULT = "fc.manager.services.EXTRA_RETURN_RESULT";
	public static final String EXTRA_FILE = "fc.manager.services.EXTRA_FILE";
	public static final String EXTRA_PASSWORD = "fc.manager.services.EXTRA_PASSWORD";
	public static final String EXTRA_FILE_NEW = "fc.manager.services.EXTRA_FILE_NEW";
	public static final String EXTRA_DESTINATION_FOLDER = "fc.manager.services.EXTRA_DESTINATION_FOLDER";
	public static final String EXTRA_FILES = "fc.manager.services.EXTRA_FILES";
	public static final int BUFFER = 2048;
	/**
	 * Milliseconds slept before work starts in createFolder and computeMD5.
	 */
	public static final int DELAY = 600;

}
