// Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException (play-services-auth-base), named by the real google-api-client-android UserRecoverableAuthIOException, whose getCause().getIntent() the app starts.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token failure the user can resolve by going through the screen of {@link #getIntent()}.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /**
     * A copy of the intent to start for a result, or null when there is none.
     */
    public final Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
