/*
 * Draws a set of waypoints as map markers with small name labels, lets a touch pick one, and draws
 * the picked one last, either with a multi-line info bubble or highlighted. The waypoint list and
 * a parallel list of per-waypoint entries are kept in step by setWaypoints, addWaypoints,
 * removeIds and updateWaypoint. Each draw pass projects every non-hidden entry and records its
 * screen position and whether it was drawn. Touch handling and findWaypointAt work from those
 * recorded positions, so they reflect the last frame. Saved state holds waypoint ids, hidden ids
 * and the focused waypoint; restoreState reloads the waypoints from the database in a coroutine
 * that detach cancels.
 */
package map.waypoint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.LabelPainter
import com.miberen.mapapp.MapAppDimenIds
import res.AppStrings as MapAppStrings
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.MapViewController
import com.miberen.mapapp.ui.HAlign as HorizontalAlign
import com.miberen.mapapp.ui.LabelUtils
import com.miberen.mapapp.ui.MultilineLabel
import com.miberen.mapapp.ui.VAlign
import app.routes.WaypointDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import geo.BoundingBox
import geo.ScreenPoint
import model.Waypoint
import model.WaypointRecord
import drawing.DrawingContainer
import res.Colors
import res.Dimens
import res.AppStrings as Strings
import app.util.GeoCalculator
import app.util.LocationProvider
import app.util.Measurement
import app.util.StringUtils
import app.util.UnitFormatter
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet

/**
 * The constructor's maxWidth bounds both the focused bubble and the name labels, and textBubble
 * gets it minus bubblePadding. Several fields are scratch objects that are reused on every call
 * instead of being created per frame.
 */
class WaypointOverlay(ctx: Context, maxWidth: Float) : DrawingContainer() {

    private val appContext: Context = ctx.applicationContext
    private val mapIconProvider = MapIconProvider(ctx)
    private val unitFormatter = Measurement()
    private val markerSize: Float = ctx.resources.getDimension(Dimens.markerSize)

    /**
     * Kept in step with entries: each mutator here that adds, removes or replaces waypoints does
     * the same to entries, keeping one entry per waypoint, matched by id.
     */
    private val waypoints = ArrayList<Waypoint>()
    /**
     * Per-waypoint drawing state. draw, touch handling and findEntry read it under
     * synchronized(entries), while the mutators lock the overlay itself.
     */
    private val entries = ArrayList<WaypointEntry>()
    private var labelsEnabled = true
    private var showNames = true
    /**
     * Receives each projected screen position in drawEntry. It is copied into the entry's offset
     * because the next entry overwrites it.
     */
    private val tmpPoint = ScreenPoint(0f, 0f)
    /**
     * Visible map bounds, refilled and normalized at the start of each draw and used to skip
     * waypoints outside the view.
     */
    private val declutter = BoundingBox()
    /**
     * Entries drawn in the current pass. overlapsDrawn compares a new label only against members
     * whose labelDrawn is true, and draw clears the set first.
     */
    private val drawnEntries = HashSet<WaypointEntry>()
    /**
     * Ids of waypoints that stay in the lists but are neither drawn nor hit-testable. They are
     * saved and restored with the state.
     */
    private var hiddenIds: MutableList<Long> = ArrayList<Long>()

    /**
     * In Bubble mode the focused waypoint gets a text bubble built by buildLabelText. In Focused
     * mode only its marker is drawn, highlighted.
     */
    enum class DisplayMode {
        Bubble,
        Focused
    }

    private var displayMode = DisplayMode.Bubble
    /**
     * setFocused sets focusedWaypoint and focusedEntry together. The entry is looked up by id and
     * is null if the waypoint is not in the list, in which case draw skips that waypoint entirely.
     */
    private var focusedWaypoint: Waypoint? = null
    private var focusedEntry: WaypointEntry? = null

    /**
     * Set when ACTION_DOWN hits a marker, so the MOVE and UP events of that same gesture are
     * consumed too.
     */
    private var touchActive = false
    private var touchDisabled = false

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(ctx, Colors.bubbleBorder)
        strokeWidth = ctx.resources.getDimension(Dimens.strokeWidth)
    }

    /**
     * Created on first use, with padding and corner radius derived from markerSize.
     */
    private val bubble by lazy {
        MultilineLabel(
            appContext, null, ctx.resources.getDimension(Dimens.labelTextSize), ContextCompat.getColor(ctx, Colors.bubbleText),
            ContextCompat.getColor(ctx, Colors.bubbleBackground), Layout.Alignment.ALIGN_CENTER,
            HorizontalAlign.CENTER, VAlign.BOTTOM
        ).apply {
            setStyle(LabelUtils.LabelStyle.RectWithArrow)
            setBorderPaint(strokePaint)
            setPaddingHorizontal(markerSize)
            setPaddingVertical(markerSize)
            setCornerRadius(markerSize / 2f)
            setFillBackground(true)
            setMaxWidth(maxWidth)
        }
    }

    private val labelPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            textSize = ctx.resources.getDimension(Dimens.labelTextSize)
        }
    }

    private val bubblePadding = ctx.resources.getDimension(MapAppDimenIds.labelInset)
    /**
     * Painter for the small name labels under each marker. Its maximum width leaves room for
     * bubblePadding.
     */
    private val textBubble = LabelPainter(ctx).apply {
        setTextColor(Color.parseColor("#ff333333"))
        setBackgroundColor(Color.parseColor("#cceeeeee"))
        setMaxWidth(maxWidth - bubblePadding)
        setCornerRadius(42)
    }
    private val distanceService by lazy { GeoCalculator() }
    private val settings by lazy { CoordFormatFactory.getFormatter(appContext) }
    private val hitBounds = RectF()
    /**
     * Chooses which extra lines buildLabelText adds. setLabelConfig compares it by value.
     */
    private var labelConfig = LabelConfig()
    private var visible = true
    private val bubblePosition = LabelPosition()
    /**
     * Icon scale passed to every drawIcon call.
     */
    private var scale = 1f
    private val labelPadding = ctx.resources.getDimensionPixelSize(Dimens.labelPadding)
    private val hitSlop = ctx.resources.getDimension(Dimens.minHitWidth)
    /**
     * Last map view passed to draw, and null until the first draw. The restore coroutine recycles
     * it after applying loaded waypoints.
     */
    private var mapView: MapViewController? = null
    /**
     * The load coroutine checks this between steps. detach sets it to true so a load that is still
     * running does not apply its result.
     */
    private var restoring = false

    init {
        setDrawOrder(300)
    }

    /**
     * Flags choosing the optional lines of the focused bubble. equals and hashCode cover all four
     * flags, so two configs with the same flags are equal.
     */
    class LabelConfig {
        var alt = true
        var coords = false
        var bearing = false
        var distance = false

        override fun equals(other: Any?): Boolean {
            return if (other is LabelConfig) {
                alt == other.alt && coords == other.coords && bearing == other.bearing && distance == other.distance
            } else false
        }

        override fun hashCode(): Int {
            var result = coords.hashCode()
            result = 31 * result + alt.hashCode()
            result = 31 * result + bearing.hashCode()
            result = 31 * result + distance.hashCode()
            return result
        }

        override fun toString(): String = "alt: $alt, coords: $coords, bearing: $bearing, distance: $distance"
    }

    /**
     * Reused output of computeBubblePosition: the bubble's anchor point and the vertical alignment
     * handed to the bubble.
     */
    private class LabelPosition {
        var x = 0f
        var y = 0f
        var anchor: VAlign = VAlign.BOTTOM
    }

    /**
     * Holds one waypoint's icon, its cached label, its last label rectangle and projected
     * position. enabled records whether the waypoint was drawn in the last pass, and labelDrawn
     * whether its label was.
     */
    private class WaypointEntry(wp: Waypoint, mapIcon: MapIconProvider.TrackIcon) {
        var waypoint: Waypoint = wp
        var icon: MapIconProvider.TrackIcon = mapIcon
        /**
         * rect and offset are overwritten in place by drawLabel and drawEntry rather than
         * reallocated.
         */
        val rect: Rect by lazy { Rect() }
        val offset: ScreenPoint by lazy { ScreenPoint(0f, 0f) }
        var labelText: String? = null
        var enabled = false
        var labelDrawn = false
        var offsetY = 0f

        init {
            refreshLabel()
        }

        /**
         * A blank name gives no label. offsetY is the distance from the icon's anchor point down
         * to its bottom edge, plus bottomOffset. For a 40 px icon with anchorY 0.75, that is 10 px
         * plus bottomOffset.
         */
        private fun refreshLabel() {
            val s = waypoint.getName()
            labelText = if (!s.isBlank()) StringUtils.truncate(s, 16) else null
            offsetY = icon.bottomOffset() + (icon.height() * (1f - icon.anchorY()))
        }

        /**
         * Called by updateWaypoint so the label and offset follow a changed name or icon.
         */
        fun update(wp: Waypoint, mapIcon: MapIconProvider.TrackIcon) {
            this.waypoint = wp
            this.icon = mapIcon
            refreshLabel()
        }
    }

    private fun updateEntryPosition(entry: WaypointEntry, point: ScreenPoint) {
        entry.offset.set(point)
    }

    /**
     * Projects one waypoint, draws its marker and optionally its label, then records it as drawn.
     * With checkBounds, a waypoint outside bounds is only marked disabled, so hit tests skip it.
     * The focused entry is drawn with checkBounds false, so it is always marked enabled. Labels
     * also need showNames.
     */
    private fun drawEntry(
        canvas: Canvas,
        mv: MapViewController,
        entry: WaypointEntry,
        bounds: BoundingBox,
        drawLabel: Boolean = true,
        checkBounds: Boolean = true,
        highlight: Boolean = false
    ) {
        val pt = entry.waypoint.getGeoPoint()
        if (checkBounds && !bounds.contains(pt)) {
            entry.enabled = false
            return
        }
        // The projected point must be stored in the entry because hitTest later works from
        // entry.offset, not from the map.
        mv.projectPoint(pt, tmpPoint)
        updateEntryPosition(entry, tmpPoint)
        drawMarker(canvas, entry.waypoint, tmpPoint, highlight)
        if (drawLabel && showNames) drawLabel(canvas, entry, tmpPoint, highlight)
        drawnEntries.add(entry)
        entry.enabled = true
    }

    private fun drawMarker(canvas: Canvas, wp: Waypoint, pt: ScreenPoint, highlight: Boolean) {
        mapIconProvider.drawIcon(canvas, wp.getIcon(), pt.x, pt.y, scale, highlight)
    }

    /**
     * The label point lies below the marker by offsetY plus 1.1 line heights. When labelsEnabled
     * is set, the rect is measured and moved so its bottom centre sits at (dx, dy). For example, a
     * 60x20 rect at dx 100, dy 200 spans 70..130 in x and 180..200 in y. A label that overlaps one
     * already drawn this pass is skipped, so entries earlier in the list win.
     */
    private fun drawLabel(canvas: Canvas, entry: WaypointEntry, pt: ScreenPoint, drawn: Boolean) {
        val labelTxt = entry.labelText
        val dx: Float = pt.x
        val dy: Float = pt.y + entry.offsetY + (textBubble.getLineHeight() * 1.1f)

        if (labelTxt != null) {
            var draw = true
            if (labelsEnabled) {
                textBubble.measure(labelTxt, entry.rect)
                entry.rect.offsetTo(dx.toInt(), dy.toInt())
                entry.rect.offset(-entry.rect.width() / 2, -entry.rect.height())
                draw = !overlapsDrawn(entry)
            }
            if (draw) {
                // save and restore keep the translation from affecting later drawing on the
                // canvas.
                canvas.save()
                canvas.translate(dx, dy)
                textBubble.draw(canvas, labelTxt, 0f, 0f)
                canvas.restore()
                entry.labelDrawn = true
            }
        }
    }

    /**
     * Places the bubble at the focused marker. In the bottom quarter of the map view the anchor
     * becomes TOP and y moves to the icon's top edge. Elsewhere the anchor is BOTTOM and y sits at
     * the icon's bottom edge plus bottomOffset. For example, with view height 1000 and pt.y 800
     * (above 750), the anchor is TOP and y = 800 - height*anchorY. mv must be a View, and the icon
     * must resolve or !! throws.
     */
    private fun computeBubblePosition(
        mv: MapViewController,
        wp: Waypoint,
        pt: ScreenPoint,
        out: LabelPosition
    ): LabelPosition {
        val icon = mapIconProvider.getTrackIcon(wp.getIcon())!!
        val mapH = (mv as View).height.toDouble()
        out.anchor = if (pt.y > mapH * 0.75) VAlign.TOP else VAlign.BOTTOM
        val diff = when (out.anchor) {
            VAlign.BOTTOM -> icon.height() * (1f - icon.anchorY()) + icon.bottomOffset()
            VAlign.TOP -> icon.height() * -icon.anchorY()
            else -> 0f
        }
        out.x = pt.x
        out.y = pt.y + diff
        return out
    }

    /**
     * Builds the bubble text one line per item: the name (or "…" if blank), then description,
     * altitude, distance, bearing and coordinates. Each optional line appears only when
     * labelConfig enables it and the data exists. Distance and bearing need a last known location
     * and are both left out without one; bearing is measured from that location to the waypoint.
     */
    private fun buildLabelText(wp: Waypoint): String {
        val name = wp.getName()
        val sb = StringBuilder(if (name.isBlank()) "…" else name)
        val descr = wp.getDescription()
        if (descr != null && !descr.isBlank()) sb.append("\n").append(descr)
        if (labelConfig.alt && wp.hasAltitude()) sb.append("\n").append(appContext.getString(Strings.altitude))
            .append(": ")
            .append(UnitFormatter.altitude(wp.getAltitude(), unitFormatter).format(appContext))

        if (labelConfig.distance || labelConfig.bearing) {
            val lastLoc = LocationProvider.getLastKnownLocation(appContext)
            if (lastLoc != null) {
                if (labelConfig.distance) {
                    sb.append("\n").append(appContext.getString(MapAppStrings.distance)).append(": ")
                    val distM = distanceService.distance(wp.getCoords(), lastLoc)
                    sb.append(UnitFormatter.distance(distM, unitFormatter).format(appContext))
                }
                if (labelConfig.bearing) {
                    sb.append("\n").append(appContext.getString(MapAppStrings.bearing)).append(": ")
                    val bearing = distanceService.bearing(lastLoc, wp.getCoords())
                    sb.append(
                        UnitFormatter.bearing(bearing.toFloat(), unitFormatter)
                            .formatWithStyle(appContext, Measurement.LabelStyle.NORMAL)
                    )
                }
            }
        }

        if (labelConfig.coords) sb.append("\n").append(settings.format(wp.getCoords()))
        return sb.toString()
    }

    /**
     * Matches by id and returns the first match, so an entry still matches after its waypoint
     * object has been replaced by one with the same id.
     */
    private fun findEntry(wp: Waypoint): WaypointEntry? = synchronized(entries) {
        entries.firstOrNull { it.waypoint.getId() == wp.getId() }
    }

    private fun toLongArray(wps: List<Waypoint>): LongArray = WaypointRecord.getIds(wps)

    /**
     * Only entries whose label was drawn count. The entry being tested is not yet in drawnEntries,
     * because drawEntry adds it after drawLabel.
     */
    private fun overlapsDrawn(entry: WaypointEntry): Boolean {
        if (drawnEntries.isEmpty()) return false
        for (draw in drawnEntries) {
            if (!draw.labelDrawn) continue
            val r = entry.rect
            if (draw.rect.intersects(r.left, r.top, r.right, r.bottom)) return true
        }
        return false
    }

    /**
     * Builds the icon's screen rectangle around its anchor point and widens it evenly to at least
     * hitSlop. For example, a 20 px wide icon with hitSlop 48 is inset by -14 on each side, giving
     * 48 px. Height is never enlarged.
     */
    private fun hitTest(icon: MapIconProvider.TrackIcon, pt: ScreenPoint, x: Float, y: Float): Boolean {
        hitBounds.set(pt.x, pt.y, pt.x + icon.width(), pt.y + icon.height())
        hitBounds.offset(-(icon.width() * icon.anchorX()), -(icon.height() * icon.anchorY()))
        if (hitBounds.width() < hitSlop) {
            val scaleDx = (hitSlop - hitBounds.width()) / 2f
            hitBounds.inset(-scaleDx, 0f)
        }
        return hitBounds.contains(x, y)
    }

    /**
     * Cancels any earlier load and starts a new one on the main dispatcher, with database reads on
     * the IO dispatcher. The overlay is held through a WeakReference, and restoring is checked
     * before each step, so a detached or collected overlay receives nothing. Hidden ids are set
     * inside the IO block; waypoints, focus and the map view recycle are applied back on the main
     * dispatcher.
     */
    private fun loadWaypoints(
        context: Context,
        savedInstanceState: Bundle,
        key: String,
        overlay: WaypointOverlay
    ) {
        // Cleared so this new load may apply its result; restoreState sets it just before calling
        // here.
        restoring = false
        loadJob?.cancel()
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val db = WaypointDatabase.Companion.get(context)
            val overlayRef = WeakReference(overlay)

            val waypoints = withContext(Dispatchers.IO) {
                val result = ArrayList<Waypoint>()
                val ids = savedInstanceState.getLongArray(key)
                if (ids != null && ids.isNotEmpty()) {
                    val loaded = db.loadByIds(ids)
                    if (!loaded.isNullOrEmpty()) {
                        val overlayObj = overlayRef.get()
                        if (overlayObj != null && !restoring) {
                            // Hidden ids are read only when waypoints were loaded, and stay
                            // unchanged if none were saved.
                            val hidden = savedInstanceState.getLongArray(overlayObj.keyFor(key, "hidden"))
                            if (hidden != null && hidden.isNotEmpty()) {
                                overlayObj.hiddenIds = hidden.toMutableList()
                            }
                            result.addAll(loaded)
                        }
                    }
                }
                result
            }

            if (waypoints.isNotEmpty() && !restoring) {
                val overlayObj = overlayRef.get()
                if (overlayObj != null && !restoring) {
                    overlayObj.setWaypoints(waypoints)
                    // Focus is restored after setWaypoints so that findEntry can locate the entry
                    // in the new list.
                    val focused = savedInstanceState.getParcelable<Waypoint>(overlayObj.keyFor(key, "focused"))
                    if (focused != null) {
                        overlayObj.setFocused(focused)
                    }
                    overlayObj.mapView?.recycle()
                }
            }
        }
    }

    /**
     * Ignores the passed context and loads with the application context.
     */
    override fun restoreState(context: Context, bundle: Bundle, key: String) {
        restoring = true
        loadWaypoints(appContext, bundle, key, this)
    }

    /**
     * Writes nothing when there are no waypoints, so restoring from such a bundle finds no ids and
     * leaves the overlay as it is. The focused waypoint is stored whole as a Parcelable; waypoints
     * and hidden waypoints are stored as id arrays.
     */
    @Synchronized
    override fun saveState(bundle: Bundle, key: String) {
        if (waypoints.isEmpty()) return
        bundle.putLongArray(key, toLongArray(waypoints))
        focusedWaypoint?.let { bundle.putParcelable(keyFor(key, "focused"), it) }
        if (hiddenIds.isNotEmpty()) bundle.putLongArray(keyFor(key, "hidden"), hiddenIds.toLongArray())
    }

    /**
     * The bubble text is built only in Bubble mode and only at focus time, so it is a snapshot of
     * the waypoint and location at that moment. Passing null clears both focus fields.
     */
    fun setFocused(wp: Waypoint?) {
        if (wp != null) {
            if (displayMode == DisplayMode.Bubble) bubble.setText(buildLabelText(wp))
            focusedEntry = findEntry(wp)
        } else {
            focusedEntry = null
        }
        focusedWaypoint = wp
    }

    /**
     * Goes through addWaypoints, so a duplicate is ignored.
     */
    @Synchronized
    fun addWaypoint(waypoint: Waypoint) = addWaypoints(listOf(waypoint))

    /**
     * Replaces both lists wholesale and builds one entry per waypoint. Every icon must resolve or
     * !! throws. The focus fields are not changed here.
     */
    @Synchronized
    fun setWaypoints(waypoints: List<Waypoint>) {
        this.waypoints.clear()
        this.waypoints.addAll(waypoints)
        entries.clear()
        for (wps in waypoints) {
            val icon = mapIconProvider.getTrackIcon(wps.getIcon())!!
            entries.add(WaypointEntry(wps, icon))
        }
    }

    /**
     * A waypoint is skipped when isSameAs matches any waypoint already in the list, including one
     * added earlier in the same call, so duplicates in the input collapse to the first.
     */
    fun addWaypoints(waypointsToAdd: List<Waypoint>) {
        synchronized(this) {
            for (j in waypointsToAdd) {
                if (waypoints.any { it.isSameAs(j) }) continue
                waypoints.add(j)
                val icon = mapIconProvider.getTrackIcon(j.getIcon())!!
                entries.add(WaypointEntry(j, icon))
            }
        }
    }

    fun removeById(id: Long) = removeIds(listOf(id))

    /**
     * Removes matching waypoints and entries by id, and never removes id -1. Focus is cleared if
     * the focused waypoint's id is among them. Nothing happens if either the waypoint list or
     * toRemove is empty.
     */
    fun removeIds(toRemove: List<Long>) {
        if (waypoints.isNotEmpty() && toRemove.isNotEmpty()) synchronized(this) {
            val waypoints =
                waypoints.filter { toRemove.contains(it.getId()) && it.getId() != -1L }
            if (waypoints.isNotEmpty()) {
                this.waypoints.removeAll(waypoints)
            }
            val markers = entries.filter { toRemove.contains(it.waypoint.getId()) && it.waypoint.getId() != -1L }
            if (markers.isNotEmpty()) {
                this.entries.removeAll(markers.toSet())
            }
            focusedWaypoint?.let { if (toRemove.contains(it.getId()) && it.getId() != -1L) clearFocus() }
        }
    }

    @Synchronized fun clear() { waypoints.clear(); entries.clear() }

    fun clearFocus() { if (focusedWaypoint != null) { setFocused(null) } }
    fun getFocused(): Waypoint? = focusedWaypoint
    fun size(): Int = waypoints.size

    /**
     * Read-only view of the live list, so it shows later changes.
     */
    fun getWaypoints(): List<Waypoint> = Collections.unmodifiableList(waypoints)

    /**
     * draw reads this to decide whether non-focused entries get their name labels. Markers are
     * drawn either way.
     */
    fun setVisible(b: Boolean) { visible = b }

    /**
     * Uses positions and enabled flags from the last draw, so it finds only waypoints drawn in
     * that pass, checked in list order.
     */
    fun findWaypointAt(x: Float, y: Float): Waypoint? = entries.firstOrNull { it.enabled && hitTest(it.icon, it.offset, x, y) }?.waypoint

    /**
     * List membership uses Waypoint's equals, while hiding works by id.
     */
    fun isVisible(wp: Waypoint?): Boolean = wp != null && waypoints.contains(wp) && !hiddenIds.contains(wp.getId())

    /**
     * ACTION_DOWN focuses the first enabled entry, in list order, whose hit rectangle holds the
     * touch, and claims the gesture. MOVE and UP events are claimed only for such a gesture. A
     * miss on DOWN leaves focus unchanged.
     */
    fun onTouchEvent(e: MotionEvent): Boolean {
        if (touchDisabled) return false
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                if (waypoints.isEmpty()) return false
                touchActive = false
                synchronized(entries) {
                    for (entry in entries) {
                        if (entry.enabled && hitTest(entry.icon, entry.offset, e.x, e.y)) {
                            touchActive = true
                            setFocused(entry.waypoint)
                            return true
                        }
                    }
                }
                return false
            }
            MotionEvent.ACTION_UP -> {
                if (touchActive) {
                    touchActive = false
                    return true
                }
                return false
            }
            MotionEvent.ACTION_MOVE -> return touchActive
        }
        return false
    }

    /**
     * Cancels a running restore and also sets restoring, so the coroutine skips applying its
     * result even if it reaches a check after cancellation.
     */
    override fun detach() {
        if (loadJob != null) {
            loadJob!!.cancel()
            restoring = true
            loadJob = null
        }
    }

    fun getLabelConfig(): LabelConfig = labelConfig

    /**
     * Equal configs return early. Because LabelConfig is mutable and compared by value, changing
     * the fields of the current instance and passing it back counts as equal and leaves the bubble
     * text unchanged. Otherwise, the focused bubble is rebuilt at once.
     */
    fun setLabelConfig(labelConfig: LabelConfig) {
        if (this.labelConfig == labelConfig) return
        this.labelConfig = labelConfig
        focusedWaypoint?.let { bubble.setText(buildLabelText(it)); focusedEntry = findEntry(it) }
    }

    fun setMode(mode: DisplayMode) { displayMode = mode }
    fun setScale(s: Float) { scale = s }

    /** Whether the waypoints' small name labels are drawn. */
    fun setShowNames(show: Boolean) { showNames = show }

    /**
     * Changes only the small name labels, not the bubble.
     */
    fun setTextSize(size: Float) { textBubble.setTextSize(size) }

    /**
     * Uses the same margin as the constructor: labels get w minus bubblePadding, and the bubble
     * gets the full width.
     */
    fun setMaxWidth(w: Float) {
        textBubble.setMaxWidth(w - bubblePadding)
        bubble.setMaxWidth(w)
    }

    fun setTouchDisabled(b: Boolean) { touchDisabled = b }

    /**
     * Hiding keeps the waypoint in the lists. From the next draw, its entry is disabled, so it
     * also stops reacting to touch.
     */
    fun setWaypointVisible(wp: Waypoint?, visible: Boolean) {
        if (wp == null) return
        synchronized(hiddenIds) { if (!visible) hiddenIds.add(wp.getId()) else hiddenIds.remove(wp.getId()) }
    }

    /**
     * Runs one pass per frame. It records mapView, refreshes bounds, and resets drawnEntries and
     * labelDrawn. It then draws every non-hidden entry except the focused one, in list order, and
     * draws the focused entry last so it sits on top regardless of bounds. In Bubble mode the
     * focused marker is drawn without its name label and the bubble is placed by
     * computeBubblePosition; in Focused mode only the highlighted marker is drawn.
     */
    override fun draw(canvas: Canvas, mapView: MapViewController, drawTarget: DrawingContainer.DrawTarget, matrix: Matrix?) {
        this.mapView = mapView
        if (waypoints.isEmpty()) return
        mapView.getBoundingBox(declutter)
        declutter.normalize()
        drawnEntries.clear()
        val focused = focusedWaypoint
        synchronized(entries) {
            for (entry in entries) {
                entry.labelDrawn = false
                val id = entry.waypoint.getId()
                // Disabled so that hit tests skip the hidden entry.
                if (hiddenIds.contains(id)) { entry.enabled = false; continue }
                if (focused == null || id != focused.getId()) drawEntry(canvas, mapView, entry, declutter, visible)
            }
        }
        if (focused != null && !hiddenIds.contains(focused.getId())) {
            val fe = focusedEntry ?: return
            when (displayMode) {
                DisplayMode.Bubble -> {
                    drawEntry(canvas, mapView, fe, declutter, false, false, false)
                    val bp = computeBubblePosition(mapView, focused, fe.offset, bubblePosition)
                    bubble.setVerticalAlign(bp.anchor)
                    bubble.draw(canvas, bp.x, bp.y)
                }
                DisplayMode.Focused -> drawEntry(canvas, mapView, fe, declutter, false, false, true)
            }
        }
    }

    /**
     * Replaces the waypoint with the same id and refreshes its entry. If no icon resolves, the
     * entry keeps its old icon and label. If the updated waypoint is the focused one, focus is
     * cleared rather than the bubble text rebuilt.
     */
    fun updateWaypoint(waypoint: Waypoint) {
        if (waypoints.isEmpty()) return
        synchronized(this) {
            val index = waypoints.indexOfFirst { it.getId() == waypoint.getId() }
            if (index != -1) {
                waypoints[index] = waypoint
                findEntry(waypoint)?.let { entry ->
                    mapIconProvider.getTrackIcon(waypoint.getIcon())?.let { icon -> entry.update(waypoint, icon) }
                }
            }
        }
        val f = focusedWaypoint
        if (f != null && f.getId() == waypoint.getId()) clearFocus()
    }

    /**
     * Job slot of this overlay: a new load replaces the stored job, and detach cancels the
     * job stored for this overlay.
     */
    private var loadJob: Job? = null
}
