// Stand-in for the Facebook SDK's DialogError: an error of the login dialog. The stand-in sign-in
// has no dialog, so it never raises one (stubs/, not the vendor's code).
package com.facebook.android;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;
}
