/*
 * Checked exception that stores the constructor's message in its own field and returns it from
 * getMessage unchanged.
 */
package se.evrato.communicator.exception;

public class AuthException extends Exception {

    private static final long serialVersionUID = 4441714592128994861L;

    private String mMessage;

    public AuthException(String msg) {
        mMessage = msg;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

}
