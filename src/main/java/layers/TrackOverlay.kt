package layers

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import app.routes.AppDatabase
import app.util.ErrorLogger
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.RouteLineOverlay
import model.TrackInfo

/**
 * Stored tracks on the map, each segment a line in its track's colour. The ids are saved with the
 * instance state; the owner adds the tracks again after a restore.
 */
class TrackOverlay(ctx: Context, start: MapIconProvider.SymbolType, end: MapIconProvider.SymbolType, color: Int, lineWidth: Float) :
    RouteLineOverlay(ctx, color, lineWidth, null, true, start, end) {

    private val trackIds = ArrayList<Long>()

    /** Tracks whose points are shown or being read. */
    private val loaded = HashSet<Long>()

    /** The track last hit by [hitTest], -1 for none. */
    var trackId = -1L
        private set

    /** Shows the segments of [track]; they are read on a background thread. */
    fun addTrack(track: TrackInfo, color: Int) {
        val id = track.id
        synchronized(trackIds) {
            if (!loaded.add(id)) return
            if (!trackIds.contains(id)) trackIds.add(id)
        }
        Thread {
            try {
                val db = AppDatabase.getInstance(appContext)
                val segments = db.getSegmentPoints(id).ifEmpty { listOfNotNull(db.getTrackPoints(id)) }
                if (synchronized(trackIds) { trackIds.contains(id) }) segments.forEach { addLine(id, it, color) }
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }.start()
    }

    fun getTrackIds(): LongArray? = synchronized(trackIds) { if (trackIds.isEmpty()) null else trackIds.toLongArray() }

    fun getTrackIdList(): List<Long>? = synchronized(trackIds) { ArrayList(trackIds) }

    fun getTrackCount() = synchronized(trackIds) { trackIds.size }

    fun getSegmentCount() = synchronized(lines) { lines.size }

    fun setTrackColor(id: Long, color: Int) = synchronized(lines) { lines.filter { it.id == id }.forEach { it.paint.color = color } }

    fun removeTracks(ids: LongArray) {
        synchronized(trackIds) { trackIds.removeAll(ids.toSet()); loaded.removeAll(ids.toSet()) }
        synchronized(lines) { lines.removeAll { ids.contains(it.id) } }
    }

    override fun hitTest(e: MotionEvent): Boolean {
        trackId = if (isEnabled()) lineAt(e.x, e.y)?.id ?: -1L else -1L
        return trackId != -1L
    }

    override fun cleanup() {
        synchronized(trackIds) { trackIds.clear(); loaded.clear() }
        synchronized(lines) { lines.clear() }
        super.cleanup()
    }

    override fun saveState(bundle: Bundle, key: String) {
        bundle.putLongArray(keyFor(key, "ids"), getTrackIds())
    }

    /** Only the ids come back; [getTrackIds] gives them to the owner, which adds the tracks. */
    override fun restoreState(context: Context, bundle: Bundle, key: String) {
        bundle.getLongArray(keyFor(key, "ids"))?.let { ids -> synchronized(trackIds) { trackIds.clear(); trackIds.addAll(ids.toList()) } }
    }
}
