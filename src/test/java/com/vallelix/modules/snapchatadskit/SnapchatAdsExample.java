package com.vallelix.modules.snapchatadskit;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import pl.e_2;

/**
 * Does React Native's part: loads the module through its package and calls it as JavaScript
 * would, then prints what the ad-kit stand-in logged. Not part of the test run:
 * mvn -q test -Dtest=SnapchatAdsExample
 */
@RunWith(RobolectricTestRunner.class)
public class SnapchatAdsExample {
    @Test
    public void play() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        SnapchatAdsModule module = null;
        // The module is picked by name, as React Native does. If the name changes, module stays
        // null and the next line throws.
        for (NativeModule candidate : new SnapchatAdsPackage().createNativeModules(context))
            if (candidate.getName().equals("SnapchatAdsModule")) module = (SnapchatAdsModule) candidate;
        System.out.println("module " + module.getName() + " constants " + module.getConstants());

        // rl.d_2.b throws on an empty key list. The second call, with its null key dropped,
        // succeeds and leaves a tracker.
        module.init(JavaOnlyArray.of(), printingPromise());
        module.init(JavaOnlyArray.of("key-1", null, "key-2"), printingPromise());

        // The constants are Integers, but JavaScript numbers arrive as double, hence the two
        // casts.
        module.trackEvent((double) (Integer) module.getConstants().get("PURCHASE"), JavaOnlyMap.of(
                "itemIds", JavaOnlyArray.of("sku-1", "sku-2"), "numberOfItems", 2,
                "price", "4.99", "currency", "EUR"));
        // The event data may be null.
        module.trackEvent((double) (Integer) module.getConstants().get("SIGN_UP"), null);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(e_2.TAG))
            System.out.println(item.tag + ": " + item.msg);
    }

    /** A promise resolves once, so each call gets its own. */
    private static PromiseImpl printingPromise() {
        return new PromiseImpl(
                args -> System.out.println("init resolved " + args[0]),
                args -> System.out.println("init rejected " + args[0]));
    }
}
