/*
 * Binder interface, in the standard AIDL shape, for a device-id service that returns string
 * identifiers per package name plus a support flag. asInterface returns a same-process object
 * directly and wraps a remote one in Proxy. Proxy marshals each call into a Parcel under the
 * interface token and a numbered transaction code. Stub.onTransact is the receiving side and
 * decodes the same codes 1 to 7 back into calls on the implementing subclass. Proxy.sDefaultImpl
 * is a static fallback that every Proxy method consults when transact reports the code as
 * unhandled.
 */
package com.netease.htprotect.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceIdManager extends IInterface {
    abstract class Stub extends Binder implements DeviceIdManager {

        static final class Proxy implements DeviceIdManager {
            /**
             * Shared by all Proxy instances; when set, it answers calls whose transact returns
             * false.
             */
            public static DeviceIdManager sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public final String getOaidFor(String packageName) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, reply first,
                // whether the call returns or throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must match the one Stub.onTransact enforces, or the receiving side
                    // rejects the call; the package name follows as the only argument.
                    data.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                    data.writeString(packageName);
                    // The reply is read when transact succeeds or when no default implementation
                    // exists: readException rethrows any exception the service wrote, then the id
                    // string follows. Only a false transact with a default set delegates to that
                    // default.
                    if (this.remote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readString();
                    }
                    return Stub.getDefaultImpl().getOaidFor(packageName);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                    // Code 2 sends nothing after the token, matching case 2 in onTransact.
                    if (this.remote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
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
            public final String getVaid(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                    data.writeString(packageName);
                    // Codes 3 to 6 use the same layout as code 1: token and package name out, then
                    // an exception header and a string back.
                    if (this.remote.transact(3, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readString();
                    }
                    return Stub.getDefaultImpl().getVaid(packageName);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getAaid(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                    data.writeString(packageName);
                    if (this.remote.transact(4, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readString();
                    }
                    return Stub.getDefaultImpl().getAaid(packageName);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getUdid(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                    data.writeString(packageName);
                    if (this.remote.transact(5, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readString();
                    }
                    return Stub.getDefaultImpl().getUdid(packageName);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getSupplierId(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                    data.writeString(packageName);
                    if (this.remote.transact(6, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readString();
                    }
                    return Stub.getDefaultImpl().getSupplierId(packageName);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isSupported() throws RemoteException {
                // Starts false, so a reply of 0 means unsupported; any nonzero int, not just 1,
                // counts as supported.
                boolean supported = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                    if (this.remote.transact(7, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            supported = true;
                        }
                    } else {
                        // Reached only when transact returns false and a default implementation is
                        // set.
                        supported = Stub.getDefaultImpl().isSupported();
                    }
                    return supported;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                // Returns the same binder given to the constructor, which asInterface wrapped.
                return this.remote;
            }
        }

        public static DeviceIdManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Null in gives null out.
         */
        public static DeviceIdManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns non-null only for a same-process Binder attached under
            // this descriptor; otherwise calls must cross the binder through a Proxy.
            IInterface local = binder.queryLocalInterface("com.coolpad.deviceidsupport.IDeviceIdManager");
            // A local interface of some other type is wrapped rather than cast, which avoids a
            // ClassCastException.
            if (local == null || !(local instanceof DeviceIdManager)) {
                return new Proxy(binder);
            }
            return (DeviceIdManager) local;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String result;
            // A descriptor query is answered with the token string and needs no interface check.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.coolpad.deviceidsupport.IDeviceIdManager");
                return true;
            }
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException when the caller's token differs,
                    // before any argument is read.
                    data.enforceInterface("com.coolpad.deviceidsupport.IDeviceIdManager");
                    result = getOaidFor(data.readString());
                    // writeNoException goes first so the Proxy's readException sees a clean header
                    // before it reads the string.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 2:
                    data.enforceInterface("com.coolpad.deviceidsupport.IDeviceIdManager");
                    result = getOaid();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 3:
                    data.enforceInterface("com.coolpad.deviceidsupport.IDeviceIdManager");
                    result = getVaid(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 4:
                    data.enforceInterface("com.coolpad.deviceidsupport.IDeviceIdManager");
                    result = getAaid(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 5:
                    data.enforceInterface("com.coolpad.deviceidsupport.IDeviceIdManager");
                    result = getUdid(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 6:
                    data.enforceInterface("com.coolpad.deviceidsupport.IDeviceIdManager");
                    result = getSupplierId(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 7:
                    data.enforceInterface("com.coolpad.deviceidsupport.IDeviceIdManager");
                    boolean isSupported = isSupported();
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0; Proxy.isSupported reads any nonzero value as
                    // true.
                    reply.writeInt(isSupported ? 1 : 0);
                    return true;
                default:
                    // Binder's default handling returns false for codes it does not know, and a
                    // false transact is what makes a Proxy try sDefaultImpl.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    boolean isSupported() throws RemoteException;

    String getAaid(String packageName) throws RemoteException;

    String getOaid() throws RemoteException;

    String getOaidFor(String packageName) throws RemoteException;

    String getSupplierId(String packageName) throws RemoteException;

    String getUdid(String packageName) throws RemoteException;

    String getVaid(String packageName) throws RemoteException;
}
