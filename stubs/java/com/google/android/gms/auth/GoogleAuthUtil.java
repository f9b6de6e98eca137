// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (play-services-auth-base), called by the real google-api-client-android GoogleAccountCredential for the Drive requests' OAuth token; no real OAuth: the stand-in makes the token.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Hands out access tokens for an account name. The token is "standin." followed by the account
 * name in URL-safe Base64 without padding, so the same account always gets the same token and a
 * Drive stand-in can tell the accounts apart by it. Tokens never expire.
 */
public final class GoogleAuthUtil {
    private static final String TAG = "GoogleAuthUtil";
    private static final String TOKEN_PREFIX = "standin.";

    private GoogleAuthUtil() {
    }

    /**
     * The access token for accountName; scope (e.g. "oauth2:https://www.googleapis.com/auth/drive.appdata")
     * is accepted as given.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new IllegalArgumentException("Account name cannot be empty!");
        }
        String token = TOKEN_PREFIX + Base64.encodeToString(accountName.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        Log.d(TAG, "token for " + accountName + " (" + scope + ")");
        return token;
    }

    /**
     * Stand-in tokens never expire, so there is nothing to clear.
     */
    public static void invalidateToken(Context context, String token) {
        Log.d(TAG, "invalidateToken");
    }
}
