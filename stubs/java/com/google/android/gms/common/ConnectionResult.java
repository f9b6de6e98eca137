// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (play-services-basement): only the status codes that GoogleApiAvailability's stand-in answers with or checks.
package com.google.android.gms.common;

/**
 * Status codes of a Google Play services availability check, with the values Play services uses.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private ConnectionResult() {
    }
}
