package com.miberen.mapapp

/** Raw resources: the CA certificate the map-server client trusts over TLS. */
object AppResourceIds {
    const val res7small = R.raw.res7small
}
