/*
 * Fetches the advertising id by binding to the Play services advertising-id service and making one
 * raw binder call to it. getInfo first checks that the intent resolves, then binds. The connection
 * callback runs on the main thread and hands the binder to the calling thread through a queue, on
 * which getInfo waits up to ten seconds. The reply is read as an exception header followed by the
 * id string. Once the bind has succeeded, the parcels are recycled and the binding released on
 * every path.
 */
package advertising;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Asks Google Play services' advertising-id service for the advertising id. It blocks until the
 * service answers, so it is called off the main thread.
 */
public final class AdvertisingIdProvider {
    /**
     * The action and the package together select the service for both resolveService and
     * bindService, and DESCRIPTOR is the interface token written ahead of the call.
     */
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private AdvertisingIdProvider() {
    }

    /** Null at once where no advertising-id service resolves, or when it does not connect in time. */
    public static AdvertisingIdInfo getInfo(Context context) throws InterruptedException, RemoteException {
        Intent intent = new Intent(ACTION).setPackage(PACKAGE);
        // resolveService with no flags gives null when nothing matches, so an absent service gives
        // null without binding or waiting.
        if (context.getPackageManager().resolveService(intent, 0) == null) return null;
        // The connection callback arrives on the main thread, so a getInfo called on the main
        // thread would block that callback and come back null after the ten-second poll.
        BlockingQueue<IBinder> binders = new LinkedBlockingQueue<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The queue is unbounded, so offer never refuses the binder.
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) { }
        };
        // A refused bind gives null at once, before any parcel is obtained.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // A null poll result means the service did not connect within ten seconds.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) return null;
            // The request carries only the interface token, so the transaction passes no
            // arguments.
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // readException rethrows an exception the service wrote into the reply header, so the
            // id is read only from a successful reply.
            reply.readException();
            return new AdvertisingIdInfo(reply.readString());
        } finally {
            data.recycle();
            reply.recycle();
            // Unbinding in finally releases the connection also when the poll times out or
            // transact throws.
            context.unbindService(connection);
        }
    }

    /**
     * Holds the id string as read from the reply, which may be null.
     */
    public static final class AdvertisingIdInfo {
        private final String id;

        AdvertisingIdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
