/*
 * Builds and refreshes the value views of a trip-master bar from the state of a tracking service.
 * The constructor reads the coordinate preferences and fixes the list of selectable field types.
 * It then loads the field list for the preset and swaps each preset view for the view class the
 * factory wants for its type. updateAllViews copies a snapshot from the bound TrackingControl into
 * fields, then passes every shown or tagged view through updateView, which dispatches on view
 * class and field type. Field changes made through applyConfig, replaceFieldType or the
 * context-menu chooser set dirty, so savePrefs can write the list back under "tm_fields".
 */
package com.miberen.mapapp

import com.miberen.mapapp.ViewFactory as ItemViewFactory
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.location.Location
import android.os.RemoteException
import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.CourseView
import com.miberen.mapapp.views.LabeledView
import com.miberen.mapapp.views.SpeedView
import com.miberen.mapapp.views.ValueLabel
import common.CommonStrings
import app.routes.RouteStore
import lib.LibIds
import res.AppStrings
import res.AppStrings as LibStrings
import model.Altitude
import geo.LocationSource
import util.AscentDescent
import app.util.MenuFlags as BitUtils
import app.util.CompassRose
import app.util.UtmCoordinate as LatLon
import app.util.LocationProvider
import app.util.Logger
import app.util.Measurement
import app.util.MgrsConverter as MgrsFormatter
import com.miberen.mapapp.CoordFormatFactory as CoordFormatter
import com.miberen.mapapp.CoordinateProjection as Projection
import app.util.UnitFormatter
import app.util.UtmProjection
import app.util.userMessage as getErrorMessage
import com.miberen.mapapp.TrackSettings as RouteInfo
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Handles the creation and the update of views for the trip-master bar.
 *
 * @param clickListener OnClickListener to use as click action.
 *
 */
open class TripMasterController(ctx: Context, inflater: LayoutInflater,
    private var config: MapViewPreset, private val clickListener: View.OnClickListener?
) : View.OnCreateContextMenuListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null until setService is called; while it is null, readServiceState leaves every snapshot
     * field at its previous value and sendServiceCommand returns at once.
     */
    private var trackingService: TrackingService.TrackingControl? = null
    /**
     * Raw flag word from the service. readServiceState tests bits of it with BitUtils.hasFlag, and
     * updateCourseView applies orientation only while it is non-zero.
     */
    private var statusFlags = 0

    private var satellitesInUse = 0
    private var gpsStatus = 0
    /**
     * Snapshot fields filled by readServiceState, each shown by one branch of setValueForType.
     * Some hold a getter other than their name suggests: precision holds getAverageSpeed, altitude
     * holds getOdometer, ascent holds getRecordedDistance, verticalSpeed holds getCurrentAltitude
     * and temperature holds getRemainingDistance.
     */
    private var speed = 0f
    private var verticalSpeed = 0f
    private var heading = 0f
    private var power = 0f
    private var calories = 0f
    private var temperature = 0.0
    private var elevationGain = 0f
    private var precision = 0f
    private var altitude = 0.0
    private var declination = 0f
    /**
     * Altitude value with a reference, shown by type 8; while null, that field shows "--".
     */
    private var satelliteInfo: Altitude? = null

    private var ascent = 0f
    /**
     * Refreshed only while destinationSet is true; otherwise it keeps the value from the last pass
     * in which the flag was set.
     */
    private var destinationDistance = 0.0
    private var elevation = 0.0

    /**
     * Set when fieldTypes has changed since it was last stored. savePrefs writes only while this
     * is true and then clears it. replaceFieldTypes also clears it, because the new list came from
     * the new preset's own storage.
     */
    private var dirty = false

    /**
     * Field type to view, in insertion order, which is the bar order. Being a map, it holds at
     * most one view per type. Its key set is also what getEnabledKeys returns.
     */
    private var viewsByType = LinkedHashMap<Int, View>()
    /**
     * Per-view Measurement passed into the UnitFormatter calls for that view. Entries are created
     * in replaceFieldsFromConfig.
     */
    private val unitLabels = HashMap<View, Measurement>()
    /**
     * Extra views registered from outside with a field type, keyed by view. updateAllViews
     * refreshes them after the bar's own views.
     */
    private val viewTags = HashMap<View, Int>()
    private var courseToDestination = 0f
    private var destinationMeasurement: Measurement? = null
    private var elapsedTime = 0L
    private var remainingTime = 0L
    private var routeName: String? = null
    private var deltaInfo: RouteInfo? = null

    /**
     * Route whose profile was last loaded into the elevation view. The value -1 means none has
     * been loaded, so the first valid routeId always triggers a load.
     */
    private var lastRouteId = -1L

    /**
     * The route-id for the elevation profile view
     */
    private var routeId = -1L

    /**
     * Copied from a status-flag test in readServiceState. It gates the destination reads there and
     * the destination arrow in updateCourseView.
     */
    private var destinationSet = false
    private var elevationSet = false
    /**
     * Recomputed at the start of each updateAllViews. Types 7, 8, 23, 40, 41 and the projected
     * types rewrite their text only when it is true, so otherwise they keep their old text.
     */
    private var locationChanged = false
    /**
     * Coordinates of the last location that counted as changed. They start at 0.0, so the first
     * location anywhere other than exactly 0,0 counts as a change.
     */
    private var lastLatitude = 0.0
    private var lastLongitude = 0.0
    private var lastLocation: Location? = null

    // Containers for all the available group views.
    private val firstGroupFields: ArrayList<Int>? = null
    private val secondGroupFields: ArrayList<Int>? = null
    private val thirdGroupFields: ArrayList<Int>? = null
    private val fourthGroupFields: ArrayList<Int>? = null
    /**
     * Cache of the chooser groups, built by getGroups.
     */
    private var labelGroups: ArrayList<FieldGroup>? = null
    /**
     * Every field type the chooser may offer: a fixed list plus any extra types from
     * MapAppSpecificsProvider, appended in init.
     */
    private val trackedTypes: ArrayList<Int>
    /**
     * Types for which isTrackedType is true. Only views of these types get the reset entry in the
     * context menu.
     */
    private val enabledFields: List<Int>
    /**
     * Field types in bar order, paired by index with config.getViews().
     */
    private val fieldTypes = ArrayList<Int>()
    /**
     * Rebuilt from coordFormat and coordRef by updateCoordFormat and used by type 23. While null,
     * type 23 shows a null value.
     */
    private var coordinateFormat: CoordinateFormatter? = null
    private var orientation: LocationSource? = null

    private val appContext: Context = ctx.applicationContext

    /**
     * Decides the view class and value-adjust mode for each type, and creates replacement views.
     */
    private val viewFactory = ItemViewFactory(inflater)

    /**
     * Fills cachedLatLon for updateLatLonView. The same target object is reused on each call.
     */
    private val coordinateConverter = UtmProjection()
    private val cachedLatLon = LatLon()
    /**
     * Key of the coordinate format for type 23. It is overwritten from preferences in init and
     * whenever the preference changes.
     */
    private var coordFormat = "pref_def_coords_latlon"

    /**
     * Formats type 41. Its separator is set to a single space in init.
     */
    private val coordinateFormatter = MgrsFormatter()
    private var coordRef = "epsg:4326"
    /**
     * Created once from the first non-null location passed to getLocationInfo. After that it is
     * kept, because getLocationInfo builds it only while it is null.
     */
    private var cachedLocationInfo: AscentDescent? = null
    /**
     * The Projection instance is fetched on the first use of coordFormatter, not at construction.
     */
    private val resolver = lazy { Projection.getInstance() }
    private val coordFormatter: Projection
        get() = resolver.value
    /**
     * One formatter per projected type, created by setUnitText when the view is bound.
     * setFormattedField shows "--" for a type that has none.
     */
    private val fieldFormatters = HashMap<Int, CoordinateFormatter>()

    init {
        // The space separator keeps the type 41 text on one line, unlike the projected types,
        // which break with "\n".
        coordinateFormatter.setSeparator(" ")

        // read default coordinate format/reference
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // A missing preference falls back to the same default the field already has, so the field
        // is never left null.
        prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")?.also {
            coordFormat = it
        }
        prefs.getString("pref_def_coord_ref", "epsg:4326")?.also {
            coordRef = it
        }

        // register as change listener
        prefs.registerOnSharedPreferenceChangeListener(this)

        // The order here sets the order of getUnusedFieldIds and so of the chooser entries before
        // sorting.
        trackedTypes = arrayListOf(
            1, 2, 3, 22, 4, 23, 40, 41, 7, 8, 9, 28, 10, 33, 24, 26, 12, 14, 15, 16, 32, 34, 19,
            18, 50, 51, 52, 71
        )

        enabledFields = listOf(2, 3, 4)
        val provider = MapAppSpecificsProvider.getInstance(ctx)
        val extraFields = provider.getExtraFieldTypes()
        // Extra types are appended after the fixed ones. Duplicates are not filtered out.
        if (extraFields != null && extraFields.isNotEmpty()) {
            for (id in extraFields) {
                trackedTypes.add(id)
            }
        }

        // setup the field types and views...
        fieldTypes.clear()
        // loadFieldList prefers a saved "tm_fields" string over the preset's own field list.
        fieldTypes.addAll(loadFieldList(config))
        // Pairs views and types by index. With 5 views and 3 types, only the first 3 views get
        // entries.
        replaceFieldsFromConfig(config.getViews(), fieldTypes)

        // Each kept view gets its labels and placeholder text before the first update, and its
        // button gets the click listener.
        for (type in viewsByType.keys) {
            viewsByType[type]?.let { view ->
                bindView(view, type)
                bindClickListener(view)
            } ?: run {
                Logger.d("No view found for type $type !!!")
            }
        }
    }

    /**
     * Copies all service values in one pass. A RemoteException stops the copy part way, so fields
     * read before it hold new values and the rest keep those from the previous pass.
     */
    private fun readServiceState() {
        try {
            trackingService?.also {
                statusFlags = it.getStatusFlags()
                speed = it.getSpeed()
                precision = it.getAverageSpeed()
                altitude = it.getOdometer()
                ascent = it.getRecordedDistance()
                satelliteInfo = it.getAltitudeInfo()
                heading = it.getHeading()
                orientation = it.getOrientation()
                verticalSpeed = it.getCurrentAltitude()
                elevationGain = it.getElevationGain()
                declination = it.getDeclination()
                lastLocation = it.getLastLocation()
                elapsedTime = it.getElapsedTime()
                remainingTime = it.getRemainingTime()

                // bit masks of the service status flags
                destinationSet = BitUtils.hasFlag(statusFlags, 3584)
                // Destination fields are read only while this flag test passes; otherwise they
                // keep their previous values.
                if (destinationSet) {
                    destinationDistance = it.getDestinationDistance()
                    courseToDestination = it.getCourseToDestination()
                    routeName = it.getRouteName()
                    // The measurement is built here once per pass, so type 14 and updateCourseView
                    // show the same value without formatting it again.
                    destinationMeasurement = UnitFormatter.formatDistanceValue(destinationDistance, false, null)
                    temperature = it.getRemainingDistance()
                    deltaInfo = it.getDeltaInfo()

                    // elevationSet is tested only inside the destination branch. When
                    // destinationSet is false, it keeps its last value.
                    elevationSet = BitUtils.hasFlag(statusFlags, 3072)
                    if (elevationSet) {
                        routeId = it.getRouteId()
                        elevation = it.getRemainingAscent()
                    }
                }
            }

        } catch (e: RemoteException) {
            Logger.e(e)
        }
    }

    /**
     * Registers a view outside the bar for updates as the given field type. Tagging the same view
     * again replaces its type.
     */
    fun tagView(view: View, fieldId: Int) {
        synchronized(viewTags) {
            viewTags[view] = fieldId
        }
    }

    fun untagView(view: View) {
        synchronized(viewTags) {
            viewTags.remove(view)
        }
    }

    /**
     * Rebuilds viewsByType from the views list and the types list. Any view whose class differs
     * from the one the factory wants for its type is swapped in place, both in the list and in the
     * layout.
     */
    private fun replaceFieldsFromConfig(views: ArrayList<View>, fieldTypes: ArrayList<Int>) {
        viewsByType.clear()

        val end = views.size.coerceAtMost(fieldTypes.size)
        for (i in 0 until end) {
            val type = fieldTypes[i]
            var view = views[i]

            // replace views, if needed
            val viewCls = viewFactory.getViewClass(type)
            // A matching class means the view can be reused as it is; only a mismatch costs a new
            // view.
            if (viewCls != view.javaClass) {
                val newView = viewFactory.createView(appContext, type)
                // When views is config.getViews(), this write already puts the new view in the
                // list, so the search for the old view in replaceView finds nothing there.
                views[i] = newView

                replaceView(view, newView)
                view = newView
            }

            viewsByType[type] = view
            // Each view gets a fresh Measurement, which its formatting calls reuse.
            unitLabels[view] = Measurement()
        }
    }

    /**
     * Puts the new view at the place of the old one in the parent and in the config's view list.
     */
    @Synchronized
    private fun replaceView(oldView: View, newView: View) {
        // The old view must be attached to a ViewGroup; the cast throws if it has no parent.
        val parent = oldView.parent as ViewGroup
        val index = parent.indexOfChild(oldView)
        // Copying id and background keeps lookups by id and the look of the slot unchanged.
        newView.id = oldView.id
        newView.background = oldView.background
        // Adding at the old index before removing keeps the slot's position and layout params.
        parent.addView(newView, index, oldView.layoutParams)
        parent.removeView(oldView)
        bindClickListener(newView)

        // Locked on the list so that the index lookup and the swap happen together.
        synchronized(config.getViews()) {
            val viewIndex = config.getViews().indexOf(oldView)
            if (viewIndex != -1) {
                config.getViews().removeAt(viewIndex)
                config.getViews().add(viewIndex, newView)
            }
        }
    }

    @Synchronized
    fun applyConfig(config: MapViewPreset) {
        // Loads the new preset's saved or default field list, then swaps views to match it.
        replaceFieldTypes(config, loadFieldList(config))
    }

    @Synchronized
    fun replaceFieldType(oldType: Int, newType: Int) {
        // Replacing a type with itself does nothing and does not mark the list dirty.
        if (oldType == newType) return

        // Only the first slot holding oldType changes. If oldType is not shown, no view changes,
        // but the views are still refreshed and the list is marked dirty.
        val index = this.fieldTypes.indexOf(oldType)
        if (index != -1) {
            this.fieldTypes[index] = newType
            val oldView = viewsByType.remove(oldType)
            oldView?.also { ov ->
                if (ov.javaClass == viewFactory.getViewClass(newType)) {
                    viewsByType[newType] = ov
                    bindView(ov, newType)
                } else {
                    val newView = viewFactory.createView(appContext, newType)
                    replaceView(ov, newView)
                    viewsByType[newType] = newView
                    bindView(newView, newType)
                }
            } ?: Logger.d("the used view was null !!!")
        }

        // Refreshes at once so the new field shows live data, and marks the list for savePrefs.
        updateAllViews()
        dirty = true
    }

    /**
     * If different than before, update field types and replace existing with new views.
     */
    @Synchronized
    private fun replaceFieldTypes(preset: MapViewPreset, fieldTypes: ArrayList<Int>) {
        // The new list must have as many types as there are views, because slots are paired by
        // position.
        val keys = viewsByType.keys
        if (keys.size != fieldTypes.size) {
            throw IllegalArgumentException("The given configuration does not have the same amount of views (${keys.size} != ${fieldTypes.size})!")
        }
        // Pending changes of the current preset are saved before switching, since savePrefs writes
        // under the current config's prefs name.
        if (preset.getPrefsName() != config.getPrefsName()) {
            savePrefs()
        }
        val typesCount = fieldTypes.size
        val refreshedViewMap = LinkedHashMap<Int, View>()
        for (i in 0 until typesCount) {
            // Old and new types are paired by index. For example, an old list [1, 3, 4] and a new
            // list [1, 9, 4] change only slot 1.
            val oldType = this.fieldTypes[i]
            val newType = fieldTypes[i]

            val ov = viewsByType.remove(oldType)

            if (oldType != newType) {
                // A changed slot must have a view for its old type, or the !! throws.
                if (ov!!.javaClass == viewFactory.getViewClass(newType)) {
                    refreshedViewMap[newType] = ov
                    bindView(ov, newType)
                } else {
                    val newView = viewFactory.createView(appContext, newType)
                    replaceView(ov, newView)
                    refreshedViewMap[newType] = newView
                    bindView(newView, newType)
                }
            } else {
                ov?.also {
                    refreshedViewMap[newType] = ov
                }
            }
        }
        this.fieldTypes.clear()
        this.fieldTypes.addAll(fieldTypes)
        // The new map replaces the old one, so key order follows the new list.
        viewsByType = refreshedViewMap

        config = preset
        // Marked clean because the list just loaded matches what the new preset already stores.
        dirty = false
    }

    /**
     * Without a listener nothing is bound. Otherwise every view must contain a LibIds.button child
     * that is an ImageButton, or the cast throws.
     */
    private fun bindClickListener(view: View) {
        val listener = clickListener ?: return
        (view.findViewById<View>(LibIds.button) as ImageButton).setOnClickListener(listener)
    }

    /**
     * Locked on the view so binding does not interleave with other work done under the same lock.
     */
    private fun bindView(view: View, key: Int) {
        synchronized(view) {
            // A SpeedView only gets a unit label, taken from formatting a zero distance with its
            // Measurement.
            if (view is SpeedView) {
                val measurement = UnitFormatter.formatDistance(0.0, unitLabels[view])
                view.setUnitLabel(measurement.getUnitString(appContext))

            } else {
                if (view is LabeledView) {
                    setLabelText(view, key)
                }

                if (view is ValueLabel) {
                    resetViewState(view, key)
                }
            }
        }
    }

    /**
     * Blanks the unit text, sets the text style and fitting for the value, and shows "--". It then
     * sets the unit text for the type and fills the types whose value can be computed right away.
     */
    private fun resetViewState(c: ValueLabel, type: Int) {
        val unitView = c.unitView
        unitView?.text = ""
        val valueView = c.valueView as AdjustingTextView

        valueView.setTypeface(Typeface.DEFAULT_BOLD)
        // Mode 0 lets the text wrap; mode 1 keeps it on one scrolling line with a middle ellipsis.
        // Any other mode leaves the view's setting as it was.
        when (viewFactory.getValueAdjustMode(type)) {
            0 -> valueView.setHorizontallyScrolling(false)

            1 -> {
                valueView.setEllipsize(TextUtils.TruncateAt.MIDDLE)
                valueView.setHorizontallyScrolling(true)
            }
        }
        // Placeholder that stays until the first update writes a value.
        valueView.text = "--"

        when (type) {
            8 -> c.unitView?.text = ProviderNames.getLabel("gps")

            10 -> {
                unitView?.setText(appContext.getString(AppStrings.unitTime))
                c.setTypicalValueViewTextLength(5)
            }

            // Type 23 needs a formatter before it can show anything, so one is built here and the
            // value is filled at once.
            23 -> {
                updateCoordFormat(c)
                updateDestinationView(c)
            }

            33 -> unitView?.setText(appContext.getString(AppStrings.unitTime))

            40 -> {
                c.unitView?.text = "m/WGS84"

                updateLatLonView(c)
            }

            41 -> {
                c.unitView?.text = "m/WGS84"

                updateGridView(c)
            }

            // Types 50 and 51 fall back to the last known device location when no AscentDescent is
            // cached yet.
            50 -> {
                unitView?.setText(appContext.getString(AppStrings.unitTimeOfDay))
                if (cachedLocationInfo == null) {
                    loadLastLocationInfo()
                }
                cachedLocationInfo?.also {
                    valueView.text = it.getUpText()
                }
            }

            51 -> {
                unitView?.setText(appContext.getString(AppStrings.unitTimeOfDay))
                if (cachedLocationInfo == null) {
                    loadLastLocationInfo()
                }
                cachedLocationInfo?.also {
                    valueView.text = it.getDownText()
                }
            }

            56, 57, 58 -> unitView?.setText(appContext.getString(AppStrings.unitTime))

            60 -> c.unitView?.setText("Watt")
            61 -> c.unitView?.setText("Cals")
            63 -> c.unitView?.setText("#")

            70 -> unitView?.setText(appContext.getString(AppStrings.unitTime))
            71 -> unitView?.setText(appContext.getString(AppStrings.unitTime))

            // Projected types create their formatter in setUnitText and then fill their value
            // straight away. Reflection-style failures are logged, and the view keeps "--".
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 -> {
                try {
                    setUnitText(c, type)
                    setFormattedField(c, type)
                } catch (e: IllegalAccessException) {
                    Logger.e(e)
                } catch (e: InstantiationException) {
                    Logger.e(e)
                }
            }
        }
    }

    /**
     * Callers use it for its effect: through getLocationInfo it fills cachedLocationInfo when a
     * last known location exists.
     */
    private fun loadLastLocationInfo(): AscentDescent? {
        val aLoc = LocationProvider.getLastKnownLocation(appContext)
        return aLoc?.let {
            getLocationInfo(it)
        }
    }

    /**
     * Builds the cache only when it is empty and a location is given. Otherwise it returns the
     * existing cache, which may be null.
     */
    private fun getLocationInfo(loc: Location?): AscentDescent? {
        if (cachedLocationInfo == null && loc != null) {
            cachedLocationInfo = AscentDescent(loc)
        }
        return cachedLocationInfo
    }

    /**
     * Builds the unit text as label/epsg:code, or label/description when the projection has no
     * code. For example, a label "m" with code N gives "m/epsg:N". Without a label, the text
     * starts at "epsg:" with no slash.
     */
    private fun setUnitText(c: ValueLabel, type: Int) {
        coordFormatter.ensureLoaded(type)

        if (!fieldFormatters.containsKey(type)) {
            fieldFormatters[type] = CoordFormatter.ProjectedCoordFormatter(appContext, type)
        }

        val sb = StringBuilder()
        coordFormatter.getUnitLabel(type)?.also { sb.append(it) }

        // An EPSG code takes precedence; the description is used only when no code exists.
        coordFormatter.getEpsgCode(type)?.also {
            if (sb.length > 0) sb.append("/")
            sb.append("epsg:").append(it)
        } ?: coordFormatter.getDescription(type)?.also {
            if (sb.length > 0) sb.append("/")
            sb.append(it)
        }

        c.unitView?.text = sb.toString()
    }

    /**
     * Refreshes all views whatever the direction value is.
     */
    fun onServiceChanged(direction: Int) {
        updateAllViews()
    }

    fun setService(service: TrackingService.TrackingControl) {
        this.trackingService = service
    }

    /**
     * A saved "tm_fields" string wins; the preset's own field list is used only when nothing has
     * been saved.
     */
    private fun loadFieldList(preset: MapViewPreset): ArrayList<Int> {
        val configStr = getPrefs(preset).getString("tm_fields", null) ?: return preset.getFields()
        return parseFieldList(configStr)
    }

    private fun parseFieldList(configStr: String?): ArrayList<Int> =
            ArrayList<Int>().apply {
                // An empty string yields an empty list. Trailing empty parts are dropped, so
                // "1;3;" gives [1, 3]. A non-numeric entry or an empty middle entry makes parseInt
                // throw a NumberFormatException.
                if (configStr != null && configStr.isNotEmpty()) {
                    val arr = configStr.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (str in arr) {
                        val tmType = Integer.parseInt(str)
                        add(tmType)
                    }
                }
            }

    /**
     * Each preset has its own private preferences file, named by getPrefsName.
     */
    private fun getPrefs(preset: MapViewPreset): SharedPreferences {
        return appContext.getSharedPreferences(preset.getPrefsName(), Context.MODE_PRIVATE)
    }

    fun getConfig(): MapViewPreset {
        return config
    }

    /**
     * Takes the field list from the preset as it is. The call does nothing when that list is empty
     * or shorter than the view list, so every view keeps a type.
     */
    @Synchronized
    fun syncFields() {
        val views = config.getViews()
        val fieldTypes = config.getFields()
        if (fieldTypes.isEmpty() || fieldTypes.size < views.size) return

        this.fieldTypes.clear()
        this.fieldTypes.addAll(fieldTypes)

        replaceFieldsFromConfig(views, fieldTypes)
        for ((key, view) in viewsByType) {
            bindView(view, key)
        }
        dirty = true
    }

    /**
     * Writes the types joined by ";", so [1, 3, 4] becomes "1;3;4", which parseFieldList reads
     * back as the same list.
     */
    fun savePrefs() {
        if (!dirty) return

        val prefs = getPrefs(config)
        val sb = StringBuilder()
        val typeCount = fieldTypes.size
        var currentIdx = 0
        for (type in fieldTypes) {
            sb.append(type.toString())
            // The separator goes only between entries, so no trailing ";" is written.
            if (currentIdx < typeCount - 1) sb.append(";")
            ++currentIdx
        }
        val editor = prefs.edit()
        editor.putString("tm_fields", sb.toString())
        // apply() writes in the background; the in-memory preferences see the new value at once.
        editor.apply()
        dirty = false
    }

    /**
     * A read-only view of trackedTypes, including any extra types from the provider.
     */
    fun getFieldTypes(): Collection<Int> {
        return Collections.unmodifiableCollection(trackedTypes)
    }

    /**
     * When enabledOnly is true, the groups are rebuilt every time and hold only tracked types not
     * shown in the bar. When it is false, the cached groups are reused once built. The cache keeps
     * whichever list was built last.
     */
    fun getGroups(ctx: Context, enabledOnly: Boolean): ArrayList<FieldGroup> {
        if (labelGroups == null || enabledOnly) {
            labelGroups = ArrayList()

            // A null key set means no filtering in selectEnabled.
            val enabledKeys = if (enabledOnly) getEnabledKeys() else null
            addGroup(ctx.getString(AppStrings.groupLocation), filterFirstGroup(enabledKeys))
            addGroup(ctx.getString(AppStrings.groupTrip), filterSecondGroup(enabledKeys))
            // The third group's title joins two strings with " / ".
            addGroup(ctx.getString(AppStrings.groupDestination) + " / " + ctx.getString(CommonStrings.route),
                filterThirdGroup(enabledKeys)
            )
            addGroup(ctx.getString(AppStrings.groupCoordinates), filterFourthGroup(enabledKeys))
        }

        return labelGroups!!
    }

    /**
     * Lists tracked types that no view currently shows, in trackedTypes order, for the field
     * chooser.
     */
    private fun getUnusedFieldIds(): ArrayList<Int> {
        val filtered = ArrayList<Int>()
        val enabledKeys = getEnabledKeys()
        for (key in trackedTypes) {
            if (!enabledKeys.contains(key)) filtered.add(key)
        }
        return filtered
    }

    /**
     * Ids not in trackedTypes are dropped by selectEnabled. For example, 30 and 31 in the third
     * group appear only if the provider adds them as extra types.
     */
    private fun filterFirstGroup(enabledIds: Set<Int>?): ArrayList<Int> =
            selectGroupFields(
                firstGroupFields,
                intArrayOf(7, 8, 9, 28, 19, 18, 4, 1, 3, 22, 33, 71, 50, 51, 52),
                enabledIds
            )

    private fun filterSecondGroup(enabledIds: Set<Int>?): ArrayList<Int> =
            selectGroupFields(secondGroupFields, intArrayOf(2, 26, 10, 24), enabledIds)

    private fun filterThirdGroup(enabledIds: Set<Int>?): ArrayList<Int> =
            selectGroupFields(
                thirdGroupFields,
                intArrayOf(14, 15, 16, 12, 31, 32, 34, 56, 57, 30),
                enabledIds
            )

    private fun filterFourthGroup(enabledIds: Set<Int>?): ArrayList<Int> =
            selectGroupFields(
                fourthGroupFields,
                intArrayOf(23, 41, 40, 100000, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992),
                enabledIds
            )

    /**
     * The cached list is used only when it exists and no filter is asked for.
     */
    private fun selectGroupFields(cachedFields: ArrayList<Int>?, ids: IntArray, enabledIds: Set<Int>?): ArrayList<Int> =
            if (cachedFields == null || enabledIds != null) selectEnabled(ids, enabledIds) else cachedFields

    /**
     * Keeps the order of ids. An id passes when it is tracked and, if a filter is given, not in
     * it.
     */
    private fun selectEnabled(
        ids: IntArray, enabledIds: Set<Int>?): ArrayList<Int> {
        val groupFields = ArrayList<Int>()
        for (id in ids) {
            if (trackedTypes.contains(id) && (enabledIds == null || !enabledIds.contains(id))) {
                groupFields.add(id)
            }
        }
        return groupFields
    }

    /**
     * Empty groups are left out, and labels inside a group are sorted by text.
     */
    private fun addGroup(name: String, tmFields: ArrayList<Int>) {
        if (tmFields.isNotEmpty()) {
            val labels = buildLabels(appContext, tmFields)
            Collections.sort(labels, LabelComparator())
            labelGroups?.add(FieldGroup(name, labels))
        }
    }

    /**
     * Returns the field types of the shown views.
     */
    fun getEnabledKeys(): Set<Int> {
        // Returns the map's live key set, not a copy. After replaceFieldTypes installs a new map,
        // a set returned earlier no longer follows the shown fields.
        return viewsByType.keys
    }

    /**
     * Types 18 and 19 show a compass-points label in their unit view. They, 22 and 64 get an empty
     * title; every other type takes its title from labelFor.
     */
    private fun setLabelText(a: LabeledView, type: Int) {
        if (type == 18 || type == 19) {
            a.unitView?.text = CompassRose.getPointsLabel(appContext, UnitFormatter.getCompassPointsSetting())
        }
        val label = when (type) {
            18, 19, 22, 64 -> ""
            else -> labelFor(appContext, type)
        }
        a.labelView.text = label
    }

    /**
     * Only writes when bottomLeftIconView is a TextView. The default empty text clears it.
     */
    private fun setBottomLeftText(c: ValueLabel, text: String = "") {
        (c.bottomLeftIconView as? TextView)?.also {
            it.setText(text)
        }
    }

    /**
     * Writes one field's value from the snapshot. Placeholders are used when a source is missing,
     * and location-based fields skip the write when the location has not moved.
     */
    private fun setValueForType(type: Int, c: ValueLabel) {
        when (type) {
            1 -> c.setValue(UnitFormatter.formatSpeed(speed, false, true, unitLabels[c]))

            // A non-positive average shows "--" instead of a zero speed.
            2 -> if (precision > 0.0f) {
                c.setValue(UnitFormatter.formatSpeed(precision, false, true, unitLabels[c]))
            } else {
                c.setValue("--")
            }

            3 -> c.setValue(UnitFormatter.formatDistance(altitude, unitLabels[c]))

            4 -> c.setValue(UnitFormatter.formatAltitude(verticalSpeed, unitLabels[c]))

            7 -> {
                // When the location is unchanged, the accuracy text from the last change stays on
                // screen.
                if (locationChanged) {
                    lastLocation?.apply {
                        c.setValue(UnitFormatter.formatAccuracy(accuracy, unitLabels[c]))
                        setBottomLeftProvider(c, this)
                    } ?: run {
                        c.setValue("--")
                        setBottomLeftText(c)
                    }
                }
            }

            8 -> {
                if (locationChanged) {
                    satelliteInfo?.also { info ->
                        val referenceLabel = info.getReference().getLabel(appContext)
                        c.setValue(UnitFormatter.formatGpsAltitude(info.getValue(), unitLabels[c]))
                        setBottomLeftText(c, ProviderNames.getLabel(lastLocation?.provider) + "/" + referenceLabel)
                    } ?: run {
                        c.setValue("--")
                        setBottomLeftText(c)
                    }
                }
            }

            9 -> c.setValue(UnitFormatter.formatHeadingDegrees(heading))

            // The value -1 marks an elapsed time the service has not set.
            10 -> if (elapsedTime != -1L) {
                c.setValue(UnitFormatter.formatDuration(elapsedTime, unitLabels[c]))
            } else {
                c.setValue("--")
            }

            12 -> c.setValue(routeName ?: "--")

            14 -> {
                val measurement = destinationMeasurement
                if (measurement != null) {
                    c.setValue(measurement)
                } else {
                    c.setValue("--")
                }
            }

            // A result in degrees is shown as its formatted string; other units go through the
            // Measurement overload.
            15 -> {
                val measurement = UnitFormatter.formatDirection(courseToDestination, unitLabels[c])
                if (Measurement.Unit.DEGREES == measurement.getUnit()) {
                    c.setValue(measurement.toFormattedString(appContext))
                } else {
                    c.setValue(measurement)
                }
            }

            21 -> c.setValue(UnitFormatter.formatDeclination(declination, unitLabels[c]))

            23 -> if (locationChanged) updateDestinationView(c)

            24 -> c.setValue(UnitFormatter.formatAltitude(elevationGain, unitLabels[c]))

            26 -> c.setValue(UnitFormatter.formatDistance(ascent.toDouble(), unitLabels[c]))

            28 -> c.setValue(UnitFormatter.formatHeadingCardinal(heading))

            32 -> c.setValue(UnitFormatter.formatDistanceValue(temperature, false, unitLabels[c]))

            // The age is the current time minus the fix time, clamped at 0. A fix taken 1500 ms
            // ago shows 1500 ms. It updates on every pass, moved or not.
            33 -> {
                lastLocation?.also {
                    val now = System.currentTimeMillis()
                    val time = Math.max(now - it.time, 0L)
                    c.setValue(UnitFormatter.formatDuration(time, unitLabels[c]))

                    setBottomLeftProvider(c, it)
                } ?: run {
                    c.setValue("--")
                    setBottomLeftText(c)
                }
            }

            34 -> c.setValue(UnitFormatter.formatDistanceValue(elevation, false, unitLabels[c]))

            40 -> if (locationChanged) updateLatLonView(c)

            41 -> if (locationChanged) updateGridView(c)

            // Types 50 to 52 share one AscentDescent, built from the first location available.
            50 -> {
                if (cachedLocationInfo == null) {
                    getLocationInfo(lastLocation)
                }
                cachedLocationInfo?.also {
                    c.setValue(it.getUpText())
                }
            }

            51 -> {
                if (cachedLocationInfo == null) {
                    getLocationInfo(lastLocation)
                }
                cachedLocationInfo?.also {
                    c.setValue(it.getDownText())
                }
            }

            52 -> {
                if (cachedLocationInfo == null) {
                    getLocationInfo(lastLocation)
                }
                cachedLocationInfo?.also {
                    updateTurnView(c, it)
                }
            }

            // Shows "--" when there is no delta info or it is not valid. The bottom-left marker
            // appears only in TimeDelta mode.
            56 -> {
                deltaInfo.takeIf {
                    it != null && it.isValid()
                }?.also {
                    c.setValue(UnitFormatter.formatTime(it.getEta(), unitLabels[c]))
                    setBottomLeftText(c, if (it.getMode() == RouteInfo.SpeedMode.TimeDelta) "\u0394" else "")
                } ?: run {
                    c.setValue("--")
                }
            }

            57 -> {
                deltaInfo.takeIf {
                    it != null && it.isValid()
                }?.also {
                    c.setValue(UnitFormatter.formatDuration(it.getTimeRemaining(), unitLabels[c]))
                    setBottomLeftText(c, if (it.getMode() == RouteInfo.SpeedMode.TimeDelta) "\u0394" else "")
                } ?: run {
                    c.setValue("--")
                }
            }

            // Zero or negative remaining time shows "--".
            58 -> if (remainingTime > 0L) {
                c.setValue(UnitFormatter.formatDuration(remainingTime, unitLabels[c]))
            } else {
                c.setValue("--")
            }

            60 -> c.setValue(power.roundToInt().toString())

            61 -> c.setValue(calories.roundToInt().toString())

            62 -> c.setValue(gpsStatusText(gpsStatus))

            63 -> c.setValue(satellitesInUse.toString())

            70 -> c.setValue(UnitFormatter.formatTime(System.currentTimeMillis(), unitLabels[c]))

            71 -> {
                lastLocation?.also {
                    c.setValue(UnitFormatter.formatTime(it.time, unitLabels[c]))

                } ?: run {
                    c.setValue("--")
                }
            }

            // Projected coordinates are reformatted only when the location has moved.
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 -> {
                if (locationChanged) {
                    setFormattedField(c, type)
                }
            }
        }
    }

    private fun setBottomLeftProvider(c: ValueLabel, it: Location) {
        setBottomLeftText(c, ProviderNames.getLabel(it.provider))
    }

    /**
     * Recreates the type 23 formatter from the current format and reference preferences, and shows
     * its unit label if it has one.
     */
    private fun updateCoordFormat(c: ValueLabel) {
        coordinateFormat = CoordFormatter.createFormatter(appContext, coordFormat, coordRef)
        coordinateFormat?.getUnitLabel(appContext)?.also {
            c.unitView?.text = it
        }
    }

    /**
     * Loads the full profile once per new route id; on all other passes it only moves the
     * elevation marker. For example, routeId 7 loads on its first pass, and later passes with 7
     * call setElevation.
     */
    private fun updateElevationProfile(view: ElevationProfileView) {
        if (elevationSet && routeId != -1L && routeId != lastRouteId) {
            lastRouteId = routeId

            val store = RouteStore.getInstance(appContext)
            // The store must hold the route for the id, or the !! throws.
            val route = store.getRoute(routeId)!!
            if (route.hasPoints()) {
                val points: ArrayList<*>?
                if (route.isTrack()) {
                    points = store.getContour(routeId)
                } else {
                    points = store.getRoutePoints(routeId)

                }
                if (points != null) {
                    view.setProfile(points, null)
                }
            }

        } else {
            view.setElevation(appContext, elevation)
            view.invalidate()
        }
    }

    /**
     * Shows the last location in the current coordinate format. With no location, it shows "--"
     * and clears the provider text.
     */
    private fun updateDestinationView(c: ValueLabel) {
        lastLocation?.apply {
            val text = coordinateFormat?.formatLocation(this)
            c.setValue(text)

            setBottomLeftProvider(c, this)
        } ?: run {
            c.setValue("--")
            setBottomLeftText(c)
        }
    }

    /**
     * Acts only when a type 23 view is shown and a formatter exists. It locks on the current
     * formatter, which updateCoordFormat then replaces.
     */
    private fun refreshCoordinateViews() {
        coordinateFormat?.also {
            synchronized(it) {
                viewsByType[23]?.also {
                    val c = it as ValueLabel
                    updateCoordFormat(c)
                    updateDestinationView(c)
                }
            }
        }
    }

    /**
     * destinationMeasurement is set together with destinationSet in readServiceState, so it is
     * non-null here whenever the flag is true.
     */
    private fun updateCourseView(k: CourseView) {
        if (destinationSet) {
            k.setCourseToDestination(courseToDestination)
            k.setDistanceLabel(destinationMeasurement!!)
            k.setDestinationVisible(true)
        } else {
            k.setDestinationVisible(false)
            (k as View).invalidate()
        }

        // Orientation is applied only to views without a fixed orientation and only while some
        // status flag is set. An animating view is not redrawn here.
        if (!k.hasFixedOrientation() && statusFlags != 0) {
            orientation?.also {
                k.setOrientation(it)
                if (!k.isAnimating()) {
                    (k as View).invalidate()
                }
            }
        }
    }

    /**
     * A location the formatter rejects shows the conversion error text. In that case the provider
     * text is not updated.
     */
    private fun updateGridView(c: ValueLabel) {
        lastLocation?.apply {
            try {
                c.setValue(coordinateFormatter.formatLocation(this))

                setBottomLeftProvider(c, this)
            } catch (e: IllegalArgumentException) {
                c.setValue(appContext.getString(LibStrings.conversionError))
            }

        } ?: run {
            c.setValue("--")
            setBottomLeftText(c)
        }
    }

    /**
     * Shows the up and down times on two lines of one field.
     */
    private fun updateTurnView(c: ValueLabel, times: AscentDescent) {
        val sb = StringBuilder()
        sb.append("\u2191 ").append(times.getUpText()).append("\n")
        sb.append("\u2193 ").append(times.getDownText())
        c.setValue(sb.toString())
    }

    /**
     * Writes the zone number, latitude band and rounded easting on the first line and the rounded
     * northing on the second. An easting of 500000.6 is shown as 500001.
     */
    private fun updateLatLonView(c: ValueLabel) {
        lastLocation?.apply {
            try {
                coordinateConverter.convert(this, cachedLatLon)
                val sb = StringBuilder()
                sb.append(cachedLatLon.zoneNumber).append(" ")
                sb.append(cachedLatLon.latitudeBand).append(" ")
                sb.append(cachedLatLon.easting.roundToLong()).append("\n")
                sb.append(cachedLatLon.northing.roundToLong())
                c.setValue(sb.toString())

                setBottomLeftProvider(c, this)
            } catch (e: IllegalArgumentException) {
                c.setValue(appContext.getString(LibStrings.conversionError))
            }
        } ?: run {
            c.setValue("--")
            setBottomLeftText(c)
        }
    }

    /**
     * Converts the snapshot speed to the view's speed value and redraws it.
     */
    private fun updateSpeedView(speedView: SpeedView) {
        speedView.setSpeed(UnitFormatter.toSpeedValue(speed))
        speedView.invalidate()
    }

    /**
     * Values 0 to 2 get fixed English text; any other value gets the fallback label.
     */
    private fun gpsStatusText(gpsStatus: Int): String {
        return when (gpsStatus) {
            0 -> "Out of service"
            1 -> "Unavailable"
            2 -> "Available"
            else -> appContext.getString(CommonStrings.fallbackLabel)
        }
    }

    /**
     * A type without a formatter shows "--". Conversion errors show the exception's user message
     * instead of a value.
     */
    private fun setFormattedField(c: ValueLabel, type: Int) {
        lastLocation?.apply {
            try {
                val text = fieldFormatters[type]?.formatWithSeparator(this, "\n") ?: "--"
                c.setValue(text)

                setBottomLeftProvider(c, this)
            } catch (e: IllegalArgumentException) {
                c.setValue(e.getErrorMessage())
            }
        } ?: run {
            c.setValue("--")
            setBottomLeftText(c)
        }
    }

    /**
     * The field type is mapped to a service command: type 2 sends 2, 3 sends 4 and 4 sends 1.
     * Other types send nothing. A RemoteException is logged.
     */
    fun sendServiceCommand(cmd: Int) {
        val service = trackingService ?: return

        try {
            when (cmd) {
                2 -> service.sendCommand(2)

                3 -> service.sendCommand(4)

                4 -> service.sendCommand(1)
            }

        } catch (e: RemoteException) {
            Logger.e(e)
        }

    }

    /**
     * The view's field type, or -1 when it is not shown in the bar, selects the command; -1 sends
     * nothing.
     */
    private fun sendServiceCommandFor(view: View) {
        sendServiceCommand(findFieldType(view))
    }

    /**
     * Cycle through all the views of this controller and update them.
     */
    fun updateAllViews() {
        // Reads the service first so every view in this pass formats the same snapshot.
        readServiceState()

        val location = lastLocation

        // Without a location, nothing counts as moved.
        locationChanged = location?.let {
            it.latitude != lastLatitude || it.longitude != lastLongitude
        } ?: false

        for ((key, view) in viewsByType) {
            try {
                updateView(key, view)

            } catch (e: RemoteException) {
                Logger.e(e)
            }
        }

        // viewTags maps view to type, so the arguments are passed swapped compared with
        // viewsByType.
        if (viewTags.isNotEmpty()) {
            for (entry in viewTags) {
                try {
                    updateView(entry.value, entry.key)

                } catch (e: RemoteException) {
                    Logger.e(e)
                }
            }
        }

        // The new position is stored only after all views have run, so each view in this pass sees
        // the same locationChanged.
        location?.takeIf { locationChanged }?.also {
            lastLongitude = location.longitude
            lastLatitude = location.latitude
        }
    }

    /**
     * Do a UI update for a single view.
     *
     * @param key  The field id.
     * @param view The view to update.
     */
    protected fun updateView(key: Int, view: View) {
        // ValueLabel is tested first, so a view that is also a LabeledView is filled through
        // setValueForType. Views of no known kind are just redrawn.
        if (view is ValueLabel) {
            setValueForType(key, view)

        } else if (view is LabeledView) {
            when (val valueView = view.valueView) {
                is CourseView -> updateCourseView(valueView)

                is SpeedView -> updateSpeedView(valueView)

                is ElevationProfileView -> updateElevationProfile(valueView)
            }
        } else if (view is SpeedView) {
            updateSpeedView(view)

        } else if (view is CourseView) {
            updateCourseView(view)

        } else {
            view.invalidate()
        }
    }

    /**
     * Checks enabledFields, not trackedTypes, so only types 2, 3 and 4 count.
     */
    fun isTrackedType(type: Int): Boolean {
        return enabledFields.contains(type)
    }

    private fun isSupportedView(view: View): Boolean {
        return isTrackedType(findFieldType(view))
    }

    /**
     * A linear search over the shown views. It returns -1 for views not in the bar, including
     * tagged ones.
     */
    fun findFieldType(view: View): Int {
        return viewsByType.filterValues {
            it == view
        }.keys.firstOrNull() ?: -1
    }

    fun getViewFactory(): ItemViewFactory {
        return viewFactory
    }

    /**
     * Lists unused tracked types sorted by label. Picking one calls replaceFieldType for this
     * view's type and closes the dialog. Returning true marks the menu click as handled.
     */
    private fun showUnitChooser(v: View): Boolean {
        val builder = AlertDialog.Builder(v.context)
        val type = findFieldType(v)
        builder.setTitle(appContext.getString(AppStrings.replaceFieldTitle, labelFor(appContext, type)))

        val unusedIds = getUnusedFieldIds()
        val labels = ArrayList<LabelItem>()
        for (id in unusedIds) {
            labels.add(LabelItem(labelFor(appContext, id), id))
        }
        Collections.sort(labels, LabelComparator())

        // Item positions match labels, so the chosen index maps straight back to its LabelItem id.
        val items = Array(labels.size) { labels[it].label }
        builder.setSingleChoiceItems(items, -1) { dialog, which ->
            replaceFieldType(type, labels[which].id)
            dialog.dismiss()
        }
        builder.create().show()
        return true
    }

    /**
     * Sends the service command mapped to this view's field type and consumes the click.
     */
    private fun onRemoveViewClick(v: View): Boolean {
        sendServiceCommandFor(v)
        return true
    }

    /**
     * A titled chooser group with its sorted labels.
     */
    class FieldGroup(val name: String, val tmFields: ArrayList<LabelItem>)

    class LabelItem(val label: String, val id: Int)

    /**
     * Uses String.compareTo, which orders by character code, so uppercase letters sort before
     * lowercase.
     */
    private class LabelComparator : Comparator<LabelItem> {
        override fun compare(lt1: LabelItem, lt2: LabelItem): Int {
            return lt1.label.compareTo(lt2.label)
        }
    }

    /**
     * Offers "replace field" for every view; the reset entry is added only for the types in
     * enabledFields.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        menu.add(0, 349892, 0, StringResources.getWithSuffix(appContext, AppStrings.replaceField, "\u2026")).setOnMenuItemClickListener {
            showUnitChooser(v)
        }

        if (isSupportedView(v)) {
            menu.add(0, 349893, 0, AppStrings.resetField).setOnMenuItemClickListener {
                onRemoveViewClick(v)
            }
        }
    }

    /**
     * Reacts only to the compass-points, coordinate-reference and coordinate-format keys; other
     * keys are ignored.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        prefs ?: return
        key ?: return

        when (key) {
            "cb_units_compass_list" -> {
                // A missing value falls back to 10. A non-numeric value makes toInt throw.
                val numPoints = (prefs.getString(key, "10")?.toInt() ?: 10)
                // Views of these types that are LabeledViews get the new compass-points label;
                // types not shown are skipped.
                val fieldIds = arrayListOf(19, 18, 15)
                for (id in fieldIds) {
                    val view = viewsByType[id] ?: continue
                    if (view !is LabeledView) continue
                    view.unitView?.text = CompassRose.getPointsLabel(appContext, numPoints)
                }
            }

            "pref_def_coord_ref" -> {
                // A new reference rebuilds the type 23 formatter and redraws that field at once.
                prefs.getString("pref_def_coord_ref", "epsg:4326")?.also {
                    coordRef = it
                    refreshCoordinateViews()
                }
            }

            "pref_def_coord_format" -> {
                prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")?.also {
                    coordFormat = it
                    refreshCoordinateViews()
                }
            }
        }
    }

    companion object {

        /**
         * Pairs each field id with its display label, keeping the input order; addGroup sorts
         * afterwards.
         */
        private fun buildLabels(ctx: Context, shownFields: ArrayList<Int>): ArrayList<LabelItem> {
            val len = shownFields.size
            val labels = ArrayList<LabelItem>()
            for (i in 0 until len) {
                val fieldId = shownFields[i]
                val labelStr = labelFor(ctx, fieldId)
                labels.add(LabelItem(labelStr, fieldId))
            }
            return labels
        }

        /**
         * Maps a field type to its display title. Projected types ask Projection for a label, and
         * any unlisted type gets the common fallback label.
         */
        fun labelFor(ctx: Context, type: Int): String {
            val label: String? = when (type) {
                1 -> ctx.getString(AppStrings.speed)
                2 -> ctx.getString(AppStrings.averageSpeed)
                3 -> ctx.getString(AppStrings.distance)
                4 -> ctx.getString(AppStrings.altitude)
                5 -> ctx.getString(AppStrings.fieldType5)
                6 -> ctx.getString(AppStrings.fieldType6)
                7 -> ctx.getString(AppStrings.accuracy)
                8 -> ctx.getString(AppStrings.fieldType8)
                9 -> ctx.getString(AppStrings.fieldType9)
                10 -> ctx.getString(AppStrings.elapsedTime)
                12 -> ctx.getString(CommonStrings.routeName)
                14 -> ctx.getString(AppStrings.fieldType14)
                15 -> ctx.getString(AppStrings.fieldType15)
                16 -> ctx.getString(AppStrings.fieldType16)
                18 -> ctx.getString(AppStrings.fieldType18)
                19 -> ctx.getString(CommonStrings.fieldType19)
                20 -> ctx.getString(AppStrings.fieldType20)
                21 -> ctx.getString(AppStrings.declination)
                22 -> ctx.getString(AppStrings.fieldType22)
                23 -> ctx.getString(AppStrings.coordinates)
                24 -> ctx.getString(AppStrings.fieldType24) + " (" + ctx.getString(AppStrings.trip) + ")"
                26 -> ctx.getString(AppStrings.distance) + " (" + ctx.getString(AppStrings.trip) + ")"
                28 -> ctx.getString(AppStrings.fieldType28)
                32 -> ctx.getString(AppStrings.fieldType32)
                33 -> ctx.getString(AppStrings.locationAge)
                34 -> ctx.getString(AppStrings.fieldType24) + " (" + ctx.getString(CommonStrings.route) + ")"
                40 -> ctx.getString(AppStrings.utm)
                41 -> ctx.getString(AppStrings.mgrs)
                50 -> ctx.getString(CommonStrings.fieldType50)
                51 -> ctx.getString(CommonStrings.fieldType51)
                52 -> ctx.getString(AppStrings.fieldType52)
                55 -> ctx.getString(AppStrings.fieldType55)
                56 -> "ETA"
                57 -> "ETR"
                58 -> ctx.getString(AppStrings.remainingTime)
                60 -> "Watts"
                61 -> "Calories"
                62 -> "GPS Status"
                63 -> "#Sat"
                64 -> ctx.getString(AppStrings.fieldType64)
                70 -> ctx.getString(AppStrings.systemTime)
                71 -> ctx.getString(AppStrings.locationTime)
                3347, 3348,
                2193, 2263, 3006, 4283, 25830, 25831, 25832, 27700, 28992, 100000 ->
                    Projection.getInstance().getLabel(ctx, type)

                else -> ctx.getString(CommonStrings.fallbackLabel)
            }
            return label!!
        }
    }

}
