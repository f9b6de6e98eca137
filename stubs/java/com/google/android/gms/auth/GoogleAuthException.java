// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (play-services-auth-base), named by the real google-api-client-android classes (GoogleAccountCredential, GoogleAuthIOException).
package com.google.android.gms.auth;

/**
 * A failure to get an OAuth token.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException() {
        super();
    }

    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public GoogleAuthException(Throwable cause) {
        super(cause);
    }
}
