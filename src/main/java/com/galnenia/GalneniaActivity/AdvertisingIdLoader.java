/*
 * Fetches the advertising ID and the limit-ad-tracking flag by binding to the Google Play services
 * identifier service from a background thread. fetchAdvertisingInfo first checks that the Play
 * Store package is installed, then binds with an explicit intent. It blocks in
 * BinderQueueConnection until onServiceConnected hands the binder over through a one-slot queue.
 * AdvertisingIdServiceProxy then makes two raw binder transactions on that binder, and the service
 * is unbound in a finally block whether or not they succeed.
 */
package com.galnenia.GalneniaActivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the advertising ID by binding directly to the Google Play services identifier service.
 */
public final class AdvertisingIdLoader {
    /**
     * Immutable pair of the ID string and the limit-ad-tracking flag as read from the service;
     * only the ID has a getter.
     */
    public static final class AdvertisingIdInfo {
        private final String id;
        private final boolean limitAdTracking;

        AdvertisingIdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

    }

    /**
     * Blocks until the service connects, so the main-looper check throws before any binding is
     * attempted. Every failure (package missing, bind refused, remote exception, interruption)
     * propagates to the caller, so a normal return always carries an object, though its ID may be
     * null.
     */
    public static AdvertisingIdLoader.AdvertisingIdInfo fetchAdvertisingInfo(Context context) throws Exception {
        AdvertisingIdLoader.AdvertisingIdInfo idInfo = null;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        try {
            try {
                // getPackageInfo throws NameNotFoundException when the Play Store package is
                // absent, which ends the call before any bind.
                context.getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (Exception e) {
                throw e;
            }
            AdvertisingIdLoader.BinderQueueConnection connection = new AdvertisingIdLoader.BinderQueueConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            // Setting the package makes the intent explicit, so only that package can answer the
            // bind.
            intent.setPackage("com.google.android.gms");
            try {
                boolean connected = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                if (!connected) {
                    throw new IOException("Google Play connection failed");
                }
                try {
                    // waitForBinder blocks until onServiceConnected runs on the main thread;
                    // waiting on the main thread itself would never return, hence the looper check
                    // above.
                    AdvertisingIdLoader.AdvertisingIdServiceProxy serviceProxy = new AdvertisingIdLoader.AdvertisingIdServiceProxy(connection.waitForBinder());
                    // Two separate transactions on the same binder: the ID string first, then the
                    // flag, passing true as the request argument.
                    idInfo = new AdvertisingIdLoader.AdvertisingIdInfo(serviceProxy.getAdvertisingIdString(),
                            serviceProxy.isLimitAdTrackingEnabled(true));
                } catch (Exception e) {
                    throw e;
                } finally {
                    // Unbinding in finally releases the connection even when the wait or a
                    // transaction throws.
                    context.unbindService(connection);
                }
            }
            catch (Exception e) {
                throw e;
            }
        }
        catch (Exception e) {
            throw e;
        }
        return idInfo;
    }


    /**
     * Proxy for the advertising ID binder service.
     */
    private static final class AdvertisingIdServiceProxy implements IInterface {
        private IBinder binder;

        public AdvertisingIdServiceProxy(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        /**
         * Writes only the interface token, sends transaction code 1 synchronously with flags 0,
         * rethrows any remote exception through readException, then reads one string. Both parcels
         * are recycled in finally, so they go back to the pool on failure too.
         */
        public String getAdvertisingIdString() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        /**
         * Same protocol with code 2, sending the flag as an int (true becomes 1) and treating any
         * nonzero reply int as true.
         */
        public boolean isLimitAdTrackingEnabled(boolean flag) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(flag ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return limitAdTracking;
        }
    }


    private static final class BinderQueueConnection implements ServiceConnection {
        /**
         * Capacity one: the first delivered binder fills the slot, and a second put would block
         * until take empties it.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);
        boolean connected = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * The connected flag allows one wait per connection object; a second call throws
         * IllegalStateException. take has no timeout.
         */
        public IBinder waitForBinder() throws InterruptedException {
            if (this.connected) {
                throw new IllegalStateException();
            }

            this.connected = true;
            return binderQueue.take();
        }
    }
}
