package fc.manager.utils;

/**
 * Signals that the user no longer wants to continue the requested action.
 * More detail can be added via the standard exception message.
 */
@SuppressWarnings("serial")
public class UserCanceledException extends Exception {

    /**
     * The message goes unchanged to Exception and may be null.
     */
    public UserCanceledException(String message) {
        super(message);
    }

}
