/*
 * Tests Tracker end to end under Robolectric. Each test makes a fresh singleton, points it at a
 * local AnalyticsCollector through the analytics.url property, and reads the events it posts,
 * decoded as JSON. next and assertNothingSent pull from the collector's queue, with next idling
 * the main looper while waiting so callbacks posted there can run. The tests cover the launch
 * views event and its install flag, custom events, sessions, purchases, sign-up identity,
 * background and foreground, and start and stop.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import advertising.AdvertisingIdProviderTest;
import collector.AnalyticsCollector;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /**
     * Each test makes its own collector in setUp and stops it in tearDown.
     */
    private AnalyticsCollector collector;
    private Application application;

    @Before
    public void setUp() throws Exception {
        // Dropping the singleton makes getInstance build a new Tracker, so no tracker from an
        // earlier test carries over.
        newProcess();
        collector = new AnalyticsCollector();
        System.setProperty("analytics.url", collector.url());
        application = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // tearDown runs even when a test fails, so every test stops the tracker and shuts the
        // collector's server.
        Tracker.getInstance().stop();
        collector.stop();
    }

    /** Tracker is a process-wide singleton: a test plays a new process by dropping it. */
    private static void newProcess() throws Exception {
        // The private static field is looked up by name, so renaming sInstance in Tracker makes
        // every test fail with NoSuchFieldException.
        Field instance = Tracker.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The next event the collector records, which must have the given name. */
    private JSONObject next(String name) throws Exception {
        AnalyticsCollector.Event event = null;
        // Up to 1000 rounds of a 10 ms poll, about ten seconds in all. A single long poll would
        // not let callbacks queued on the main looper run, because only the idle call runs them.
        for (int i = 0; i < 1000 && event == null; i++) {
            shadowOf(Looper.getMainLooper()).idle(); // the advertising-id service connects on the main thread
            event = collector.next(10);
        }
        // A missing event fails with the expected name, and an event of another name fails too, so
        // events must come in the order a test expects.
        assertNotNull("no " + name + " event", event);
        assertEquals(name, event.name);
        return new JSONObject(event.body);
    }

    private void assertNothingSent() throws Exception {
        // Waits half a second without idling the main looper. It shows only that nothing arrived
        // in that time.
        AnalyticsCollector.Event event = collector.next(500);
        assertNull(event == null ? null : event.toString(), event);
    }

    /**
     * Each start sends a views event, returned so tests can read its fields.
     */
    private JSONObject start() throws Exception {
        Tracker.getInstance().start(application);
        return next("views");
    }

    private SharedPreferences prefs() {
        // Tests write keys of this file directly, such as session-tick.
        return application.getSharedPreferences("com.clickocean.dmp", Context.MODE_PRIVATE);
    }

    @Test
    public void launchSendsBaseParametersAndInstallOnlyTheFirstTime() throws Exception {
        // Registering the service and ANDROID_ID first gives gaid and uid known values in the
        // launch event.
        AdvertisingIdProviderTest.registerService("ad-id-1");
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");

        JSONObject views = start();
        assertEquals("install", views.getString("event"));
        assertEquals("ad-id-1", views.getString("gaid"));
        assertEquals("android-id-1", views.getString("uid"));
        assertEquals("app.analytics", views.getString("appid"));
        assertEquals("1.0", views.getString("appv"));
        assertEquals("1", views.getString("appvc"));
        assertEquals("Android SDK 35", views.getString("os"));
        assertTrue(views.getInt("cpu") > 0);
        assertTrue(views.has("device"));
        assertTrue(views.getInt("screenx") > 0 && views.getInt("screeny") > 0);

        Tracker.getInstance().stop();
        newProcess();
        // After a new process, a second start sends views without the event field, so install goes
        // out only the first time.
        assertFalse(start().has("event"));
    }

    @Test
    public void customEventCarriesSessionDeviceStateAndItsOwnParameters() throws Exception {
        // Battery level 45 of scale 100 is expected back as 45 / 100 = 0.45, and
        // BATTERY_STATUS_FULL as charging true.
        shadowOf(application.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier One");
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        String session = start().getString("session");

        HashMap<String, Object> params = new HashMap<>();
        params.put("query", "shoes");
        params.put("language", "xx");
        Tracker.getInstance().trackEvent("search", params);
        JSONObject search = next("search");
        assertEquals("shoes", search.getString("query"));
        assertEquals("xx", search.getString("language"));
        assertEquals(session, search.getString("session"));
        assertEquals("Carrier One", search.getString("carrier"));
        assertTrue(search.getBoolean("charging"));
        assertEquals(0.45, search.getDouble("battery"), 0.001);
        assertEquals("portrait", search.getString("orientation"));
        assertEquals(search.getInt("screenx"), search.getInt("pagex"));
        assertEquals(search.getInt("screeny"), search.getInt("pagey"));
        for (String key : new String[] {"localtime", "timeoffset", "connectiontype", "appid", "device"})
            assertTrue(key, search.has(key));

        // The one-argument trackEvent sends an event with no own parameters, still in the same
        // session.
        Tracker.getInstance().trackEvent("opened");
        assertEquals(session, next("opened").getString("session"));
    }

    @Test
    public void sessionIsKeptWithinTwelveMinutesAndRenewedAfter() throws Exception {
        String session = start().getString("session");
        long now = System.currentTimeMillis();

        // Backdating session-tick by 11 minutes keeps the session, but by 13 minutes renews it.
        // The renewed session is then kept for the next event.
        prefs().edit().putLong("session-tick", now - 11 * 60 * 1000).commit();
        Tracker.getInstance().trackEvent("later");
        assertEquals(session, next("later").getString("session"));

        prefs().edit().putLong("session-tick", now - 13 * 60 * 1000).commit();
        Tracker.getInstance().trackEvent("much-later");
        String renewed = next("much-later").getString("session");
        assertNotEquals(session, renewed);

        Tracker.getInstance().trackEvent("again");
        assertEquals(renewed, next("again").getString("session"));
    }

    @Test
    public void purchaseSendsProductAndCurrency() throws Exception {
        start();
        Tracker.getInstance().trackPurchase("sku-1", "Gold pack", 4.99, "eur");
        JSONObject purchase = next("ecommerce.purchase");
        // The lower-case currency comes back upper-cased, the name goes to actionField.id and the
        // price to the string 4.99.
        assertEquals("EUR", purchase.getString("currencyCode"));
        JSONObject details = purchase.getJSONObject("purchase");
        assertEquals("Gold pack", details.getJSONObject("actionField").getString("id"));
        JSONObject product = details.getJSONArray("products").getJSONObject(0);
        assertEquals("sku-1", product.getString("id"));
        assertEquals("4.99", product.getString("price"));

        // A null name is sent as unknown.
        Tracker.getInstance().trackPurchase("sku-2", null, 1, "usd");
        assertEquals("unknown", next("ecommerce.purchase").getJSONObject("purchase")
                .getJSONObject("actionField").getString("id"));
    }

    @Test
    public void signUpSetsThePidForLaterEventsAndTheNextStart() throws Exception {
        start();
        Tracker.getInstance().trackSignUp("jane@example.com");
        JSONObject signUp = next("pids");
        // The pid is email:, then the lower-case hex SHA-256 of the whole address, then its part
        // from @ on in clear.
        String pid = "email:" + sha256("jane@example.com") + "@example.com";
        assertEquals("signup", signUp.getString("event"));
        assertEquals(pid, signUp.getString("pid"));
        Tracker.getInstance().trackEvent("later");
        assertEquals(pid, next("later").getString("pid"));

        Tracker.getInstance().stop();
        newProcess();
        // The pid still appears after a new process, in the next start's views event.
        assertEquals(pid, start().getString("pid"));

        // An address without @ gives only the hash, with no domain part.
        Tracker.getInstance().setUserEmail("no-domain");
        Tracker.getInstance().trackEvent("later");
        assertEquals("email:" + sha256("no-domain"), next("later").getString("pid"));
    }

    private static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        // %064x pads with leading zeros to 64 hex digits, which BigInteger drops, so a digest
        // whose first byte is zero still gives 64 digits.
        return String.format("%064x", new BigInteger(1, digest));
    }

    @Test
    public void backgroundSendsDurationAndForegroundSendsViews() throws Exception {
        start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        Configuration landscape = new Configuration(application.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.configurationChange(landscape);
        // An orientation change alone sends nothing.
        assertNothingSent();

        activity.pause().stop();
        // Going to the background sends acquaintances with a non-negative duration, and starting
        // the activity again sends a new views event.
        assertTrue(next("acquaintances").getDouble("duration") >= 0);
        activity.start();
        next("views");
    }

    @Test
    public void nothingIsSentBeforeStartOrAfterStopAndStartWorksAgain() throws Exception {
        Tracker.getInstance().trackEvent("early");
        // Before start, trackEvent sends nothing.
        assertNothingSent();

        start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Tracker.getInstance().stop();
        Tracker.getInstance().trackEvent("late");
        activity.pause().stop();
        // After stop, neither a custom event nor the activity going to the background sends
        // anything. A new start then works as the first did.
        assertNothingSent();

        start();
        Tracker.getInstance().trackEvent("again");
        next("again");
    }
}
