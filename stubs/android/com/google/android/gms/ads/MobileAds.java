// Stand-in for the Google Mobile Ads SDK, which no registry serves: it logs the call and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("MobileAds", "initialize");
        listener.onInitializationComplete();
    }
}
