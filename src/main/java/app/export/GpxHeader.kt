package app.export

import app.util.Iso8601Utils
import app.util.XmlTags

/** The opening of a GPX 1.1 document: declaration, `<gpx>` with [creator], and metadata. */
class GpxHeader(private val creator: String) {

    fun build(name: String, time: Long = System.currentTimeMillis()): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            XmlTags.openTagAttrs(
                "gpx",
                arrayOf("version", "creator", "xmlns", "xmlns:xsi", "xsi:schemaLocation"),
                arrayOf(
                    "1.1",
                    creator,
                    "http://www.topografix.com/GPX/1/1",
                    "http://www.w3.org/2001/XMLSchema-instance",
                    "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd",
                ),
            ) +
            XmlTags.openTag("metadata") +
            XmlTags.element("name", XmlTags.escape(name)) +
            XmlTags.element("time", Iso8601Utils.format(time)) +
            XmlTags.closeTag("metadata")
}
