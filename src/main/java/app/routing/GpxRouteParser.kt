/*
 * Turns GPX text from a routing service into a Route. parse sets up a namespace-aware SAX parser
 * and feeds the string to a fresh GpxSaxHandler. The handler gathers route points (rtept) as
 * GpxWaypoint entries with offset, time, description and turn data, and gathers track points
 * (trkpt) with elevation. A shared text buffer is cleared when each element of interest starts and
 * read when it ends. When the gpx element closes, the handler builds the RouteInfo, the
 * instructions, the bounding box and the Route; parse then applies distances and wraps the result.
 */
package app.routing

import geo.BoundingBox
import geo.GeoPoint
import app.routing.model.InstructionReferenceMode
import model.Route
import model.RouteInfo
import app.routing.model.RouteInstruction
import app.routing.model.RouteInstruction.InstructionType
import app.util.ErrorLogger
import app.util.ExceptionMessages
import app.util.RouteMetrics
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import java.io.IOException
import java.io.StringReader
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory

/**
 * Parser-Klasse, die GPX-Daten von einer Routing-API nach GPX parsed.
 *
 * @param definingPoints Liste mit Punkten, die die Route definieren.
 */
class GpxRouteParser(private val definingPoints: List<GeoPoint>?) {

    companion object

    /**
     * Parse the route as GPX and create a [Route] object from it.
     *
     * @param s The GPX data received by the Routing API.
     * @return The result containing the [Route] or an error message.
     */
    @Throws(IOException::class, SAXException::class)
    fun parse(s: String): RouteResult {
        // Only ParserConfigurationException is caught here; SAXException, IOException and any
        // exception thrown inside the handler reach the caller.
        try {
            val factory = SAXParserFactory.newInstance()
            // Namespace awareness fills localName, which the handler prefers over qName.
            factory.isNamespaceAware = true
            // external entities of the received data are not resolved
            runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            // runCatching discards the exception if the factory rejects a feature, so parsing goes
            // on with that factory's default.
            runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            val parser = factory.newSAXParser()
            // A new handler per call, so collected points never carry over between parses.
            val gpxSH = GpxSaxHandler(definingPoints)
            parser.parse(InputSource(StringReader(s)), gpxSH)
            // Stays null unless the closing gpx element was processed.
            val route: Route? = gpxSH.route
            if (route != null) {
                RouteDistanceUtils.applyDistances(route)
                return RouteResult(route)
            }

        } catch (e: ParserConfigurationException) {
            ErrorLogger.log(e)
            return RouteResult(ExceptionMessages.messageFor(e))
        }

        // Reached when parsing finished without a closing gpx element, so no route was built.
        return RouteResult("No route parsed")
    }

    /**
     * SAX-Handler for GPX parsing.
     *
     * @param definingPoints Liste mit Punkten, die die Route definieren.
     */
    private class GpxSaxHandler(private val definingPoints: List<GeoPoint>?) : DefaultHandler() {

        private var inRoute = false
        private var inRoutePoint = false
        /**
         * Set at each trkpt start; only when it is set is ele text applied, and then to the
         * current track point.
         */
        private var inTrackPoint = false

        private var currentWaypoint: GpxWaypoint? = null
        private var currentTrackPoint: GeoPoint? = null
        /**
         * SAX may deliver one element's text in several chunks, so they are accumulated here until
         * the element ends.
         */
        private val txtBuf = StringBuilder()

        private val wpts: MutableList<GpxWaypoint> = ArrayList()
        private val trkPts: MutableList<GeoPoint> = ArrayList<GeoPoint>()

        var route: Route? = null
            private set

        /**
         * Waypoint durations are seconds, summed as Long and then turned into milliseconds;
         * durations 30 and 45 give 75, so the total is 75000.
         */
        private fun getTotalTime(wpts: List<GpxWaypoint>): Long {
            var result = 0L
            for (wpt in wpts) {
                result += wpt.duration.toLong()
            }
            return result * 1000
        }

        /**
         * Null when the waypoint had no turn element, or when RouteProfiles.turnTypeFromCode has
         * no mapping for the code.
         */
        private fun getTurnType(wp: GpxWaypoint): InstructionType? {
            val turnType = wp.turnType ?: return null
            return RouteProfiles.turnTypeFromCode(turnType)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            txtBuf.appendRange(ch, start, start + length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            when (localName ?: qName) {
                "rte" -> inRoute = false
                "rtept" -> {
                    // A waypoint is stored only at its closing tag, after its child elements have
                    // filled it.
                    currentWaypoint?.let { wpts.add(it) }
                    currentWaypoint = null
                    inRoutePoint = false
                }

                "offset" -> if (inRoutePoint) currentWaypoint?.offset = txtBuf.toString().toInt()
                "time" -> if (inRoutePoint) currentWaypoint?.duration = txtBuf.toString().toInt()
                "desc" -> if (inRoutePoint) currentWaypoint?.description = txtBuf.toString()
                "turn", "turn-angle" -> when (localName ?: qName) {
                    "turn" -> if (inRoutePoint) currentWaypoint?.turnType = txtBuf.toString()
                    "turn-angle" -> if (inRoutePoint) currentWaypoint?.turnAngle =
                        txtBuf.toString().toInt()
                }

                "trkpt" -> {
                    // Added at close so an ele child has already set the altitude.
                    currentTrackPoint?.let { trkPts.add(it) }
                }

                "ele" -> if (inTrackPoint) {
                    currentTrackPoint?.alt = txtBuf.toString().toFloat()
                }

                "gpx" -> {
                    // The closing gpx element is the point where all collected data is final, so
                    // the whole route is built here.
                    val info = RouteInfo().apply {
                        distance = RouteMetrics.distanceOf(trkPts)
                        // Sum of waypoint times in milliseconds.
                        duration = getTotalTime(wpts)
                        // Each instruction's index range ends at its waypoint's offset, matching
                        // the end-of-segment reference mode.
                        instructionReferenceMode = InstructionReferenceMode.EndSegment
                        mode = 5
                    }
                    val instructions: List<RouteInstruction> = mutableListOf<RouteInstruction>().apply {
                        // Starting at 0 makes the first instruction begin at the first track
                        // point.
                        var lastOffset = 0
                        for (wp in wpts) {
                            val wpInstructions = RouteInstruction().apply {
                                // If no type maps, the instruction keeps the type RouteInstruction
                                // starts with.
                                getTurnType(wp)?.let { turnType -> this.type = turnType }

                                // The raw turn code is passed to applyTurnInstruction only for
                                // roundabout instructions.
                                wp.turnType?.let { turnType ->
                                    if (type == InstructionType.UseRoundabout)
                                        RouteProfiles.applyTurnInstruction(this, turnType)
                                }

                                this.duration = wp.duration * 1000L
                                // Consecutive instructions share a boundary: offsets 12 and 30
                                // give ranges 0 to 12 and 12 to 30.
                                this.startIndex = lastOffset
                                this.endIndex = wp.offset
                            }
                            add(wpInstructions)
                            lastOffset = wp.offset
                        }
                    }
                    // Without given defining points, the first and last track points are used;
                    // first() throws if no track points were collected.
                    val defPts = definingPoints
                        ?: listOf(
                            trkPts.first(),
                            trkPts.last(),
                        )
                    val bbox = BoundingBox.fromPoints(trkPts)
                    // Assigning route here is what parse reads after the parser returns.
                    route = Route(
                        info = info,
                        boundingBox = bbox,
                        definingPoints = defPts,
                        geometry = trkPts,
                        instructions = instructions,
                    )
                }
            }
        }

        override fun startElement(
            uri: String?,
            localName: String?,
            qName: String?,
            attributes: Attributes?,
        ) {
            when (localName ?: qName) {
                "rte" -> {
                    inRoute = true
                }

                "rtept" -> {
                    // Child elements such as offset, time, desc and turn are applied only while
                    // this flag is set.
                    inRoutePoint = true

                    attributes?.let {
                        val lat = attributes.getValue("lat").toDouble()
                        val lon = attributes.getValue("lon").toDouble()
                        // Each rtept starts a new waypoint; the previous one was already stored at
                        // its closing tag.
                        currentWaypoint = GpxWaypoint(lat, lon)
                    }
                }

                "trkpt" -> {
                    attributes?.let {
                        val lat = attributes.getValue("lat").toDouble()
                        val lon = attributes.getValue("lon").toDouble()
                        // Altitude is filled in later from the ele child.
                        currentTrackPoint = GeoPoint(lat, lon)
                    }
                    txtBuf.clear()
                    inTrackPoint = true
                }

                "offset", "ele", "desc", "time", "turn", "turn-angle" -> txtBuf.clear()
            }
        }
    }

    /**
     * Holds one route point and the values read from its child elements; offset becomes the
     * instruction end index into the track points, and duration is in seconds.
     */
    private class GpxWaypoint(val latitude: Double, val longitude: Double) {
        var offset = 0
        var description: String? = null
        var duration = 0
        var turnType: String? = null
        var turnAngle: Int? = null
    }
}
