/*
 * Binds waypoints into list rows, reusing each row's child views through a ViewHolder kept in the
 * view tag. Time, distance and coordinate strings are formatted once and cached, so scrolling back
 * does not reformat them. The current-position item gets a fixed icon and, when an action handler
 * exists, a click listener. Other rows show a photo thumbnail when one is cached, otherwise the
 * icon for their type. Thumbnails are built on the IO dispatcher and marked in pendingThumbIds
 * while in flight. They are then stored in thumbnailCache, and notifyDataSetChanged follows so the
 * next bind displays them.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.LongSparseArray
import app.routes.WaypointDatabase
import app.util.BitmapCache
import app.util.DateTimeFormatHelper
import app.util.ErrorLogger
import app.util.Measurement
import util.ThumbnailWriter
import app.util.UnitFormatter
import com.miberen.mapapp.AppResourceIdsA
import res.AppStrings
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.MapAppDrawableIds
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ThumbnailSettings
import model.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Adapter showing waypoints in a list.
 */
class WaypointListAdapter(
    ctx: Context,
    private val inflater: LayoutInflater,
    private val layoutResId: Int,
    wayPoints: ArrayList<Waypoint>,
) : ObjectArrayAdapter<Waypoint>(ctx, wayPoints) {

    private val context = ctx
    /**
     * Formatted times are keyed by the location's time value, so waypoints with equal times share
     * one entry.
     */
    private val timeCache = HashMap<Long, String?>()
    /**
     * Distance and coordinate texts are keyed by waypoint id, so a cached string stays in use even
     * if that waypoint's data later changes.
     */
    private val distanceCache = LongSparseArray<String?>()
    private val coordCache = LongSparseArray<String?>()
    private val thumbnailCache = BitmapCache(this.context)
    private val coordinateFormatter: CoordinateFormatter
    private val iconResolver: MapIconProvider
    private val unitsFormatter = Measurement()
    /**
     * Main dispatcher, so thumbnail results are cached and notifyDataSetChanged is called on the
     * UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val photoRepository = WaypointDatabase.getInstance(ctx)
    /**
     * Ids whose thumbnail is being built; writes to it happen inside synchronized blocks.
     */
    private val pendingThumbIds = hashSetOf<Long>()

    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var time: TextView
        lateinit var dist: TextView
        lateinit var coord: TextView
        lateinit var elev: TextView
        lateinit var iconCloud: ImageView
    }

    private var currentLocation: Location? = null

    init {
        coordinateFormatter = CoordFormatFactory.formatterFromDefaults(this.context)
        iconResolver = MapIconProvider(this.context)
    }

    constructor(
        ctx: Context,
        inflater: LayoutInflater,
        wayPoints: ArrayList<Waypoint>,
    ) : this(ctx, inflater, AppResourceIdsA.waypointListItem, wayPoints)

    fun setCurrentLocation(newLocation: Location?) {
        currentLocation = newLocation
    }

    private fun loadThumbnail(context: Context, id: Long, file: File, cache: BitmapCache) {
        // Marked before launch so that a getView running before the coroutine starts does not
        // begin a second load for the same id.
        synchronized(pendingThumbIds) { pendingThumbIds.add(id) }
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                ThumbnailWriter.createThumbnail(context, file, "thumb_wp_", ThumbnailSettings.thumbnailSize(context))
            }
            bmp?.let {
                cache.put(id.toString(), it)
                // Rebinding the rows lets tryBindPhoto find the bitmap in the cache on the next
                // pass.
                notifyDataSetChanged()
            }
            // Removed whether or not a bitmap came back; a null result leaves nothing cached, so
            // the next bind tries again.
            synchronized(pendingThumbIds) { pendingThumbIds.remove(id) }
        }
    }

    /**
     * Returns true only when a cached thumbnail is set on the icon. It returns false while a load
     * is pending, when there is no photo, or when the file is missing, and the caller then shows
     * the type icon.
     */
    private fun tryBindPhoto(item: Waypoint, icon: ImageView): Boolean {
        if (pendingThumbIds.contains(item.id)) return false
        val photos = photoRepository.getPhotos(item.id)
        if (photos.isEmpty()) return false
        // Takes the last entry of getPhotos as the newest photo, going by the list's order.
        val mostRecentPhoto = photos.last()
        val mostRecentPhotoFile = File(mostRecentPhoto.path)
        ErrorLogger.log("${item.name} : containsPhoto ${mostRecentPhotoFile}")
        if (mostRecentPhotoFile.exists()) {
            val bitmap = thumbnailCache.get(item.id.toString())
            if (bitmap == null) {
                icon.tag = item.id
                loadThumbnail(context, item.id, mostRecentPhotoFile, thumbnailCache)
            } else {
                icon.setImageBitmap(bitmap)
                return true
            }
        }
        return false
    }

    private fun onIconClick(adapter: WaypointListAdapter, item: Waypoint, view: View) {
        adapter.getActionHandler()?.let {
            it.onItemClick(item)
        }
    }

    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {

        val convertView: View
        val holder: ViewHolder
        // A null convertView means a fresh row: inflate it without attaching it to the parent and
        // keep its child views in a ViewHolder on the tag; recycled rows reuse that holder.
        if (_convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false)
            holder = ViewHolder()
            holder.icon = convertView.findViewById(ResourceIds.wpIcon)
            holder.name = convertView.findViewById(ResourceIds.wpName)
            holder.desc = convertView.findViewById(ResourceIds.wpDesc)
            holder.time = convertView.findViewById(ResourceIds.wpTime)
            holder.dist = convertView.findViewById(ResourceIds.wpDist)
            holder.coord = convertView.findViewById(ResourceIds.wpCoord)
            holder.elev = convertView.findViewById(ResourceIds.wpElev)
            holder.iconCloud = convertView.findViewById(ResourceIds.wpIconCloud)
            convertView.tag = holder
        } else {
            convertView = _convertView
            holder = _convertView.tag as ViewHolder
        }

        // Asserts that the adapter has an item at this position.
        val item = getItem(position)!!
        val location = item.location

        holder.name.text = item.name

        var isCurrent = item.isCurrent
        if (isCurrent) {
            holder.icon.setImageResource(MapAppDrawableIds.iconCurrent)

            // set the action-handler
            if (getActionHandler() != null) {
                // Only rows for the current item get a click listener, which forwards to the
                // action handler's onItemClick.
                holder.icon.setOnClickListener { v -> onIconClick(this, item, v) }
            }

        } else {
            val photoVisible = tryBindPhoto(item, holder.icon)
            if (!photoVisible) {
                iconResolver.resolve(item.type)?.let {
                    holder.icon.setImageResource(it.iconResId)
                }
            }

            // A recycled row may come from a current item, so other rows clear its listener; for
            // the same reason every section below sets both visibilities.
            holder.icon.setOnClickListener(null)
            holder.icon.isClickable = false
        }

        if (!isCurrent) {
            var time = timeCache[location.time]
            if (time == null) {
                time = DateTimeFormatHelper.formatTime(location.time)
                timeCache[location.time] = time
            }
            holder.time.text = time
            holder.time.visibility = View.VISIBLE
        } else {
            holder.time.visibility = View.GONE
        }

        val desc = item.description
        if (desc.isNullOrBlank()) {
            holder.desc.visibility = View.GONE
        } else {
            holder.desc.text = desc
            holder.desc.visibility = View.VISIBLE
        }

        val appContext = context.applicationContext

        // distance, only shown when a current location is set
        if (!isCurrent && currentLocation != null) {
            var dist = distanceCache[item.id]
            // The text comes from the "length" extra read as a Float, not from currentLocation.
            // With no extra, nothing is cached and dist stays null, so the row shows empty text.
            if (dist == null && item.getExtra("length") != null) {
                val length = item.getExtra("length") as Float
                dist = UnitFormatter.formatShortDistance(length, unitsFormatter).formatWithUnit(appContext)
                distanceCache.put(item.id, dist)
            }
            holder.dist.text = dist
            holder.dist.visibility = View.VISIBLE
        } else {
            holder.dist.visibility = View.GONE
        }

        // coordinate
        if (!isCurrent) {
            var coords = coordCache[item.id]
            if (coords == null) {
                coords = coordinateFormatter.formatLocation(appContext, location)
                coordCache.put(item.id, coords)
            }
            holder.coord.text = coords
            holder.coord.visibility = View.VISIBLE
        } else {
            holder.coord.visibility = View.GONE
        }

        // elevation
        if (!isCurrent && item.hasElevation) {
            // Builds the localized elevation label, then ": " and the altitude formatted with
            // units.
            holder.elev.text = StringBuilder(context.getString(AppStrings.elevation))
                .append(": ")
                .append(UnitFormatter.formatAltitude(item.elevation, unitsFormatter).formatWithUnit(appContext))
                .toString()
            holder.elev.visibility = View.VISIBLE
        } else {
            holder.elev.visibility = View.GONE
        }

        // iconCloud id
        holder.iconCloud.visibility = if (item.iconCloudId != -1L) View.VISIBLE else View.GONE

        return convertView
    }
}
