/*
 * Runs a short scripted session of Tracker against a local AnalyticsCollector and prints what
 * arrives, with no assertions. It starts the tracker and takes an activity through background and
 * back to foreground. It then sends a custom event, a purchase and a sign-up, stops the tracker,
 * and drains the collector's queue.
 */
package app.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import collector.AnalyticsCollector;

/**
 * Plays an app that uses the tracker against the collector stand-in, and prints every event the
 * collector receives. Not part of the test run: mvn -q test -Dtest=TrackerExample
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {
    @Test
    public void play() throws Exception {
        AnalyticsCollector collector = new AnalyticsCollector();
        // The tracker is pointed at this collector through the analytics.url system property, as
        // TrackerTest does.
        System.setProperty("analytics.url", collector.url());
        Tracker tracker = Tracker.getInstance();

        tracker.start(RuntimeEnvironment.getApplication());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(1000);
        activity.pause().stop();
        activity.start().resume();

        HashMap<String, Object> params = new HashMap<>();
        params.put("query", "shoes");
        tracker.trackEvent("search", params);
        tracker.trackPurchase("sku-1", "Gold pack", 4.99, "eur");
        tracker.trackSignUp("jane@example.com");
        tracker.stop();

        // Six events are expected: the launch views, the background and foreground events, search,
        // purchase and sign-up. The loop stops early when none comes within ten seconds, and
        // idling the main looper first lets callbacks posted there run.
        for (int received = 0; received < 6; ) {
            shadowOf(Looper.getMainLooper()).idle();
            AnalyticsCollector.Event event = collector.next(10000);
            if (event == null) break;
            System.out.println(event);
            received++;
        }
        collector.stop();
    }
}
