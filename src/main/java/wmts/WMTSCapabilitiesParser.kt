/*
 * Fetches a WMTS capabilities document over HTTP and walks it with a pull parser to build the
 * layers and tile-matrix sets of a WMTSCapabilities. A stack of open element names, path, tells
 * which element each piece of text belongs to. A few variables gather one layer or one matrix set
 * at a time, and that element's end tag stores them and resets them. The variable id is shared: it
 * holds the current layer's identifier inside a Layer and the current set's identifier inside a
 * top-level TileMatrixSet.
 */
package wmts

import android.util.Xml
import app.util.Logger
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Reads a WMTS capabilities document (layers, tile URL templates, tile-matrix sets). */
class WMTSCapabilitiesParser {

    /** The capabilities at [url]; null if they cannot be fetched or read. */
    fun parse(url: String): WMTSCapabilities? = try {
        // Timeouts are in milliseconds, so 10 s to connect and 15 s between reads. A failure here
        // or in the parse below lands in the catch, which returns null.
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = 10000
        con.readTimeout = 15000
        try {
            con.inputStream.use { parse(it) }
        } finally {
            con.disconnect()
        }
    } catch (e: Exception) {
        Logger.e(e)
        null
    }

    fun parse(input: InputStream): WMTSCapabilities {
        val p = Xml.newPullParser()
        // With namespaces processed, p.name is the local name, so an ows:Identifier element
        // matches "Identifier".
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        p.setInput(input, null)
        val layers = ArrayList<WMTSCapabilities.Layer>()
        val sets = LinkedHashMap<String, List<String>>()
        // the open elements, to tell a layer's identifier from its style's or a matrix's
        val path = ArrayList<String>()
        var id: String? = null
        var style = "default"
        var template: String? = null
        val links = ArrayList<String>()
        var matrices = ArrayList<String>()
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            when (p.eventType) {
                XmlPullParser.START_TAG -> {
                    val parent = path.lastOrNull()
                    path.add(p.name)
                    // Only a ResourceURL directly inside a Layer counts. One without a
                    // resourceType is taken as a tile URL, and a later one replaces an earlier
                    // one.
                    if (p.name == "ResourceURL" && parent == "Layer" &&
                        (p.getAttributeValue(null, "resourceType") ?: "tile") == "tile"
                    ) template = p.getAttributeValue(null, "template")
                }
                XmlPullParser.TEXT -> {
                    val text = p.text.trim()
                    // Whitespace between elements is skipped, and a text needs a parent element to
                    // be placed.
                    if (text.isEmpty() || path.size < 2) continue
                    val name = path.last()
                    val parent = path[path.size - 2]
                    val inLayer = "Layer" in path
                    when {
                        name == "Identifier" && parent == "Layer" -> id = text
                        name == "Identifier" && parent == "Style" && inLayer -> style = text
                        name == "TileMatrixSet" && parent == "TileMatrixSetLink" -> links.add(text)
                        // This is the set's own Identifier, outside any Layer. The Identifier of a
                        // TileMatrix inside the set has parent TileMatrix and goes to the next
                        // case instead.
                        name == "Identifier" && parent == "TileMatrixSet" && !inLayer -> id = text
                        name == "Identifier" && parent == "TileMatrix" -> matrices.add(text)
                    }
                }
                XmlPullParser.END_TAG -> {
                    val parent = path.getOrNull(path.size - 2)
                    when {
                        p.name == "Layer" -> {
                            // A layer that never got an Identifier is dropped. links is copied
                            // because it is cleared for the next layer.
                            id?.let { layers.add(WMTSCapabilities.Layer(it, style, links.toList(), template)) }
                            id = null; style = "default"; template = null; links.clear()
                        }
                        // The closing element is still on the stack here, so path[size - 2] is its
                        // parent. A TileMatrixSet inside a TileMatrixSetLink is plain text and
                        // does not match.
                        p.name == "TileMatrixSet" && parent == "Contents" -> {
                            id?.let { sets[it] = matrices }
                            // A fresh list is needed because the old one now belongs to the map. A
                            // repeated set id replaces the earlier entry, and LinkedHashMap keeps
                            // document order.
                            id = null; matrices = ArrayList()
                        }
                    }
                    path.removeAt(path.size - 1)
                }
            }
        }
        return WMTSCapabilities(layers, sets)
    }
}
