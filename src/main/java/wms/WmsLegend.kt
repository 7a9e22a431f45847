package wms

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.util.ErrorLogger
import com.miberen.mapapp.NavigationEntry
import res.AppStrings
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** A legend entry showing the legend image a WMS server draws for [layer] (GetLegendGraphic). */
class WmsLegend(private val serviceUrl: String, private val layer: String) : NavigationEntry.ViewEntry() {

    val legendUrl: String
        get() {
            val sep = if (serviceUrl.endsWith("?") || serviceUrl.endsWith("&")) "" else if (serviceUrl.contains('?')) "&" else "?"
            return serviceUrl + sep + "SERVICE=WMS&REQUEST=GetLegendGraphic&VERSION=1.1.1&FORMAT=image/png&LAYER=" +
                    URLEncoder.encode(layer, "UTF-8")
        }

    override fun getLabel(ctx: Context): String = ctx.getString(AppStrings.legend)

    override fun createView(context: Context, inflater: LayoutInflater, parent: ViewGroup): View {
        val image = ImageView(context)
        image.adjustViewBounds = true
        image.contentDescription = getLabel(context)
        Thread({
            try {
                val con = URL(legendUrl).openConnection() as HttpURLConnection
                con.connectTimeout = 10000
                con.readTimeout = 10000
                val bmp = try {
                    con.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    con.disconnect()
                }
                if (bmp != null) image.post { image.setImageBitmap(bmp) }
            } catch (e: Exception) {
                ErrorLogger.logError(e)
            }
        }, "wms-legend").start()
        return image
    }
}
