/*
 * Tests AdvertisingIdProvider under Robolectric, which plays the package manager and service
 * binding. registerService makes the advertising-id intent resolve and binds it to an in-process
 * Binder that answers a given id. It is public so other tests can install a service with a known
 * id. The test checks getInfo first with nothing registered, then with the service.
 */
package advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdProviderTest {
    /** Installs an advertising-id service that answers the given id, as Google Play services does. */
    public static void registerService(String id) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.google.android.gms", "AdvertisingIdService");
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        // With the component and a filter for the action registered, resolveService in getInfo
        // finds the service.
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(intent.getAction()));
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The call fails unless getInfo wrote this interface token first.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                // Only code 1, which is IBinder.FIRST_CALL_TRANSACTION, gets the id, and any other
                // code answers null.
                reply.writeString(code == 1 ? id : null);
                return true;
            }
        };
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, service);
    }

    @Test
    public void answersNullWithoutTheServiceAndTheIdItGives() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Nothing is registered yet, so the intent does not resolve and getInfo returns null
        // without blocking.
        assertNull(AdvertisingIdProvider.getInfo(application));

        registerService("38400000-8cf0-11bd-b23e-10b96e40000d");
        // getInfo runs on another thread because it blocks for the connection, whose callback is
        // posted to the main looper. Idling that looper in 10 ms steps until the future completes
        // lets the callback run.
        Future<AdvertisingIdProvider.AdvertisingIdInfo> info =
                Executors.newSingleThreadExecutor().submit(() -> AdvertisingIdProvider.getInfo(application));
        while (!info.isDone()) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        // get also rethrows any exception getInfo raised on the worker thread, wrapped in an
        // ExecutionException.
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", info.get().getId());
    }
}
