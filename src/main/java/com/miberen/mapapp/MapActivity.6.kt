package com.miberen.mapapp

import com.miberen.mapapp.MessageLog as ErrorHandler
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.RemoteException
import android.os.Vibrator
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import common.CommonStrings
import dialogs.ChoiceDialog
import dialogs.ConfirmDialog
import dialogs.DialogResultListener
import dialogs.InputDialog
import dialogs.ListDialog
import app.waypoint.ui.MessageDialog
import dialogs.ProgressDialog
import geo.GeoPoint
import geo.GeoPoint3
import app.routes.LayerManager
import app.util.ErrorLogger
import app.util.MenuFlags
import app.util.UnitFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class MapActivity : BaseMapActivity(), TileMapViewCallback, MapEventListener, LayerSwitcher.Callback,
	MapInfoPanel.Callback, SharedPreferences.OnSharedPreferenceChangeListener, ListDialog.Callback,
	ConfirmDialog.Callback, ChoiceDialog.Callback, InputDialog.Callback, ProgressDialog.Callback,
	DialogResultListener, ProjectionChangeListener, TiledMapLayer.LoadListener {

	companion object {

		@JvmField
		val MAX_BUFFER = 32 * 32 * 4

		fun dispatch(b: LayerSnapshot) {
			setActivityCallback(b)
		}

	}

	private var hasPendingLocation = false

	private var isDrawing = false

	private lateinit var attributionContainer: LinearLayout

	private lateinit var connViewSwitcher: ViewSwitcher

	private lateinit var btToggleOverlayOpacity: ImageButton

	private lateinit var btCloseOverlayOpacity: ImageButton

	private lateinit var seekbarOverlayOpacity: WideSeekbar

	private lateinit var vibrator: Vibrator

	private lateinit var tvZoomScale: TextView

	private lateinit var tvOverZoom: TextView

	private lateinit var bottomPanel: View

	private lateinit var progressBar: AProgressbar

	private lateinit var distanceTV: TextView

	private lateinit var northUpButton: NorthUpButton

	private lateinit var btInfo: View

	private lateinit var navigationDrawerFragment: NavigationDrawerFragment

	private var mapLegendFragment: MapLegendFragment? = null

	private var legendAttached = false

	private var bannerController: AdController? = null

	private var toolbarAtBottom = false

	lateinit var rootLayout: RelativeLayout

	lateinit var mapView: ScreenTileMapView2

	private var destroyed = false

	private var bannerDisplayed = false

	private lateinit var overlayView: View

	private var overzoomHintShown = false

	private lateinit var layerManager: LayerManager

	private var overlayManager: OverlayManager? = null

	private lateinit var gestureHandler: MapTouchController

	private var mapReady = false

	private var gpsFixed = false

	private var defaultsLoaded = false

	private lateinit var locationSyncButton: FadeButton

	private var lastPanTime = 0L

	private var trackUp = true

	private val tmpRect = Rect()

	class CenterZoom(val center: GeoPoint3, val zoom: Int)

	private enum class Direction {
		UP, DOWN, LEFT, RIGHT
	}

	/**
	 * Regaining a network clears offline mode and redraws so missing tiles can load; losing it
	 * only switches to offline and keeps what is drawn.
	 */
	private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

		override fun onAvailable(network: Network) {
			mapView.setOffline(false)
			mapView.refresh()
		}

		override fun onLost(network: Network) {
			mapView.setOffline(true)
		}

		override fun onUnavailable() {
			mapView.setOffline(true)
		}

	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val prefs = getDefaultPreferences()

		mapState.setAppStartCount(getDefaultPreferences().getInt("app_sc", 0))

		toolbarAtBottom = prefs.getBoolean("map_tb_bottom", false)

		// The layout depends on the toolbar position, so it must be set before any findViewById
		// below.
		setContentView(getActivityLayoutId(toolbarAtBottom))

		rootLayout = findViewById<View>(ViewIds.mapRoot) as RelativeLayout

		mapReady = false

		val cacheRootDir = MapAppUtils.getCacheRootDir(this)

		val launchIntent = intent
		if (launchIntent != null) {
			if (launchIntent.hasExtra("frst.strt")) {
				val firstStart = launchIntent.getBooleanExtra("frst.strt", false)
				mapState.setFirstStart(firstStart)
				if (mapState.isFirstStart()) {
					// The extra is removed only for a real first start, so a recreated activity,
					// which receives the same intent again, does not repeat first-start handling.
					launchIntent.removeExtra("frst.strt")
				}
			}

			// A missing extra means no pending location.
			hasPendingLocation = launchIntent.getBooleanExtra("recovery_mode", false)
		}

		val errorReport = ErrorHandler()

		val layerId = readLayerId(prefs, intent)

		layerManager = LayerManager.getInstance(this)

		// Position is kept as integers and converted with GeoPoint.fromE6; missing values give 0,
		// 0 at zoom 1 before clamping.
		val latE6 = prefs.getInt("map.lat", 0)
		val lonE6 = prefs.getInt("map.lon", 0)
		val zoom = prefs.getInt("map.zoom", 1)

		mapView = findViewById<View>(ViewIds.mapView) as ScreenTileMapView2

		val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val activeNetworkInfo = connMgr.activeNetworkInfo
		// activeNetworkInfo is null without a default network, which counts as offline until the
		// network callback reports otherwise.
		val connected = activeNetworkInfo != null && activeNetworkInfo.isConnected
		mapView.setOffline(!connected)

		overlayManager = OverlayManager(this, mapView, overlayRegistry)

		gestureHandler = MapTouchController(this)

		zoomControls = findViewById<View>(ViewIds.zoomControls) as SMZoomControls

		// Any value other than "large", including a missing one, keeps the default buttons.
		if (prefs.getString("pref_list_map_zoombuttons_type", "normal") == "large") {
			zoomControls.setType(SMZoomControls.ButtonType.Large)
		}

		overlayView = findViewById(ViewIds.overlayView)

		zoomControls.setOnZoomClickListener(object : SMZoomControls.OnZoomClickListener {
			override fun onZoomLevelClick() {
				isAutoCenterActive()
			}

			override fun onZoomIn() {
				mapView.zoomIn(null)
			}

			override fun onZoomOut() {
				mapView.zoomOut(null)
			}

			override fun onZoomLevelLongClick(): Boolean {
				return isAutoCenterActive()
			}
		})

		tvZoomScale = findViewById<View>(ViewIds.tvZoomScale) as TextView
		tvZoomScale.setOnClickListener(View.OnClickListener { onZoomInLegendClick(it) })

		tvOverZoom = findViewById<View>(ViewIds.tvOverZoom) as TextView
		tvOverZoom.setOnClickListener(View.OnClickListener { onOverzoomTvHintClick(it) })

		locationSyncButton = findViewById<View>(ViewIds.locationSyncButton) as FadeButton
		locationSyncButton.setOnClickListener(View.OnClickListener {
			onLocationSyncClick(it)
		})

		attributionContainer = findViewById<View>(ViewIds.attributionContainer) as LinearLayout
		attributionContainer.setOnClickListener(View.OnClickListener { onAttributionClick() })

		connViewSwitcher = findViewById<View>(ViewIds.viewSwitcher) as ViewSwitcher
		btToggleOverlayOpacity = findViewById<View>(ViewIds.btToggleOverlayOpacity) as ImageButton
		btCloseOverlayOpacity = findViewById<View>(ViewIds.btCloseOverlayOpacity) as ImageButton
		seekbarOverlayOpacity = findViewById<View>(ViewIds.seekbarOverlayOpacity) as WideSeekbar

		btToggleOverlayOpacity.setOnClickListener(View.OnClickListener { v -> onOverlayToggleClick(v as ImageButton?) })
		btCloseOverlayOpacity.setOnClickListener(View.OnClickListener { onOverlayHideClick(null) })

		val seekbarValueMapper: WideSeekbar.ValueMapper<Float> = WideSeekbar.FloatValueMapper()
		seekbarOverlayOpacity.setValueMapper(seekbarValueMapper)
		seekbarValueMapper.setOnValueChangeListener(object : WideSeekbar.OnValueChangeListener<Float> {
			override fun onValueChanged(value: Float, fromUser: Boolean) {
				val tiledOverlay = mapView.tiledOverlay
				if (tiledOverlay != null) {
					// opacity is kept between 10 and 100 percent
					val newOpacity = Math.min(100f, Math.max(10f, value))
					// Writing only on an actual change avoids a redraw and a background write for
					// every repeated seekbar value.
					if (tiledOverlay.getOpacity() != newOpacity) {
						tiledOverlay.setOpacity(newOpacity)
						ErrorLogger.i("newOpacity: $newOpacity")
						mapView.refresh()

						// The view already shows the new opacity; applying it to the layer runs
						// off the main thread.
						CoroutineScope(Dispatchers.Default).launch {
							applyLayerOpacity(tiledOverlay, newOpacity)
						}
					}
				}
			}
		})

		mapView.setKeepScreenOn(prefs.getBoolean("cb_keep_display_active", false))
		mapView.setTapZoomEnabled(prefs.getBoolean("cb_tap_zoom", true))
		mapView.setShowZoomAnimation(prefs.getBoolean("cb_zoom_animation", false))
		mapView.setFlag(16, prefs.getBoolean("cb_overzoom", true))
		mapView.setFlag(32, prefs.getBoolean("cb_dovl_on_zoom", true))
		mapView.setFlag(8, prefs.getBoolean("cb_map_pinch_rotate", true))

		// read map orientation related settings and apply them
		trackUp = prefs.getString("pref_list_map_orientation", "track_up") == "track_up"

		val defUnits = getString(AppStrings.def_val_units)
		val units = prefs.getString("cb_units_list", defUnits) ?: defUnits
		// An unparsable unit value is logged and the current unit system is kept.
		try {
			UnitFormatter.setUnitSystem(units.toInt())
		} catch (e: NumberFormatException) {
			ErrorLogger.logException(e)
		}
		// The compass default is read inside the try, so any parse failure here is logged just
		// like the units one.
		try {
			val defCompassUnits = getString(AppStrings.def_val_compass_units)
			val compassUnits = prefs.getString("cb_units_compass_list", defCompassUnits) ?: defCompassUnits
			UnitFormatter.setCompassUnit(compassUnits.toInt())
		} catch (e: NumberFormatException) {
			ErrorLogger.logException(e)
		}

		prefs.registerOnSharedPreferenceChangeListener(this)

		vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

		// Start the tracking service
		try {
			startService(Intent(this, TrackingService::class.java))
		} catch (ex: Exception) {
			ErrorLogger.logException(ex)
		}

		registerNetworkCallback(connMgr)

		layerManager.setCallback(this)

		toolbar = findViewById<View>(ViewIds.toolbar) as Toolbar
		setSupportActionBar(toolbar)
		val supportActionBar = supportActionBar
		supportActionBar?.setTitle("")

		northUpButton = findViewById<View>(ViewIds.northUpButton) as NorthUpButton
		northUpButton.setOnClickListener(View.OnClickListener { onNorthUpClick() })

		// setup the sliding drawers...
		val fm = supportFragmentManager
		navigationDrawerFragment = fm.findFragmentById(ViewIds.navigationDrawer) as NavigationDrawerFragment
		mapLegendFragment = fm.findFragmentById(ViewIds.mapLegend) as MapLegendFragment
		drawerLayout = findViewById<View>(ViewIds.drawerLayout) as DrawerLayout
		drawerLayout.setScrimColor(ContextCompat.getColor(this, StringIds.drawer_scrim))

		// toggle for opening the navigation drawer from the toolbar
		val t = ActionBarDrawerToggle(this, drawerLayout,
				toolbar,
				CommonStrings.open_drawer,
				AppStrings.close_drawer)
		// Each drawer event is forwarded to the toggle so the toolbar icon follows the drawer
		// position.
		val drawerListener = object : DrawerLayout.DrawerListener {
			override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
				t.onDrawerSlide(drawerView, slideOffset)
			}

			override fun onDrawerOpened(drawerView: View) {
				t.onDrawerOpened(drawerView)
			}

			override fun onDrawerClosed(drawerView: View) {
				t.onDrawerClosed(drawerView)
			}

			override fun onDrawerStateChanged(newState: Int) {
				t.onDrawerStateChanged(newState)
			}
		}
		drawerLayout.setDrawerListener(drawerListener)
		// Aligns the toolbar indicator with the drawer state after a possible restore.
		t.syncState()

		btInfo = findViewById(ViewIds.btInfo)
		btInfo.setOnClickListener { onDrawerOpenClick() }
		bottomPanel = findViewById(ViewIds.bottomPanel)

		progressBar = findViewById<View>(ViewIds.progressBar) as AProgressbar
		distanceTV = findViewById<View>(ViewIds.tvDistance) as TextView

		overzoomHintShown = MessageDialog.isHintDismissed(this, "overzoom_hint")

		// the right drawer is not restored in open state
		if (savedInstanceState != null) {
			if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				drawerLayout.closeDrawer(Gravity.RIGHT)
			}
		}

		// Errors collected so far are reported now; restoreLayer adds its own report later via
		// result.second.
		onErrorReport(errorReport)

		isDrawing = handleLaunchIntent(intent)

		// The layer is restored on the IO dispatcher and the view is initialized back on the main
		// thread. When no layer comes back the map stays uninitialized, but its errors are still
		// reported.
		CoroutineScope(Dispatchers.Main).launch {
			val result = withContext(Dispatchers.IO) {
				restoreLayer(savedInstanceState, prefs, this@MapActivity, errorReport, layerId)
			}
			val layer = result.first
			if (layer != null) {
				pushLayerAttribution(layer)

				// The stored zoom is clamped to the layer's range, e.g. stored 1 with a 3..18
				// layer gives 3, and stored 20 gives 18.
				val zoom1 = Math.max(layer.getMinZoomLevel(), Math.min(layer.getMaxZoomLevel(), zoom))
				mapView.initialize(
						this@MapActivity,
						cacheRootDir,
						layer,
						this@MapActivity,
						GeoPoint.fromE6(latE6),
						GeoPoint.fromE6(lonE6),
						zoom1
				)
			}
			onErrorReport(result.second)
		}

		// Dispatchers.Main does not run the launched block at once, so this runs before
		// mapView.initialize and the map must not be assumed ready here.
		onRootLayoutCreated(rootLayout)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		var fromOverflow = true
		try {
			val mgr = getTrackingService()
			// Without a tracking service the state is treated as 0.
			val trackingState: Int = mgr?.getTrackingState() ?: 0

			if (gpsFixed && MenuFlags.hasFlags(trackingState, 384)) {
				menu.add(Menu.NONE, 35, Menu.NONE, AppStrings.pause_resume)
					.setIcon(DrawableIds.ic_pause_resume)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
				fromOverflow = false
			} else {
				menu.add(Menu.NONE, 2, Menu.NONE, AppStrings.tracking_options)
					.setIcon(MenuIcons.getTrackingIcon(trackingState))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
			}
			buildTrackingSubMenu(menu, trackingState)
		} catch (e: RemoteException) {
			ErrorLogger.logException(e)
		}

		menu.add(Menu.NONE, 1, Menu.NONE, AppStrings.zoom_to_last_position)
			.setIcon(DrawableIds.ic_last_position)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

		if (fromOverflow) {
			menu.add(Menu.NONE, 35, Menu.NONE,
				AppStrings.pause_resume)
				.setIcon(DrawableIds.ic_pause_resume).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
		}

		getMenuItemForOverflow(menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

		menu.add(Menu.NONE, 11, Menu.NONE, AppStrings.draw_overlays).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		menu.add(Menu.NONE, 39, Menu.NONE, AppStrings.add_overlay).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		menu.add(Menu.NONE, 15, Menu.NONE, AppStrings.detailed_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		menu.add(Menu.NONE, 33, Menu.NONE, AppStrings.legend).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

		var smi = menu.addSubMenu(Menu.NONE, 17, Menu.NONE, AppStrings.feature_switches)
		if (smi != null) {
			smi.add(Menu.NONE, 18, Menu.NONE, CommonStrings.sparkline)
			smi.add(Menu.NONE, 19, Menu.NONE, AppStrings.offline_route_on_startup)
			smi.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		}
		menu.add(Menu.NONE, 38, Menu.NONE, AppStrings.settings)

		smi = menu.addSubMenu(Menu.NONE, 320, Menu.NONE, AppStrings.user_location)
		smi.add(Menu.NONE, 321, Menu.NONE, AppStrings.user_location)
		smi.add(Menu.NONE, 323, Menu.NONE, AppStrings.share_location)
		smi.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

		val sp = MapAppSpecificsProvider.getInstance(this)
		val provider = sp.getOptionsMenuExtensions(this)
		provider?.forEach {
			throw NullPointerException()
		}

		menu.add(Menu.NONE, 37, Menu.NONE, AppStrings.exit)
		return true
	}

	override fun onDestroy() {
		// Set first so work that checks it during teardown sees the activity as gone.
		destroyed = true

		layerManager.setCallback(null)
		overlayManager?.destroy()

		// The legend is unregistered from all three sources only if it was attached, and the flag
		// is reset so this is not repeated.
		if (legendAttached) {
			val fragment = mapLegendFragment
			if (fragment != null) {
				mapSettings.unregisterListener(fragment)
				database.unregisterListener(fragment)
				trackStore.unregisterListener(fragment)

				legendAttached = false
			}
		}

		mapView.destroy()

		unregisterNetworkListener()

		getDefaultPreferences().unregisterOnSharedPreferenceChangeListener(this)

		// The app-wide release and cache clearing happen only when the activity is really
		// finishing, not when it is destroyed for recreation.
		if (isFinishing) {
			MapAppSpecificsProvider.getInstance(this).forApplication(application).release()

			MapAppUtils.clearCacheInBackground(this)
		}

		bannerController?.destroy(this)

		// The superclass is torn down last, after this class has released its listeners and views.
		super.onDestroy()
	}

}
