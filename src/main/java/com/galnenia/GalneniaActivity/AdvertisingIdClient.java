/*
 * Fetches the advertising ID by binding to the Google Play services identifier service and using
 * its binder protocol directly. getAdvertisingIdInfo must run off the main thread. It checks that
 * the Play Store package is installed, binds, and blocks until onServiceConnected passes the
 * binder through a one-slot queue. It then makes two transactions through the proxy and unbinds in
 * finally, whatever the outcome. Failures are rethrown to the caller.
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

import lombok.SneakyThrows;

/*
    Google Play開発者サービスの広告IDサービスに直接バインドし、広告IDを取得する。
*/
public final class AdvertisingIdClient
{
    /**
     * One-shot hand-off of the binder from the binding callback to the waiting thread; awaitBinder
     * may be called once, and a second call throws IllegalStateException.
     */
    private static final class ServiceConnectionWaiter
            implements ServiceConnection
    {
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);
        boolean consumed = false;

        private ServiceConnectionWaiter() {
        }

        public IBinder awaitBinder()
                throws InterruptedException
        {
            if(consumed)
                throw new IllegalStateException();
            consumed = true;
            // take has no timeout, so if the service never connects, the calling thread waits
            // until it is interrupted.
            return binderQueue.take();
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                // With capacity one, put blocks while a binder is already queued; an interrupt
                // drops the binder without notice.
                binderQueue.put(service);
            }catch(InterruptedException interruptedException) { }
        }

        public void onServiceDisconnected(ComponentName name)
        {
        }
    }

    public static final class AdvertisingIdInfo
    {
        private final String advertisingId;
        private final boolean limitAdTracking;

        AdvertisingIdInfo(String advertisingId, boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }

        public String getAdvertisingId()
        {
            return advertisingId;
        }
    }

    private static final class AdvertisingIdServiceProxy
            implements IInterface
    {

        public IBinder asBinder()
        {
            return binder;
        }

        /**
         * Transaction code 1 sends only the interface token. readException rethrows any exception
         * written by the service, then the ID string is read. Both parcels are recycled in
         * finally.
         */
        public String getAdvertisingId()
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String readString;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1, data, reply, 0);
                reply.readException();
                readString = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return readString;
        }

        public boolean isAdTrackingLimited(boolean flag)
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            Boolean limitAdTracking = false;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The flag is sent as an int, and any nonzero reply int is read as tracking
                // limited.
                data.writeInt(flag ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                if(reply.readInt() != 0)
                    limitAdTracking = true;
            } finally {
                reply.recycle();
                data.recycle();
            }

            return limitAdTracking;
        }

        private IBinder binder;

        public AdvertisingIdServiceProxy(IBinder binder) {
            this.binder = binder;
        }
    }

    public AdvertisingIdClient() {
    }

    @SneakyThrows
    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context)
    {

        Intent intent = null;
        // The binder wait below would block the UI thread, so calls from the main thread are
        // rejected.
        if(Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Cannot be called from the main thread");

        try {
            // Throws PackageManager.NameNotFoundException when the Play Store package is missing;
            // SneakyThrows lets this checked exception leave without a throws clause.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch(Exception exception) {
            throw exception;
        }

        ServiceConnectionWaiter connection = new ServiceConnectionWaiter();
        intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");

        // A false return means the bind could not be started, and no unbind is attempted.
        if(!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
        {
            throw new IOException("Google Play connection failed");
        }

        try {
            AdvertisingIdServiceProxy serviceProxy = new AdvertisingIdServiceProxy(connection.awaitBinder());
            // Both remote calls use the same binder, and isAdTrackingLimited is always passed
            // true.
            return new AdvertisingIdInfo(serviceProxy.getAdvertisingId(), serviceProxy.isAdTrackingLimited(true));
        } catch(Exception exception) {
            throw exception;
        } finally {
            // The finally block unbinds whether the calls succeed or throw.
            context.unbindService(connection);
        }
    }
}
