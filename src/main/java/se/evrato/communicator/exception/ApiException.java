/*
 * Checked exception whose getMessage returns the message passed to its constructor, kept in its
 * own field.
 */
package se.evrato.communicator.exception;

public class ApiException extends Exception {

    private static final long serialVersionUID = 4905712868468682825L;

    private String mMessage;

    public ApiException(String msg) {
        mMessage = msg;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }
}
