/*
 * Bridges a React Native app to an event-tracking library: getConstants hands JavaScript the
 * numeric codes of two event types, init converts a JavaScript array to strings and passes it with
 * the application context to d_2.b, and trackEvent turns a numeric code plus an optional map into
 * a pl.d_2 event and a c_2 payload for the object returned by d_2.a(). trackEvent calls
 * Objects.requireNonNull on d_2.a(), so it throws NullPointerException whenever that returns null.
 */
package com.vallelix.modules.snapchatadskit;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import pl.b_2;
import pl.c_2;
import pl.e_2;

import rl.d_2;

public class SnapchatAdsModule extends ReactContextBaseJavaModule {
    SnapchatAdsModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // JavaScript can send one of these values back as trackEvent's eventTypeCode, where it is
        // matched against f() of each b_2 constant.
        constants.put("PURCHASE", b_2.PURCHASE.f());
        constants.put("SIGN_UP", b_2.SIGN_UP.f());
        return constants;
    }

    @Override
    public String getName() {
        // JavaScript looks up this module under this exact name, so changing it breaks every
        // caller.
        return "SnapchatAdsModule";
    }

    @ReactMethod
    public void init(ReadableArray connectionKeys, Promise promise) {
        List<String> keys = new ArrayList<>();
        for (Object key: connectionKeys.toArrayList()) {
            // Null elements become null here and are skipped. Other elements use their toString,
            // so a JavaScript number 1 arrives as a Double and becomes "1.0".
            String keyString = Objects.toString(key, null);
            if (keyString != null) keys.add(keyString);
        }

        try {
            d_2.b(getReactApplicationContext(), keys);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void trackEvent(Double eventTypeCode, ReadableMap params) {
        // Getting event type
        b_2 eventType = b_2.UNKNOWN_EVENT;
        // JavaScript numbers arrive as Double and intValue truncates, so 2.9 matches code 2. There
        // is no break, so the last matching constant wins, and an unmatched code leaves
        // UNKNOWN_EVENT.
        for(b_2 type: b_2.values())
            if (type.f() == eventTypeCode.intValue()) eventType = type;

        // Handling no parameters case
        if (params == null) {
            // With no params, a null payload is passed instead of a c_2 built from missing keys.
            Objects.requireNonNull(d_2.a()).b(new pl.d_2(eventType), null);
            return;
        }

        // Getting tracker
        e_2 tracker = Objects.requireNonNull(d_2.a());

        // Creating snapchat event
        pl.d_2 snapchatEvent = new pl.d_2(eventType);

        // Parsing parameters
        c_2 eventData = new c_2(
                params.hasKey("itemCategory") ? params.getString("itemCategory") : null,
                params.hasKey("itemIds") ? params.getArray("itemIds").toString() : null,
                params.hasKey("eventDescription") ? params.getString("eventDescription") : null,
                params.hasKey("numberOfItems") ? params.getInt("numberOfItems") : null,
                params.hasKey("price") ? params.getString("price") : null,
                params.hasKey("currency") ? params.getString("currency") : null,
                params.hasKey("paymentInfoAvailable") ? params.getBoolean("paymentInfoAvailable") : null,
                params.hasKey("transactionId") ? params.getString("transactionId") : null,
                params.hasKey("searchString") ? params.getString("searchString") : null,
                params.hasKey("signUpMethod") ? params.getString("signUpMethod") : null,
                params.hasKey("success") ? params.getBoolean("success") : null,
                params.hasKey("level") ? params.getString("level") : null,
                params.hasKey("email") ? params.getString("email") : null,
                params.hasKey("phoneNumber") ? params.getString("phoneNumber") : null
        );

        // Tracking
        tracker.b(snapchatEvent, eventData);
    }
}
