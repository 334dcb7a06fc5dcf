/*
 * Defines a one-method Binder callback through which a Bundle is handed back to this process.
 * Stub.asInterface returns the local object or a Proxy. The Proxy sends the Bundle as a one-way
 * transaction, and Stub.onTransact decodes it and calls deliverBundle on the subclass.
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

public interface IapServiceCallback extends IInterface {
    String DESCRIPTOR = "com.sec.android.iap.IAPServiceCallback";

    void deliverBundle(Bundle bundle) throws RemoteException;

    /**
     * Same nullable encoding as in IapConnector: an int 1 followed by the Bundle, or a lone 0 for
     * null.
     */
    class ParcelUtils {
        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T value, int flags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    abstract class Stub extends Binder implements IapServiceCallback {
        static final int TRANSACTION_deliverBundle = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when one is registered in this process,
         * and otherwise a Proxy.
         */
        public static @Nullable IapServiceCallback asInterface(@Nullable IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IapServiceCallback) {
                return (IapServiceCallback) iInterface;
            } else {
                return new Proxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, @NonNull Parcel data, @NonNull Parcel reply, int flags) throws RemoteException {
            // The token is checked only for user codes 1 through 0xffffff; the descriptor query is
            // answered before dispatch.
            if (code >= TRANSACTION_deliverBundle && code <= 0xffffff) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            switch (code) {
                // No reply is written, since the Proxy sends this call one-way with no reply
                // parcel and no caller is waiting for a result.
                case TRANSACTION_deliverBundle: {
                    Bundle bundle = ParcelUtils.readParcelable(data, Bundle.CREATOR);
                    deliverBundle(bundle);
                    break;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }

            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IapServiceCallback {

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
            public void deliverBundle(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeParcelable(data, bundle, 0);
                    // FLAG_ONEWAY with a null reply parcel returns without waiting for
                    // deliverBundle to run on the other side, so only the data parcel needs
                    // recycling.
                    this.remote.transact(TRANSACTION_deliverBundle, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Does nothing on delivery and has no binder.
     */
    class DefaultImpl implements IapServiceCallback {

        @Override
        public void deliverBundle(Bundle bundle) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
