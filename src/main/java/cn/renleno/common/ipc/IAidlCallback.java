/*
 * Defines the callback a remote server uses to push results back to a client through two calls.
 * One is a one-way response carrying a command string and a Bundle; the other is a blocking
 * respTransactDescriptor carrying a type, a command, a file descriptor and a length. Stub is the
 * receiving side: its onTransact reads arguments in the order Proxy writes them and dispatches
 * them to the abstract methods. Proxy is the sending side, wrapping a remote binder, and
 * asInterface chooses between the two. A static default implementation takes over when a
 * transaction is not handled.
 */
package cn.renleno.common.ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IAidlCallback extends android.os.IInterface {

    public void response(String CMD, Bundle bundle) throws android.os.RemoteException;

    public void respTransactDescriptor(String type, int cmd, ParcelFileDescriptor data, int len) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements cn.renleno.common.ipc.IAidlCallback {

        /**
         * Written as the first token of every call and checked by enforceInterface on receipt, so
         * both sides must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "cn.renleno.common.ipc.IAidlCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, so within
            // the same process asInterface hands back the object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an cn.renleno.common.ipc.IAidlCallback interface,
         * generating a proxy if needed.
         */
        public static cn.renleno.common.ipc.IAidlCallback asInterface(android.os.IBinder iBinder) {
            if ((iBinder == null)) {
                return null;
            }
            // A matching local interface means the binder lives in this process and calls go
            // straight to the object; otherwise a Proxy marshals them.
            android.os.IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null) && (iInterface instanceof cn.renleno.common.ipc.IAidlCallback))) {
                return ((cn.renleno.common.ipc.IAidlCallback) iInterface);
            }
            return new Proxy(iBinder);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_response: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    android.os.Bundle _arg1;
                    // The int flag written by Proxy says whether a Bundle follows: 0 means null,
                    // and any other value means a Bundle is unparcelled next.
                    if ((0 != data.readInt())) {
                        _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    // No reply is written because Proxy sends this call one-way with a null reply
                    // Parcel.
                    this.response(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_respTransactDescriptor: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    ParcelFileDescriptor _arg2;
                    if ((0 != data.readInt())) {
                        _arg2 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    // Reads must follow the write order exactly (type, cmd, flag plus descriptor,
                    // then len); reordering either side shifts every later field.
                    int _arg3 = data.readInt();
                    this.respTransactDescriptor(_arg0, _arg1, _arg2, _arg3);
                    // Writes the no-exception header that Proxy's readException expects.
                    reply.writeNoException();
                    return  true;
                }
                default: {
                    // Unknown codes go to Binder's handling, which covers its own system
                    // transactions and returns false otherwise.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements cn.renleno.common.ipc.IAidlCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void response(java.lang.String CMD, android.os.Bundle bundle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(CMD);
                    if ((bundle != null)) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so
                    // nothing is read back. When transact reports the code unhandled, a default
                    // implementation, if set, handles the call locally.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_response, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().response(CMD, bundle);
                        return;
                    }
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even when transact
                    // throws.
                    _data.recycle();
                }
            }


            @Override
            public void respTransactDescriptor(String type, int cmd, ParcelFileDescriptor data, int len) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(type);
                    _data.writeInt(cmd);
                    if ((data != null)) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(len);
                    // Flags 0 makes this a blocking call: the caller waits until the receiver's
                    // onTransact returns.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_respTransactDescriptor, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().respTransactDescriptor(type, cmd, data, len);
                        return;
                    }
                    // Rethrows an exception recorded in the reply by the receiving side.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared by every Proxy and set through setDefaultImpl.
             */
            public static cn.renleno.common.ipc.IAidlCallback sDefaultImpl;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must match on both sides: response is
         * offset 0 and respTransactDescriptor is offset 1.
         */
        static final int TRANSACTION_response = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_respTransactDescriptor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);


        /**
         * Only the first non-null implementation is kept; later calls and null return false and
         * leave it unchanged.
         */
        public static boolean setDefaultImpl(cn.renleno.common.ipc.IAidlCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                return false;
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static cn.renleno.common.ipc.IAidlCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

    }

    /**
     * Both methods do nothing, and asBinder returns null.
     */
    class Default implements IAidlCallback {
        @Override
        public void response(String CMD, Bundle bundle) throws RemoteException {

        }

        @Override
        public void respTransactDescriptor(String type, int cmd, ParcelFileDescriptor data, int len) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
