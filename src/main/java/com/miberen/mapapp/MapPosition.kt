/*
 * Carries the map center, zoom level and heading through a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, and fromMapView takes a snapshot of a
 * MapViewController's current values.
 */
package com.miberen.mapapp

import geo.GeoPoint
import android.os.Parcel
import android.os.Parcelable

/**
 * A holder for the current map properties.
 */
class MapPosition(val mapCenter: GeoPoint, val zoomLevel: Int, val heading: Float) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(mapCenter, flags)
        parcel.writeInt(zoomLevel)
        parcel.writeFloat(heading)
    }

    override fun describeContents() = 0

    /**
     * Reads the fields in the order they were written. The !! throws if the parcel holds a null
     * center.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(GeoPoint::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readFloat()
    )

    companion object CREATOR : Parcelable.Creator<MapPosition> {
        override fun createFromParcel(parcel: Parcel): MapPosition {
            return MapPosition(parcel)
        }

        override fun newArray(size: Int): Array<MapPosition?> {
            return arrayOfNulls(size)
        }

        fun fromMapView(mapView: MapViewController): MapPosition {
            return MapPosition(mapView.getMapCenter(), mapView.zoomLevel, mapView.heading)
        }
    }
}
