package app.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.widget.Toast
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.ExportFileUtils
import geo.GeoPoint3
import model.Waypoint
import res.AppStrings
import java.util.Locale

/** Sharing, copying and opening a map point in another app. */
object FeatureActions {

    /** The point in the user's coordinate format, e.g. for the clipboard. */
    private fun coordText(gp: GeoPoint3, ctx: Context): String =
        CoordFormatFactory.formatterFromDefaults(ctx).formatPointWithType(ctx, gp)

    /** A geo: URI for the point, with [label] as the query shown by map apps. */
    fun geoUri(gp: GeoPoint3, label: String?): Uri {
        val ll = String.format(Locale.US, "%.6f,%.6f", gp.latitude, gp.longitude)
        val q = if (label.isNullOrBlank()) ll else "$ll(${Uri.encode(label)})"
        return Uri.parse("geo:$ll?q=$q")
    }

    fun shareLocation(gp: GeoPoint3, ctx: Context, name: String? = null) {
        val text = StringBuilder()
        if (!name.isNullOrBlank()) text.append(name).append('\n')
        text.append(coordText(gp, ctx)).append('\n')
        text.append(String.format(Locale.US, "https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f", gp.latitude, gp.longitude))
        ExportFileUtils.shareText(ctx, ctx.getString(AppStrings.share), name ?: coordText(gp, ctx), text.toString())
    }

    fun openInExternalApp(gp: GeoPoint3, ctx: Context, name: String? = null) {
        val intent = Intent(Intent.ACTION_VIEW, geoUri(gp, name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(intent)
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    fun copyToClipboard(gp: GeoPoint3, ctx: Context) {
        val text = coordText(gp, ctx)
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager? ?: return
        cm.setPrimaryClip(ClipData.newPlainText(text, text))
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
    }
}

fun Waypoint.share(ctx: Context) = FeatureActions.shareLocation(this, ctx, name)

fun Waypoint.openOnMap(ctx: Context) = FeatureActions.openInExternalApp(this, ctx, name)

fun Waypoint.copy(ctx: Context) = FeatureActions.copyToClipboard(this, ctx)

/** A waypoint at this fix, named [name], with its altitude when it has one. */
fun Location.toWaypoint(name: String): Waypoint = Waypoint(name, latitude, longitude, time).also {
    if (hasAltitude()) it.altitude = altitude.toFloat()
}
