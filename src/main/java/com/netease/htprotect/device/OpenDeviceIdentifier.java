/*
 * Binder interface with two calls, an OAID string and a support flag, in the usual AIDL layout.
 * asInterface returns a same-process implementation directly or wraps a remote binder in Proxy,
 * which sends code 1 or 2 under the interface token. Stub.onTransact decodes the same codes on the
 * service side. When transact returns false and Proxy.sDefaultImpl is set, the Proxy delegates to
 * it instead of reading the reply.
 */
package com.netease.htprotect.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenDeviceIdentifier extends IInterface {
    abstract class Stub extends Binder implements OpenDeviceIdentifier {

        static final class Proxy implements OpenDeviceIdentifier {
            public static OpenDeviceIdentifier sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    // The reply is read when the service handled code 1 or when no default
                    // implementation exists; readException rethrows a service-side exception
                    // before the string is read.
                    if (this.remote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readString();
                    }
                    return Stub.getDefaultImpl().getOaid();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isSupported() throws RemoteException {
                // Any nonzero reply int counts as supported; zero leaves the false default.
                boolean supported = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    if (this.remote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            supported = true;
                        }
                    } else {
                        supported = Stub.getDefaultImpl().isSupported();
                    }
                    return supported;
                } finally {
                    // Recycled in finally so the pooled parcels go back even when readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static OpenDeviceIdentifier getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static OpenDeviceIdentifier asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            // Only a local object of this interface type is cast; anything else gets a Proxy.
            if (local == null || !(local instanceof OpenDeviceIdentifier)) {
                return new Proxy(binder);
            }
            return (OpenDeviceIdentifier) local;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Nested checks send code 1 to getOaid, code 2 to isSupported and
            // INTERFACE_TRANSACTION to the descriptor reply; any other code goes to Binder's
            // default handling.
            if (code != 1) {
                if (code != 2) {
                    if (code == IBinder.INTERFACE_TRANSACTION) {
                        reply.writeString("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                        return true;
                    }
                    return super.onTransact(code, data, reply, flags);
                }
                // Rejects the call with SecurityException when the sender's token is not this
                // descriptor.
                data.enforceInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                boolean isSupported = isSupported();
                reply.writeNoException();
                reply.writeInt(isSupported ? 1 : 0);
                return true;
            }
            data.enforceInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            String oaid = getOaid();
            // The no-exception header comes before the string, the order in which Proxy.getOaid
            // reads them.
            reply.writeNoException();
            reply.writeString(oaid);
            return true;
        }
    }

    String getOaid() throws RemoteException;

    boolean isSupported() throws RemoteException;
}
