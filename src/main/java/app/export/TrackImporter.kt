/*
 * Base of the track importers. parse stores the options on the collector, opens the uri through
 * the content resolver, and passes the stream to the format's read, closing it afterwards.
 * parseXml is the shared SAX entry point of the XML formats.
 */
package app.export

import android.content.Context
import android.net.Uri
import org.xml.sax.helpers.DefaultHandler
import java.io.FileNotFoundException
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory

/**
 * Reads the tracks of one file format from a uri into a [TrackCollector].
 */
abstract class TrackImporter {

    fun parse(ctx: Context, collector: TrackCollector, uri: Uri, options: ImportOptions?) {
        // The options must be set before read, because the collector's addPoint applies their
        // distance filter.
        collector.options = options
        val input = ctx.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        input.use { read(ctx, it, collector) }
    }

    protected abstract fun read(ctx: Context, input: InputStream, collector: TrackCollector)

    companion object {
        /** Parses [input] with [handler]; external entities are not resolved. */
        fun parseXml(input: InputStream, handler: DefaultHandler) {
            val factory = SAXParserFactory.newInstance()
            // The handlers match on localName, which a parser that isn't namespace aware may leave
            // empty.
            factory.isNamespaceAware = true
            runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            factory.newSAXParser().parse(input, handler)
        }
    }
}
