/*
 * Carries one call across processes over Binder: a parameter bundle goes in and a string comes
 * out. A client turns the service's IBinder into an IBRouterService with Stub.asInterface and
 * calls it. The Proxy writes the interface token, a null flag and the bundle into a Parcel and
 * transacts. The service's Stub subclass reads them back in onTransact in the same order, calls
 * getGpxFromBundle and writes the result. Both sides must use the same descriptor and transaction
 * code.
 */
package brouter;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The BRouter app's routing interface, as the AIDL compiler generates it from
 * {@code interface IBRouterService { String getGpxFromBundle(in Bundle params); }}.
 */
public interface IBRouterService extends IInterface {

    /** The route through the points in {@code params} (lats, lons, v, profile, alternativeidx, ...) as GPX, or an error text. */
    String getGpxFromBundle(Bundle params) throws RemoteException;

    abstract class Stub extends Binder implements IBRouterService {
        /**
         * The service side must use the same descriptor, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "btools.routingapp.IBRouterService";
        static final int TRANSACTION_getGpxFromBundle = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBRouterService asInterface(IBinder obj) {
            if (obj == null) return null;
            // In the same process the Binder is the Stub itself, so calls go to it directly
            // without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBRouterService) return (IBRouterService) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_getGpxFromBundle) {
                data.enforceInterface(DESCRIPTOR);
                // The proxy writes a 0 flag for a null bundle and a 1 before a present one.
                Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                String result = getGpxFromBundle(params);
                // Writing "no exception" first is what lets the proxy's readException pass before
                // it reads the string.
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBRouterService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getGpxFromBundle(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_getGpxFromBundle, data, reply, 0);
                    // Rethrows an exception reported by the service before the result is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Parcels come from a pool and are returned to it here, even when the call
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
