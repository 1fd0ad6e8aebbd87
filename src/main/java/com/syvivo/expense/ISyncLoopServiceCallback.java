/*
 * Defines a Binder callback interface with three one-way calls that carry an int, a long, or a
 * long plus a string. On the calling side, Proxy writes the interface token and the arguments into
 * a Parcel and sends them with the matching transaction code. It asks for no reply. On the
 * receiving side, Stub.onTransact checks the token, reads the arguments in the same order and
 * passes them to the abstract methods that the implementation supplies. asInterface returns the
 * local object when the binder lives in the same process and wraps it in a Proxy otherwise.
 */
package com.syvivo.expense;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISyncLoopServiceCallback extends IInterface {
    public static abstract class Stub extends Binder implements ISyncLoopServiceCallback {
        private static final String DESCRIPTOR = "com.syvivo.expense.ISyncLoopServiceCallback";
        /**
         * Proxy and onTransact use the literals 1, 2 and 3 directly, so these constants must stay
         * equal to those literals.
         */
        static final int TRANSACTION_expenseGotServerId = 3;
        static final int TRANSACTION_expenseRead = 2;
        static final int TRANSACTION_sendMessage = 1;

        /**
         * Used when the binder belongs to another process; it only marshals arguments and holds no
         * state besides the remote binder.
         */
        private static class Proxy implements ISyncLoopServiceCallback {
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

            public void sendMessage(int what) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(what);
                    // Flag 1 makes the call one-way, so transact returns without waiting for the
                    // receiver, and the reply parcel is null.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            public void expenseRead(long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(id);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void expenseGotServerId(long id, String serverId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(id);
                    // The long is written before the string, and onTransact must read them in that
                    // same order.
                    _data.writeString(serverId);
                    this.mRemote.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, which is
            // what lets asInterface skip the proxy inside one process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null, and a local object of another type still falls back to a
         * Proxy.
         */
        public static ISyncLoopServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISyncLoopServiceCallback)) {
                return new Proxy(obj);
            }
            return (ISyncLoopServiceCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws a SecurityException when the parcel's token differs
                    // from DESCRIPTOR, so mismatched callers never reach sendMessage.
                    data.enforceInterface(DESCRIPTOR);
                    sendMessage(data.readInt());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    expenseRead(data.readLong());
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    expenseGotServerId(data.readLong(), data.readString());
                    return true;
                // This code asks for the descriptor, so it is answered by writing DESCRIPTOR into
                // the reply.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling, which reports them as not
                    // handled.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void expenseGotServerId(long id, String serverId) throws RemoteException;

    void expenseRead(long id) throws RemoteException;

    void sendMessage(int what) throws RemoteException;
}
