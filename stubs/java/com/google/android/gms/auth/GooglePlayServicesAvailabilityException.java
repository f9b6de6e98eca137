// Stand-in for Google Play services' com.google.android.gms.auth.GooglePlayServicesAvailabilityException (play-services-auth-base), named by the real google-api-client-android GooglePlayServicesAvailabilityIOException (getConnectionStatusCode).
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token failure because Google Play services is missing, outdated or disabled; the status code
 * is a ConnectionResult code.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public final int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
