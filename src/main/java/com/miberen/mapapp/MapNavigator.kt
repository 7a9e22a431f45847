package com.miberen.mapapp

import android.app.Activity
import android.content.Intent

/** Opens the app's full map screen at a position. */
object MapNavigator {
    fun openMap(activity: Activity, params: MapPosition) {
        BaseMapActivity.setPendingStartParams(params)
        activity.startActivity(Intent(activity, MapAppSpecificsProvider.getInstance(activity).getMainActivityClass()))
    }
}
