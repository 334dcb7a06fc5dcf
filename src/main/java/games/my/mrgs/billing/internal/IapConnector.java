/*
 * Defines a Binder interface for calling a remote in-app purchase service, identified by the token
 * in DESCRIPTOR, with five calls that take strings, ints and Bundles and return a boolean or a
 * Bundle. Stub.asInterface gives callers either the local object, when the binder lives in this
 * process, or a Proxy. The Proxy packs arguments into a Parcel, sends them under a numbered
 * transaction code and unpacks the reply. Stub.onTransact is the receiving side and reads each
 * argument in the same order the Proxy writes it, so both sides and the remote service must agree
 * on codes and field order. DefaultImpl answers every call with false or null.
 */
package games.my.mrgs.billing.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IapConnector extends IInterface {
    /**
     * Written as the interface token ahead of every call's arguments and checked on receipt, so a
     * receiver expecting a different token rejects the transaction instead of misreading it.
     */
    String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

    /**
     * Passes the callback's binder across to the remote side. The result is whatever the remote
     * implementation returns, carried over the wire as an int, 1 or 0.
     */
    boolean registerCallback(IapServiceCallback iapServiceCallback, Bundle bundle) throws RemoteException;

    boolean unregisterCallback(IapServiceCallback iapServiceCallback) throws RemoteException;

    Bundle getSdkInfo(int requestId) throws RemoteException;

    Bundle getItemList(int requestId, String str1, String str2, int int1, int int2, String str3) throws RemoteException;

    Bundle getPurchaseDetails(String str1, String str2, int int1, int int2, String str3, String str4) throws RemoteException;

    /**
     * Nullable Parcelable encoding shared by Stub and Proxy: an int flag of 1 followed by the
     * object's own data, or a lone 0 for null.
     */
    class ParcelUtils {
        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            // Any nonzero flag means an object follows. A 0 yields null without reading further,
            // so a null Bundle round-trips as null.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T value, int flags) {
            if (value != null) {
                // The marker must come before the object's data, because readParcelable reads it
                // first to decide whether to call the creator at all.
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * Receiving side: a subclass implements the five methods, and this class decodes incoming
     * transactions into calls on them.
     */
    abstract class Stub extends Binder implements IapConnector {
        /**
         * Codes sent on the wire for each call. Both the Proxy and onTransact dispatch on them, so
         * they must match the numbering used by the remote service.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;

        static final int TRANSACTION_getSdkInfo = 3;

        static final int TRANSACTION_getItemList = 4;

        static final int TRANSACTION_getPurchaseDetails = 5;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on its own binder
            // returns it, which lets asInterface skip the Proxy within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. Example: a binder obtained from a service in another process
         * has no local interface, so the result is a Proxy that forwards each call.
         */
        public static @Nullable IapConnector asInterface(@Nullable IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check means a local object registered under the same descriptor but
            // of another type is not cast; it is wrapped in a Proxy instead.
            if (iInterface != null && iInterface instanceof IapConnector) {
                return (IapConnector) iInterface;
            } else {
                return new Proxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, @NonNull Parcel data, @NonNull Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 0xffffff are the user transaction range. For these, the token
            // written by the Proxy is checked before any argument is read, and a mismatch throws
            // rather than misreading fields.
            if (code >= TRANSACTION_registerCallback && code <= 0xffffff) {
                data.enforceInterface(DESCRIPTOR);
            }

            // The system's descriptor query lies outside that range and is answered with the token
            // alone.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerCallback: {
                    // The callback arrives as a raw binder and is turned back into an
                    // IapServiceCallback, which is a Proxy when it comes from another process.
                    IapServiceCallback iapServiceCallback = IapServiceCallback.Stub.asInterface(data.readStrongBinder());
                    Bundle bundle = ParcelUtils.readParcelable(data, Bundle.CREATOR);
                    boolean success = this.registerCallback(iapServiceCallback, bundle);
                    // writeNoException must precede the result, because the Proxy calls
                    // readException first and only then reads the value.
                    reply.writeNoException();
                    // Booleans travel as ints: 1 for true and 0 for false. The Proxy treats any
                    // nonzero value as true.
                    reply.writeInt(success ? 1 : 0);
                    break;
                }
                case TRANSACTION_unregisterCallback: {
                    IapServiceCallback iapServiceCallback = IapServiceCallback.Stub.asInterface(data.readStrongBinder());
                    boolean success = this.unregisterCallback(iapServiceCallback);
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    break;
                }
                case TRANSACTION_getSdkInfo: {
                    int int1 = data.readInt();
                    Bundle bundle = this.getSdkInfo(int1);
                    reply.writeNoException();
                    // A null result is written as the 0 marker alone, and the Proxy then returns
                    // null.
                    ParcelUtils.writeParcelable(reply, bundle, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getItemList: {
                    // Reads the six arguments in exactly the order Proxy.getItemList writes them:
                    // int, two strings, two ints, string. Reordering either side shifts every
                    // later field.
                    int int1 = data.readInt();
                    String str1 = data.readString();
                    String str2 = data.readString();
                    int int2 = data.readInt();
                    int int3 = data.readInt();
                    String str3 = data.readString();
                    Bundle bundle = this.getItemList(int1, str1, str2, int2, int3, str3);
                    reply.writeNoException();
                    ParcelUtils.writeParcelable(reply, bundle, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getPurchaseDetails: {
                    String str1 = data.readString();
                    String str2 = data.readString();
                    int int1 = data.readInt();
                    int int2 = data.readInt();
                    String str3 = data.readString();
                    String str4 = data.readString();
                    Bundle bundle = this.getPurchaseDetails(str1, str2, int1, int2, str3, str4);
                    reply.writeNoException();
                    ParcelUtils.writeParcelable(reply, bundle, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                default:
                    // Binder's own handler covers its reserved codes and returns false for
                    // anything else.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        @NonNull
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Caller side for a binder in another process. It holds only the remote binder and obtains
         * a fresh pair of parcels for each call.
         */
        private static class Proxy implements IapConnector {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean registerCallback(IapServiceCallback iapServiceCallback, Bundle bundle) throws RemoteException {
                // Both parcels come from the system pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the callback's binder, or a null binder when the callback is null;
                    // onTransact reads it back with readStrongBinder.
                    data.writeStrongInterface(iapServiceCallback);
                    ParcelUtils.writeParcelable(data, bundle, 0);
                    // Flags of 0 make this a blocking call that waits for the reply.
                    this.remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    // Rethrows any exception the remote side reported, before the result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean unregisterCallback(IapServiceCallback iapServiceCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(iapServiceCallback);
                    this.remote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getSdkInfo(int requestId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestId);
                    this.remote.transact(TRANSACTION_getSdkInfo, data, reply, 0);
                    reply.readException();
                    return ParcelUtils.readParcelable(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getItemList(int requestId, String str1, String str2, int int1, int int2, String str3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // This write order defines the wire format for getItemList and must stay in
                    // step with onTransact.
                    data.writeInt(requestId);
                    data.writeString(str1);
                    data.writeString(str2);
                    data.writeInt(int1);
                    data.writeInt(int2);
                    data.writeString(str3);
                    this.remote.transact(TRANSACTION_getItemList, data, reply, 0);
                    reply.readException();
                    return ParcelUtils.readParcelable(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getPurchaseDetails(String str1, String str2, int int1, int int2, String str3, String str4) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The order differs from getItemList: two strings first, then two ints, then
                    // two more strings.
                    data.writeString(str1);
                    data.writeString(str2);
                    data.writeInt(int1);
                    data.writeInt(int2);
                    data.writeString(str3);
                    data.writeString(str4);
                    this.remote.transact(TRANSACTION_getPurchaseDetails, data, reply, 0);
                    reply.readException();
                    return ParcelUtils.readParcelable(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Fallback that does nothing: both callback calls report false, and every Bundle query and
     * asBinder return null.
     */
    class DefaultImpl implements IapConnector {
        @Override
        public boolean registerCallback(IapServiceCallback iapServiceCallback, Bundle bundle) throws RemoteException {
            return false;
        }

        @Override
        public boolean unregisterCallback(IapServiceCallback iapServiceCallback) throws RemoteException {
            return false;
        }

        @Override
        public Bundle getSdkInfo(int requestId) throws RemoteException {
            return null;
        }

        @Override
        public Bundle getItemList(int requestId, String str1, String str2, int int1, int int2, String str3) throws RemoteException {
            return null;
        }

        @Override
        public Bundle getPurchaseDetails(String str1, String str2, int int1, int int2, String str3, String str4) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
