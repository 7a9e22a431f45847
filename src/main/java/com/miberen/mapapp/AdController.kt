// Stand-in for the ad library's banner controller: this build shows no ads.
package com.miberen.mapapp

import android.app.Activity
import android.view.View
import android.view.ViewStub

/**
 * Stand-in for the ad banner controller: this build shows no ads, so [isEnabled] is false,
 * no banner is ever loaded and the lifecycle calls have nothing to do.
 */
class AdController {

    interface BannerListener {
        fun isDismissed(): Boolean
        fun onBannerLoaded(banner: View)
        fun onUpgradeRequested()
    }

    fun isEnabled(): Boolean = false

    /** Does nothing: there is no banner to load into [container]. */
    fun loadBanner(activity: Activity, container: ViewStub, listener: BannerListener) {}

    fun attach(activity: Activity) {}

    fun detach(activity: Activity) {}

    fun register(activity: Activity) {}

    fun unregister(activity: Activity) {}

    fun onPause() {}

    fun onResume() {}

    fun destroy(activity: Activity) {}
}
