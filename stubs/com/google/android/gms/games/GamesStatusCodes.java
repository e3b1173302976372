// Stand-in for Google Play Games' status codes (the games service is not rebuilt).
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
    public static final int STATUS_NETWORK_ERROR_OPERATION_DEFERRED = 5;
    public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
}
