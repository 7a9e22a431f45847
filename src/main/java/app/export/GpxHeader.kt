/*
 * Builds the start of a GPX 1.1 file as one string. It holds the XML declaration, an opened gpx
 * element with version, creator, namespace and schema location, and a metadata block with the
 * escaped name. The gpx element stays open for the caller to close.
 */
package app.export

import app.util.XmlTags

/**
 * The opening of a GPX 1.1 document: XML declaration, `<gpx>` with the [creator], and the metadata name.
 */
class GpxHeader(private val creator: String) {
    fun build(name: String): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
            XmlTags.openTagAttrs(
                "gpx",
                arrayOf("version", "creator", "xmlns", "xmlns:xsi", "xsi:schemaLocation"),
                arrayOf(
                    "1.1", creator, NS, "http://www.w3.org/2001/XMLSchema-instance",
                    "$NS http://www.topografix.com/GPX/1/1/gpx.xsd",
                ),
            ) +
            XmlTags.openTag("metadata") + XmlTags.element("name", XmlTags.escape(name)) + XmlTags.closeTag("metadata")

    private companion object {
        const val NS = "http://www.topografix.com/GPX/1/1"
    }
}
