// Stand-in for Google Play services' client (the sign-in service is not rebuilt): it holds the
// connection state; a client built with at least one API connects at once.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private final int apiCount;
    private boolean connected;

    private GoogleApiClient(int apiCount) {
        this.apiCount = apiCount;
    }

    public void connect() {
        connected = apiCount > 0;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private int apiCount;

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apiCount++;
            return this;
        }

        /**
         * Builds even with no API added; the library throws IllegalArgumentException then.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(apiCount);
        }
    }
}
