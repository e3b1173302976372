// Stand-in for Google Play services' Result (the sign-in service is not rebuilt).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
