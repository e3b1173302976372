// Stand-in for the Adjust SDK's referrer receiver (an ad service, not rebuilt): it does nothing.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    /**
     * Adjust's own receiver hands the install referrer on to its SDK.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
