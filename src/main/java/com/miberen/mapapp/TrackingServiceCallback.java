/*
 * Defines location, track, progress, map-centre and navigation callbacks that can be delivered
 * through Android Binder. Stub turns each known incoming transaction code into one callback: it
 * checks the interface token, reads the arguments in a fixed order and writes a reply with no
 * exception. ParcelUtil reads a parcelable preceded by an int presence flag, and returns null when
 * that flag is 0.
 */
package com.miberen.mapapp;

import geo.GeoPoint;
import geo.LocationSource;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import navigation.NavigationState;

public interface TrackingServiceCallback extends IInterface {
    void onLocationUpdate(Location location, LocationSource locationSource);

    void onTrackUpdate(Location location, LocationSource locationSource, boolean flag);

    void onTrackStarted(long id);

    void onLocation(Location location);

    void onProgress(int current, int total);

    void onMapCenterChanged(GeoPoint geoPoint);

    void onRouteUpdate(NavigationState navigationState);

    abstract class Stub extends Binder implements TrackingServiceCallback {
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface can hand it
            // straight to callers in the same process.
            attachInterface(this, "com.miberen.mapapp.ITrackingServiceCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 16777215 are Binder's user transaction range. The sender must have
            // written the descriptor first, and enforceInterface throws SecurityException if it
            // doesn't match.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.miberen.mapapp.ITrackingServiceCallback");
            }
            // This is IBinder.INTERFACE_TRANSACTION, the descriptor query; the reply holds only
            // the descriptor.
            if (code == 1598968902) {
                reply.writeString("com.miberen.mapapp.ITrackingServiceCallback");
                return true;
            }
            // Reads must follow the sender's write order exactly; for example, code 1 expects
            // location, then source, then the flag int.
            switch (code) {
                case 1:
                    Location location = (Location) ParcelUtil.readParcelable(data, Location.CREATOR);
                    LocationSource source = (LocationSource) ParcelUtil.readParcelable(data, LocationSource.CREATOR);
                    // The boolean travels as an int, and any nonzero value counts as true.
                    int flag = data.readInt();
                    boolean boolFlag = false;
                    if (flag != 0) {
                        boolFlag = true;
                    }
                    onTrackUpdate(location, source, boolFlag);
                    reply.writeNoException();
                    return true;
                case 2:
                    onLocationUpdate(
                            (Location) ParcelUtil.readParcelable(data, Location.CREATOR),
                            (LocationSource) ParcelUtil.readParcelable(data, LocationSource.CREATOR)
                    );
                    reply.writeNoException();
                    return true;
                case 3:
                    onLocation((Location) ParcelUtil.readParcelable(data, Location.CREATOR));
                    reply.writeNoException();
                    return true;
                case 4:
                    onMapCenterChanged((GeoPoint) ParcelUtil.readParcelable(data, GeoPoint.CREATOR));
                    reply.writeNoException();
                    return true;
                case 5:
                    onRouteUpdate((NavigationState) ParcelUtil.readParcelable(data, NavigationState.CREATOR));
                    reply.writeNoException();
                    return true;
                case 6:
                    // Java evaluates arguments left to right, so the first int read is current and
                    // the second is total.
                    onProgress(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 7:
                    onTrackStarted(data.readLong());
                    reply.writeNoException();
                    return true;
                // Any other code falls through to Binder's own onTransact.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    abstract class ParcelUtil {
        private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            // The writer must put a nonzero int before a present object and 0 for null.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Passes straight to readNullableParcelable, so a callback can receive null for any
         * parcelable argument.
         */
        static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readNullableParcelable(parcel, creator);
        }
    }
}
