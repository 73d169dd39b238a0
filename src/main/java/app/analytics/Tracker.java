/*
 * Collects device, app, session and network details and posts them as JSON events to an HTTPS
 * endpoint. A singleton keeps base parameters, gathered in the constructor and in start. Each
 * trackEvent copies them, adds per-call values from buildParams and the caller's own params, and
 * hands the JSON to a background task that POSTs it. start must run first: trackEvent drops events
 * until then, and the preferences that session handling reads are loaded there. Session ids live
 * in shared preferences and roll over after 12 minutes without an event. A lifecycle listener
 * sends views on return to the foreground and acquaintances, with the foreground duration, on
 * going to the background.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import advertising.AdvertisingIdProvider;

public class Tracker {
    /**
     * getInstance checks this without a lock, so it must be volatile for other threads to see a
     * fully built instance.
     */
    private static volatile Tracker sInstance = null;
    // Synchronized because trackLaunch writes the gaid from a background thread.
    private final Map baseParams = Collections.synchronizedMap(new HashMap());
    /**
     * Set by start and cleared by stop; while it is null, buildParams leaves out the device-state
     * fields.
     */
    private Application context;
    /**
     * trackEvent checks this flag, so events sent before start or after stop are dropped.
     */
    private boolean started;
    /**
     * Marks the start of the current foreground period; it is reset on return from background and
     * gives the duration of acquaintances events.
     */
    private long sessionStart = new Date().getTime();
    /**
     * Loaded once in start and kept across stop, so a later start reuses it.
     */
    private SharedPreferences prefs;
    private ActivityLifecycleTracker activityTracker;

    /**
     * Fills only the values that need no Context; the rest wait for start.
     */
    private Tracker() {
        this.baseParams.put("device", DeviceUtils.getDeviceName());
        this.baseParams.put("os", DeviceUtils.getOsVersion());
        this.baseParams.put("cpu", DeviceUtils.countCpuCores());
    }

    /**
     * Takes the class lock only while no instance exists, and checks again inside it so that two
     * racing callers still create just one Tracker.
     */
    public static Tracker getInstance() {
        if (sInstance == null) {
            synchronized (Tracker.class) {
                if (sInstance == null) {
                    sInstance = new Tracker();
                }
            }
        }
        return sInstance;
    }

    /**
     * Runs on an AsyncTask thread from start. The advertising id is looked up first so the launch
     * event can carry gaid; any failure is printed and the event is still sent.
     */
    private void trackLaunch(Application context) {
        try {
            AdvertisingIdProvider.AdvertisingIdInfo info = AdvertisingIdProvider.getInfo(context);
            if (info != null) {
                String advertisingId = info.getId();
                if (advertisingId != null) {
                    baseParams.put("gaid", advertisingId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Try to detect installs
        if (!this.prefs.getBoolean("launched-before", false)) {
            // The flag is written before the event is posted, so a failed post still marks the
            // install as seen.
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putBoolean("launched-before", true);
            editor.apply();
            HashMap eventParams = new HashMap();
            eventParams.put("event", "install");
            this.trackEvent("views", eventParams);
        } else {
            this.trackEvent("views");
        }
    }

    /**
     * Keeps the stored id unless it is missing, has no tick, or its tick is at least 12 minutes
     * old; then a new lowercase random UUID is stored with the current time. A tick 11 minutes old
     * keeps the id; a tick 12 minutes old replaces it. Returns null only while prefs is not
     * loaded.
     */
    private String obtainSessionId() {
        if (this.prefs == null) return null;
        String result = this.prefs.getString("session-id", null);
        if (result != null) {
            long tick = this.prefs.getLong("session-tick", 0);
            if (tick == 0 || (new Date().getTime() - tick) >= 12 * 60 * 1000) // 12 minutes
                result = null;
        }
        if (result == null) {
            result = java.util.UUID.randomUUID().toString().toLowerCase();
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString("session-id", result);
            editor.putLong("session-tick", new Date().getTime());
            editor.apply();
        }
        return result;
    }

    /**
     * The event name is appended directly to the base taken from the analytics.url system property
     * or the built-in default, so the base must end in a slash. Every error, network failures
     * included, is printed and dropped, and nothing is retried.
     */
    private static void postEvent(String name, JSONObject params) {
        try {
            String url = System.getProperty("analytics.url", "https://data.analytics.example/actions/") + name;
            HttpsURLConnection connection = (HttpsURLConnection)(new URL(url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // 60 * 1000 ms gives one minute to connect.
            connection.setConnectTimeout(60 * 1000);

            // Must be set before getOutputStream so the connection sends a request body.
            connection.setDoOutput(true);

            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(params.toString());
            // Closing flushes the JSON into the request body before the response is asked for.
            out.close();

            // Reading the response code makes the request actually run; the response body is never
            // read, and the connection is released after.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works on a copy of baseParams, so per-event keys never leak into the shared map. Each
     * device-state lookup is optional: a missing service or a failure just leaves that key out.
     */
    private HashMap buildParams() {
        HashMap result;
        // Copied under the map's lock, as copying iterates it.
        synchronized (this.baseParams) {
            result = new HashMap(this.baseParams);
        }

        String sessionId = obtainSessionId();
        if (sessionId != null) result.put("session", sessionId);
        
        result.put("localtime", new Date().getTime());
        // getOffset returns milliseconds, so UTC+1 gives 3600000 / 1000 / 60 = 60 minutes.
        result.put("timeoffset", TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60);
        result.put("language", Locale.getDefault().getLanguage());

        if (this.context != null) {
            try {
                ConnectivityManager manager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager != null) {
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info != null) {
                        // Network types other than the four listed are reported as other.
                        switch (info.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            result.put("connectiontype", "wifi");
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            result.put("connectiontype", "cellular");
                            break;
                        case ConnectivityManager.TYPE_BLUETOOTH:
                            result.put("connectiontype", "bluetooth");
                            break;
                        case ConnectivityManager.TYPE_ETHERNET:
                            result.put("connectiontype", "ethernet");
                            break;
                        default:
                            result.put("connectiontype", "other");
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    String carrierName = telephonyManager.getNetworkOperatorName();
                    // Empty operator names are skipped, so the carrier key is absent rather than
                    // blank.
                    if (carrierName != null && !carrierName.isEmpty()) {
                        result.put("carrier", carrierName);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A null receiver registers nothing; the call only returns the last sticky battery
            // broadcast, or null.
            Intent batteryStatus = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus != null) {
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery is reported as charging as well.
                result.put("charging", (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL));
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level over scale gives a fraction, e.g. 45 / 100 = 0.45.
                result.put("battery", (float)level / (float)scale);
            }
            int orientation = this.context.getResources().getConfiguration().orientation;
            // Any orientation other than portrait, undefined included, is reported as landscape.
            result.put("orientation", orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");
        }

        // Uses the root view of the activity most recently started. A zero width or height, as
        // before the first layout, is left out.
        if (this.activityTracker != null && this.activityTracker.currentActivity != null) {
            Window window = this.activityTracker.currentActivity.getWindow();
            if (window != null) {
                View view = window.getDecorView().getRootView();
                if (view != null) {
                    if (view.getWidth() != 0) result.put("pagex", view.getWidth());
                    if (view.getHeight() != 0) result.put("pagey", view.getHeight());
                }
            }
        }

        // Falls back to the screen size stored in start.
        if (result.get("pagex") == null)
            result.put("pagex", result.get("screenx"));
        if (result.get("pagey") == null)
            result.put("pagey", result.get("screeny"));

        return result;
    }

    /**
     * Moves only the tick, not the id. prefs must already be loaded, which holds for trackEvent
     * because it runs only after start.
     */
    private void touchSession() {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong("session-tick", new Date().getTime());
        editor.apply();
    }

    public void setUserEmail(String email) {
        String domain = "";
        String[] emailSplit = email.split("@");
        // Only the text between the first and second @ becomes the domain, so a@b@c gives @b; an
        // address without @ gets no domain part.
        if (emailSplit.length > 1) domain = "@" + emailSplit[1];
        String emailHashed = DeviceUtils.sha256(email);
        String pid = emailHashed != null ? "email:" + emailHashed + domain : "email:" + email;
        
        this.baseParams.put("pid", pid);

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("pid", pid);
        editor.apply();
    }

    /**
     * A second call with the same Application does nothing; a different Application stops the old
     * lifecycle tracking first.
     */
    public void start(Application context) {
        if (this.started) {
            if (this.context == context) return;
            this.stop();
        }
        this.started = true;
        this.context = context;
        this.activityTracker = new ActivityLifecycleTracker(this, context);

        if (this.prefs == null)
            this.prefs = context.getSharedPreferences("com.clickocean.dmp", Context.MODE_PRIVATE);

        int[] screenSize = DeviceUtils.getScreenSize(context);
        if (screenSize != null) {
            this.baseParams.put("screenx", screenSize[0]);
            this.baseParams.put("screeny", screenSize[1]);
        }

        this.baseParams.put("appid", context.getPackageName());
        try {
            PackageInfo pInfo    = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.baseParams.put("appv", pInfo.versionName);
            this.baseParams.put("appvc", Integer.toString(pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        String uid = Settings.Secure.getString(context.getContentResolver(),
                                               Settings.Secure.ANDROID_ID);
        this.baseParams.put("uid", uid);

        // A pid set through setUserEmail in this process wins over the saved one.
        if (!this.baseParams.containsKey("pid")) {
            String pid = prefs.getString("pid", null);
            if (pid != null) this.baseParams.put("pid", pid);
        }

        // The launch event is sent in the background, so events tracked right after start may be
        // posted before it and without gaid.
        AsyncTask.execute(() -> this.trackLaunch(context));
    }

    /**
     * baseParams and prefs are kept, so a later start overwrites their values rather than
     * rebuilding them.
     */
    public void stop() {
        if (!this.started) return;
        this.started = false;
        if (this.activityTracker != null) {
            this.activityTracker.unregister();
            this.activityTracker = null;
        }
        this.context = null;
    }

    public void trackEvent(String name) {
        this.trackEvent(name, null);
    }
    
    /**
     * Caller params are merged last and override built keys of the same name, such as event. The
     * JSON is built on the calling thread; only the post runs in the background.
     */
    public void trackEvent(String name, HashMap eventParams) {
        if (!this.started) return;
        HashMap params = this.buildParams();
        // The tick is refreshed after buildParams reads it, so the session is kept while events
        // come within 12 minutes of each other.
        touchSession();
        if (eventParams != null)
            for (Object param : eventParams.keySet())
                params.put(param, eventParams.get(param));
        JSONObject finalParams = new JSONObject(params);
        AsyncTask.execute(() -> postEvent(name, finalParams));
    }

    /**
     * Builds purchase.actionField.id from the product name (unknown when null or empty) and
     * purchase.products as a one-item list with id and price as a string, e.g. 1.99 becomes
     * "1.99". currencyCode must not be null because it is upper-cased.
     */
    public void trackPurchase(String productInfoId, String productInfoName, double price, String currencyCode) {
        HashMap eventParams = new HashMap();
        HashMap purchase = new HashMap();
        HashMap purchaseInfo = new HashMap();
        purchaseInfo.put("id", productInfoName == null || productInfoName.isEmpty() ? "unknown" : productInfoName);
        purchase.put("actionField", purchaseInfo);
        List products = new ArrayList();
        HashMap product = new HashMap();
        product.put("id", productInfoId);
        product.put("price", Double.toString(price));
        products.add(product);
        purchase.put("products", products);
        eventParams.put("purchase", purchase);
        eventParams.put("currencyCode", currencyCode.toUpperCase());
        this.trackEvent("ecommerce.purchase", eventParams);
    }

    /**
     * The pid is set first so the pids event already carries it.
     */
    public void trackSignUp(String email) {
        this.setUserEmail(email);
        HashMap eventParams = new HashMap();
        eventParams.put("event", "signup");
        this.trackEvent("pids", eventParams);
    }

    /**
     * Holds static helpers only and is never instantiated.
     */
    private static abstract class DeviceUtils {
        /**
         * Counts cpuN entries in sysfs and returns the larger of that count and the runtime
         * processor count. For example, cpu0 to cpu7 with 4 available gives 8. On any error it
         * returns the runtime count alone.
         */
        static int countCpuCores() {
            try {
                class CpuFilter implements FileFilter {
                    @Override
                    public boolean accept(File pathname) {
                        return Pattern.matches("cpu[0-9]+", pathname.getName());
                    }
                }
                File dir = new File("/sys/devices/system/cpu/");
                File[] files = dir.listFiles(new CpuFilter());
                return Math.max(files != null ? files.length : 0,
                                Runtime.getRuntime().availableProcessors());
            } catch(Exception ex) {
            }
            return Runtime.getRuntime().availableProcessors();
        }

        /**
         * The maker is left out when the model already starts with it; the check is
         * case-sensitive.
         */
        static String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return model;
            } else {
                return manufacturer + " " + model;
            }
        }

        static String getOsVersion() {
            return "Android SDK " + Build.VERSION.SDK_INT;
        }

        /**
         * getRealSize reports the current rotation, so the values are swapped in landscape to keep
         * portrait width first. A 2400x1080 size seen in landscape gives [1080, 2400]. Returns
         * null if there is no window service.
         */
        static int[] getScreenSize(Context context) {
            int orientation = context.getResources().getConfiguration().orientation;
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) return null;
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            int result[] = new int[2];
            result[0] = (orientation == Configuration.ORIENTATION_PORTRAIT) ? size.x : size.y;
            result[1] = (orientation == Configuration.ORIENTATION_PORTRAIT) ? size.y : size.x;
            return result;
        }

        /**
         * Hex is zero-padded to two digits per byte, since BigInteger drops leading zeros. The
         * input uses the platform default charset, and the method returns null only if SHA-256 is
         * unavailable.
         */
        static String sha256(String data) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.reset();
                byte[] bytes = digest.digest(data.getBytes());
                return String.format("%0" + (bytes.length*2) + "X", new BigInteger(1, bytes)).toLowerCase();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Counts started activities to tell when the whole app leaves the foreground or comes back.
     */
    private static class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        private final Tracker tracker;
        private final Application application;
        private int startedCount = 0;
        /**
         * Updated on each stop, so a stop caused by a configuration change is neither counted as
         * leaving nor the next start as returning.
         */
        private boolean changingConfigurations = false;
        /**
         * Starts false, so the first activity start adds no views event beyond the one trackLaunch
         * sends.
         */
        private boolean inBackground = false;
        /**
         * Read by buildParams for the page size, and cleared when that activity stops.
         */
        private Activity currentActivity;

        ActivityLifecycleTracker(Tracker tracker, Application application) {
            this.tracker = tracker;
            this.application = application;
            application.registerActivityLifecycleCallbacks(this);
        }

        void unregister() {
            application.unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override
        public void onActivityDestroyed(Activity activity) { }
        @Override
        public void onActivityPaused(Activity activity) { }
        @Override
        public void onActivityResumed(Activity activity) { }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

        /**
         * Only the step from 0 to 1 started activities after a real background period sends views
         * and restarts sessionStart.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            this.currentActivity = activity;
            ++this.startedCount;
            if (this.startedCount == 1 && !changingConfigurations && inBackground) {
                inBackground = false;
                this.tracker.sessionStart = new Date().getTime();
                this.tracker.trackEvent("views");
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (this.currentActivity == activity) this.currentActivity = null;
            changingConfigurations = activity.isChangingConfigurations();
            // Clamped at zero in case stops arrive for activities started before registration.
            this.startedCount = Math.max(this.startedCount - 1, 0);
            if (this.startedCount == 0 && !changingConfigurations && !inBackground) {
                inBackground = true;
                HashMap eventParams = new HashMap();
                // The duration is in seconds, e.g. 90500 ms gives 90.5.
                double sessionDuration = (double)(new Date().getTime() - this.tracker.sessionStart) / 1000;
                eventParams.put("duration", sessionDuration);
                this.tracker.trackEvent("acquaintances", eventParams);
            }
        }
    }
}
