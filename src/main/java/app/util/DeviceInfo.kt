/*
 * Describes the running device from android.os.Build. It gives either one string joined by a
 * chosen separator, or parallel lists of localized keys and values, with package details added on
 * request. toString() uses a newline separator.
 */
package app.util

import android.content.Context
import android.os.Build
import res.AppStrings

object DeviceInfo {
    private val manufacturer = Build.MANUFACTURER
    private val model = Build.MODEL
    private val apiVersion = Build.VERSION.SDK_INT // integer representation
    private val apiVersStr = Build.VERSION.RELEASE // string representation
    /**
     * SUPPORTED_ABIS is ordered by preference, so this is the device's preferred ABI.
     */
    private val arch = Build.SUPPORTED_ABIS[0]
    private val showInfo = "Android $apiVersStr ($apiVersion), $arch"

    /**
     * Get the info as a string joined by the given separator.
     */
    fun joinWithSeparator(sep: String = "\n"): String {
        // With the default separator, this gives three lines: manufacturer, model, then the OS and
        // ABI summary.
        return "$manufacturer$sep$model$sep$showInfo"
    }

    /**
     * Describes the device in easy to read readable form.
     */
    fun describe(ctx: Context, showPkg: Boolean): Pair<List<String>, List<String>> {
        // keys and values are parallel lists, so the key at index i labels the value at index i.
        val keys = arrayListOf(ctx.getString(AppStrings.manufacturer), ctx.getString(AppStrings.model), ctx.getString(AppStrings.osVersions))
        val values = arrayListOf(manufacturer, model, showInfo)

        // When showPkg is true, two key/value pairs are appended and each list holds five entries
        // instead of three.
        if (showPkg) {
            val pkgInfo = ctx.applicationInfo

            keys.add("PackageName")
            values.add(pkgInfo.packageName)

            keys.add("TargetSDKVersion")
            values.add("${pkgInfo.targetSdkVersion}")
        }

        return Pair(keys, values)
    }

    override fun toString(): String {
        return joinWithSeparator()
    }
}
