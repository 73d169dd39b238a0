/*
 * Stand-in for the ad-kit SDK (an ad service that can't be had here), written from the calls that
 * SnapchatAdsModule makes: initialisation with the connection keys, and the tracker it gives.
 */
package rl;

import android.content.Context;
import android.util.Log;

import java.util.List;

import pl.e_2;

public final class d_2 {
    private static e_2 tracker;

    private d_2() {
    }

    /** Refuses an empty key list by throwing, and then leaves no tracker. */
    public static synchronized void b(Context context, List<String> keys) {
        tracker = null;
        if (keys.isEmpty()) throw new IllegalArgumentException("no connection keys");
        Log.i(e_2.TAG, "init with keys " + keys);
        tracker = new e_2();
    }

    /** The tracker, or null until an init has succeeded. */
    public static synchronized e_2 a() {
        return tracker;
    }
}
