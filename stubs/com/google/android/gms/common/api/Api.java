// Stand-in for Google Play services' Api token (the sign-in service is not rebuilt).
package com.google.android.gms.common.api;

public final class Api {
}
