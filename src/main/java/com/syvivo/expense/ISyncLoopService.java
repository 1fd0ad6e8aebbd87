/*
 * Carries register and unregister calls for sync loop callbacks between a client and the service
 * across a Binder. On the client side, Proxy packs the interface token and the callback's binder
 * into a parcel, sends it with a numeric code, and rethrows any failure the service reports. On
 * the service side, Stub.onTransact checks the token, turns the received binder back into a
 * callback, calls the implementation and writes a success header. asInterface chooses between the
 * two.
 */
package com.syvivo.expense;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the sync loop service: clients register a callback to receive its messages
 * and unregister it when they go away. Both calls wait for the service, so a failure in it comes
 * back as an exception.
 */
public interface ISyncLoopService extends IInterface {
    public static abstract class Stub extends Binder implements ISyncLoopService {
        /**
         * Written by the proxy and checked by enforceInterface in onTransact, so both sides must
         * use the same string or the call fails.
         */
        private static final String DESCRIPTOR = "com.syvivo.expense.ISyncLoopService";

        private static class Proxy implements ISyncLoopService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            // The codes must match the cases in onTransact.
            public void registerCallback(ISyncLoopServiceCallback cb) throws RemoteException {
                callWithCallback(1, cb);
            }

            public void unregisterCallback(ISyncLoopServiceCallback cb) throws RemoteException {
                callWithCallback(2, cb);
            }

            /**
             * A null callback is sent as a null binder, which the service side turns back into
             * null. Both parcels are recycled even when transact throws.
             */
            private void callWithCallback(int code, ISyncLoopServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // Flag 0: waits for the service, which answers with an exception header.
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Throws here when the service wrote an exception instead of the header from
                    // writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Lets queryLocalInterface find this object, so callers in the same process skip the
            // proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISyncLoopService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Only a binder from another process gets a Proxy. A local Stub is returned as is, and
            // its calls are direct, without parcels.
            if (iin == null || !(iin instanceof ISyncLoopService)) {
                return new Proxy(obj);
            }
            return (ISyncLoopService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(ISyncLoopServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(ISyncLoopServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                // Replies with the descriptor alone, with no exception header.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes other than the ones above go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void registerCallback(ISyncLoopServiceCallback cb) throws RemoteException;

    void unregisterCallback(ISyncLoopServiceCallback cb) throws RemoteException;
}
