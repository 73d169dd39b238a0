/*
 * Stand-in for the ad-kit SDK (an ad service that can't be had here), written from the calls that
 * SnapchatAdsModule makes: the tracker, which logs each event instead of sending it.
 */
package pl;

import android.util.Log;

public final class e_2 {
    public static final String TAG = "AdKit";

    public void b(d_2 event, c_2 data) {
        Log.i(TAG, "event " + event + " data " + data);
    }
}
