/*
 * Tests SnapchatAdsModule against the ad-kit classes in pl and rl, reading what they log under
 * e_2.TAG through Robolectric's ShadowLog. setUp picks the module out of SnapchatAdsPackage by
 * name, and init wraps the promise so a test gets the resolved value directly. The tests check the
 * exported constants, and init with good, null and refused keys. They also check how trackEvent
 * turns a numeric type and a map into the kit's event and data.
 */
package com.vallelix.modules.snapchatadskit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import pl.b_2;
import pl.e_2;

@RunWith(RobolectricTestRunner.class)
public class SnapchatAdsModuleTest {
    private SnapchatAdsModule module;

    /** Finds the module by its name among the package's modules, as React Native does. */
    @Before
    public void setUp() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        for (NativeModule candidate : new SnapchatAdsPackage().createNativeModules(context))
            if (candidate.getName().equals("SnapchatAdsModule")) module = (SnapchatAdsModule) candidate;
    }

    private Object init(Object... keys) {
        Object[] resolved = new Object[1];
        // The helper returns what init resolved before returning, or null if the promise is not
        // settled by then. A rejection fails the test.
        module.init(JavaOnlyArray.of(keys), new PromiseImpl(args -> resolved[0] = args[0], args -> fail("rejected")));
        return resolved[0];
    }

    /** What the ad-kit stand-in logged: the keys it was given and each event it tracked. */
    private static List<String> adKitLog() {
        List<String> messages = new ArrayList<>();
        // The list starts with the init line, and each trackEvent adds one line after it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(e_2.TAG)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void registersWithTheSdkEventCodesAsConstants() {
        Map<String, Object> constants = module.getConstants();
        // The constants are the kit's int codes, which JavaScript passes back to trackEvent as
        // numbers.
        assertEquals(b_2.PURCHASE.f(), constants.get("PURCHASE"));
        assertEquals(b_2.SIGN_UP.f(), constants.get("SIGN_UP"));
    }

    @Test
    public void initHandsTheNonNullKeysToTheSdk() {
        // The null key is dropped before the kit gets the list, and init resolves true.
        assertEquals(true, init("key-1", null, "key-2"));
        assertEquals(List.of("init with keys [key-1, key-2]"), adKitLog());
    }

    @Test
    public void initRefusedBySdkResolvesFalseAndTrackEventThenThrows() {
        // With only a null key, the kit gets an empty list and throws. init then resolves false
        // rather than rejecting, no tracker is left, and trackEvent throws NullPointerException.
        assertEquals(false, init((Object) null));
        assertThrows(NullPointerException.class, () -> module.trackEvent((double) b_2.SIGN_UP.f(), null));
    }

    @Test
    public void trackEventHandsTypeAndDataToTheSdk() {
        init("key-1");
        module.trackEvent((double) b_2.PURCHASE.f(), JavaOnlyMap.of(
                "itemIds", JavaOnlyArray.of("sku-1", "sku-2"), "numberOfItems", 2, "price", "4.99",
                "currency", "EUR", "success", true));
        module.trackEvent((double) b_2.SIGN_UP.f(), null);
        // A code with no matching type is sent as UNKNOWN_EVENT.
        module.trackEvent(99.0, null);

        List<String> log = adKitLog();
        // Entry 0 is the init line. The itemIds array arrives as [sku-1, sku-2], and keys the map
        // lacks come out null.
        assertEquals("event PURCHASE data {itemCategory=null, itemIds=[sku-1, sku-2], eventDescription=null, "
                + "numberOfItems=2, price=4.99, currency=EUR, paymentInfoAvailable=null, transactionId=null, "
                + "searchString=null, signUpMethod=null, success=true, level=null, email=null, phoneNumber=null}",
                log.get(1));
        assertEquals("event SIGN_UP data null", log.get(2));
        assertEquals("event UNKNOWN_EVENT data null", log.get(3));
    }
}
