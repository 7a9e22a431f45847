/*
 * Shows one waypoint, loaded from WaypointDatabase by the "wp.id" intent extra. It displays the
 * name, description, coordinates, altitude, pinned and hidden switches, a map preview, and a
 * header area in fragment_container. That area holds an animated map, a photo or a progress view,
 * and each time it switches, the transaction removes the first of these that findMainFragment
 * finds. onCreate loads the waypoint, fills the views and picks the header fragment. The activity
 * registers itself with the database and unregisters in onDestroy. Menu items and dialog results
 * lead to helpers that import or delete photos, fetch altitude, export, or delete the waypoint.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.GetContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.miberen.mapapp.ui.ProgressFragment as RoutingInstruction
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.routes.WaypointDatabase
import model.Waypoint
import app.waypoint.ui.DbItemActionsFragment
import dialogs.DescriptionEditFragment
import dialogs.GeoPointFragment
import app.waypoint.ui.MessageDialog
import dialogs.SelectionDialog as SelectionFragment
import limits.LimitDialogFragment
import util.ActionUtils
import app.util.ErrorLogger
import app.util.FileUtils
import app.util.FragmentNavigator
import util.PhotoUtils
import app.util.UnitFormatter
import util.WaypointActions

/**
 * Activity showing the details for a selected waypoint.
 *
 */
@StabilityInferred(parameters = 0)
class WaypointDetailsActivity : AppCompatActivity(), AnimatedMapViewFragment.FavoriteClickListener,
        ExportListener, SelectionFragment.Listener, MessageDialog.DialogListener, PhotoFragment.Listener,
        TileMapPreviewFragment.Listener {

    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var mainView: View
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvAlt: TextView
    private lateinit var ivBg: ImageView
    /**
     * Database singleton. getById, getPhotos, count, addPhoto, deletePhotos and update are called
     * directly on the calling thread. The pinned, hidden and delete writes are dispatched to
     * Dispatchers.IO.
     */
    private lateinit var wpMan: WaypointDatabase
    private lateinit var mapIcons: MapIconProvider

    /**
     * Set to true when the loaded waypoint already has an altitude or a fetch succeeds, and never
     * reset to false. onPrepareOptionsMenu uses it to disable the fetch-altitude item.
     */
    private var hasAltitude = false
    /**
     * Null when the intent carried no id or the id was not found. onCreate then leaves the views
     * unfilled, and every menu action guarded by a null check does nothing.
     */
    private var waypoint: Waypoint? = null
    private val useInternalViewer = true

    /**
     * Registered in a property initializer, so registration happens while the activity is
     * constructed, before it starts, as the Activity Result API requires. A null uri means the
     * picker returned nothing, and then no import is started.
     */
    private val pickPhotoLauncher: ActivityResultLauncher<String> =
            registerForActivityResult(GetContent()) { uri ->
                if (uri != null) {
                    importPhoto(uri)
                }
            }

    /**
     * Maps the chosen index through PhotoUtils.getPhotoOption and passes it to the photo fragment
     * tagged TAG_FRAG_PHOTO. When no such fragment is attached, the selection is dropped.
     */
    override fun onPhotoSelected(actionCode: Int, selected: Int, returnData: Intent?) {
        val f = supportFragmentManager.findFragmentByTag(TAG_FRAG_PHOTO) as PhotoFragment?
        f?.setPhotoResult(PhotoUtils.getPhotoOption(selected))
    }

    override fun onCancelAction(actionCode: Int) {
        // no op
    }

    override fun onDialogDismissed(actionCode: Int) {
        // no op
    }

    override fun onItemStarted(type: ExportListener.ExportItemType, ids: LongArray) {
        // no op
    }

    /**
     * Reloads only when exactly one waypoint was exported and it is the one shown. For example,
     * ids [42] while showing 42 reloads and redraws it, while ids [42, 43] or [7] are ignored.
     */
    override fun onItemFinished(type: ExportListener.ExportItemType, ids: LongArray) {
        if (type == ExportListener.ExportItemType.WAYPOINT && ids.size == 1
                && waypoint != null && ids.first() == waypoint!!.id) {
            // getById may return null. showWaypoint then changes nothing, but waypoint becomes
            // null, so the later null-guarded actions are skipped. showWaypoint refreshes the
            // icon, title, name and description only, not the coordinates or altitude.
            waypoint = wpMan.getById(ids.first())
            showWaypoint(waypoint)
        }
    }

    override fun onFavoriteClick() {
        // Toggling the switch fires its change listener, so a tap on the map fragment's favorite
        // button goes through the same pin-persisting path as a tap on the switch.
        findViewById<SwitchCompat>(R.id.switch_pinned).toggle()
    }

    override fun onPickPhotoRequested() {
        pickPhoto()
    }

    override fun onPhotoClicked(imgView: ImageView, contentUri: Uri?, thumbnailFile: File?) {
        if (useInternalViewer) {
            // The viewer receives the thumbnail path only when that file exists on disk. The title
            // falls back to the generic photo string when no waypoint is loaded.
            val intent = Intent(this, ViewPhotoActivity::class.java)

            if (thumbnailFile != null && thumbnailFile.exists()) {
                intent.putExtra("thumb_fpath", thumbnailFile.absolutePath)
            }
            intent.putExtra("title", waypoint?.name ?: getString(common.R.string.photo))
            intent.putExtra("photo_uri", contentUri.toString())

            startActivity(intent)
        } else {
            if (contentUri == null) return

            PhotoUtils.showPhotoInViewer(this, contentUri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waypoint_details)

        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar)

        // -1 is the "no id" value that loadWaypoint checks. With it, everything after the view
        // binding below is skipped.
        val wpId = intent.getLongExtra("wp.id", -1)

        // Shared by the name and description views, and both open DescriptionEditFragment for the
        // same waypoint id. Only a tap on the description adds desc_focused=true to the arguments.
        val ocl = View.OnClickListener { v ->
            val f = DescriptionEditFragment()
            val args = Bundle()
            args.putLong("wpId", wpId)
            if (v == tvDesc) {
                args.putBoolean("desc_focused", true)
            }
            f.arguments = args
            FragmentNavigator.showDialog(this@WaypointDetailsActivity, f)
        }
        mainView = findViewById(R.id.main_view)
        ivBg = findViewById(R.id.iv_bg)
        tvName = findViewById<TextView>(R.id.tv_name).apply {
            setOnClickListener(ocl)
        }

        tvDesc = findViewById<TextView>(R.id.tv_desc).apply {
            setOnClickListener(ocl)
        }

        val tvCoords = findViewById<TextView>(R.id.tv_coords)
        tvAlt = findViewById(R.id.tv_alt)
        viewFlipper = findViewById(R.id.view_flipper)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mapIcons = MapIconProvider(this)
        wpMan = WaypointDatabase.getInstance(this)
        // Paired with removeListener in onDestroy. Between them, export callbacks such as
        // onItemFinished reach this activity.
        wpMan.addListener(this)

        val wp = loadWaypoint(wpId)
        waypoint = wp
        if (wp != null) {
            showWaypoint(wp)
            // The coordinate formatter is built from the application's default settings, and the
            // coordinate view opens GeoPointFragment with the waypoint's geoPoint.
            val coordFormatter = CoordFormatFactory.formatterFromDefaults(applicationContext)

            tvCoords.text = coordFormatter.formatLatLonWithType(this, wp.latitude, wp.longitude)
            tvCoords.setOnClickListener {
                val f = GeoPointFragment()
                val args = Bundle()
                args.putParcelable("gpoint", wp.geoPoint)
                f.arguments = args
                FragmentNavigator.showDialog(this, f)
            }

            // Only on a fresh start. After recreation the fragment manager restores whatever
            // header fragment was in the container, so adding another here would put a second one
            // on top.
            if (savedInstanceState == null) {
                // Only the first stored photo is considered. If its content URI cannot be built,
                // the exception is logged and the map header is used instead.
                val photoFile = findPhotoFile(wpMan.getPhotos(wp.id))
                if (photoFile != null) {
                    try {
                        showPhotoFragment(PhotoUtils.getContentUri(this, photoFile))
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                        showMapFragment()
                    }
                } else {
                    showMapFragment()
                }
            }

            // The altitude text sits in flipper child 0. fetchAltitude switches back to that child
            // after a successful fetch.
            if (wp.hasAltitude()) {
                hasAltitude = true
                tvAlt.text = UnitFormatter.formatAltitude(wp.altitude, null).formatWithUnit(this)
            } else {
                // no altitude yet: show the button to fetch it
                viewFlipper.displayedChild = 1
                findViewById<Button>(R.id.bt_fetch_alt).setOnClickListener {
                    fetchAltitude(wp)
                }
            }

            val mapFrag = supportFragmentManager.findFragmentById(R.id.map_preview_fragment) as TileMapPreviewFragment
            // Centers the preview on the waypoint at zoom 12. If createPreviewConfig returns null,
            // no config or listener is applied, but setWaypoint still runs.
            val config = mapFrag.createPreviewConfig(this, wp.latitude, wp.longitude, 12)
            if (config != null) {
                config.setMarkerVisible(true)
                config.setInteractive(true)
                mapFrag.applyConfig(this, config)
                mapFrag.setListener(this)
            }
            mapFrag.setWaypoint(wp)

            val switchPinned = findViewById<SwitchCompat>(R.id.switch_pinned).apply {
                isChecked = wp.isPinned()
                // The model is updated at once on the main thread. The database write runs on IO,
                // and WaypointSelection.togglePinned runs back on Main only after that write
                // returns. The scope is not bound to the activity's lifecycle, so the write
                // continues even if the activity finishes.
                setOnCheckedChangeListener { _, pinned ->
                    wp.setPinned(pinned)
                    CoroutineScope(Dispatchers.Main).launch {
                        withContext(Dispatchers.IO) {
                            wpMan.updatePinnedState(wp)
                        }
                        WaypointSelection.togglePinned(wp)
                    }
                }
            }

            findViewById<View>(R.id.iv_info_pinned).setOnClickListener {
                Snackbar.make(switchPinned, R.string.info_pinned, Snackbar.LENGTH_LONG).show()
            }

            val sbHide = findViewById<SwitchCompat>(R.id.switch_hidden).apply {
                isChecked = wp.isHidden()
                setOnCheckedChangeListener { _, hidden ->
                    if (hidden == wp.isHidden()) return@setOnCheckedChangeListener
                    if (wpMan.count() >= 10) {
                        isChecked = !hidden
                        val limitDlg = LimitDialogFragment()
                        val args = Bundle()
                        args.putString("subtitle", getString(R.string.limit_reached_x, 10))
                        limitDlg.arguments = args
                        FragmentNavigator.showDialogWithManager(supportFragmentManager, limitDlg)
                    } else {
                        // The selection is cleared before the hidden flag changes. The model is
                        // updated synchronously, and the database write goes to IO.
                        wpMan.clearSelection()
                        wp.setHidden(hidden)
                        CoroutineScope(Dispatchers.Main).launch {
                            withContext(Dispatchers.IO) {
                                wpMan.updateHiddenState(wp)
                            }
                        }
                    }
                }
            }

            findViewById<View>(R.id.iv_info_hidden).setOnClickListener {
                // This snackbar is anchored to the pinned switch, just like the pinned info
                // button's snackbar.
                Snackbar.make(switchPinned, R.string.info_hidden, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters so the database no longer calls back into a destroyed activity.
        wpMan.removeListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_ID_SHOW_ON_MAP, 0, R.string.show_on_map)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // The photo label gets an ellipsis appended. This item always stays in the overflow menu.
        menu.add(0, MENU_ID_ADD_PHOTO, 0, getString(common.R.string.photo) + "\u2026")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(0, MENU_ID_DELETE_PHOTO_ACTION, 0, R.string.delete_photo)

        menu.add(0, MENU_ID_ALTITUDE, 0, R.string.fetch_altitude)

        // The "more" submenu holds the item-actions entry (MENU_ID_FAVORITE) and open-photo.
        // onPrepareOptionsMenu enables or disables open-photo.
        menu.addSubMenu(R.string.more).also { sub ->
            sub.add(0, MENU_ID_FAVORITE, 0, base.R.string.item_actions)
            sub.add(0, MENU_ID_OPEN_PHOTO, 0, R.string.open_photo)
        }

        menu.add(0, MENU_ID_AS_TRK_WPT, 0, R.string.as_track_waypoint)
        menu.add(0, MENU_ID_TO_GPX, 0, R.string.to_gpx)
        menu.add(0, MENU_ID_DELETE, 0, base.R.string.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    /**
     * Handled ids return true, and any other id is passed to the superclass, which covers the
     * default behavior.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow simply finishes the activity instead of navigating to a parent.
            android.R.id.home -> {
                finish()
                true
            }

            MENU_ID_SHOW_ON_MAP -> {
                openWaypointView()
                true
            }

            MENU_ID_ADD_PHOTO -> {
                pickPhoto()
                true
            }

            MENU_ID_CLEAR_PHOTO_CACHE -> {
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        FileUtils.deleteRecursive(PhotoUtils.getPhotoCacheDir(this@WaypointDetailsActivity))
                    }
                    Toast.makeText(this@WaypointDetailsActivity, R.string.done, Toast.LENGTH_SHORT).show()
                }
                true
            }

            MENU_ID_PHOTO_OPTIONS -> {
                val f = SelectionFragment()
                val args = Bundle()
                args.putStringArray("slct.arr", PhotoUtils.getPhotoOptions())
                f.arguments = args
                FragmentNavigator.showDialog(this, f)
                true
            }

            MENU_ID_FAVORITE -> {
                if (waypoint != null) {
                    val f = DbItemActionsFragment()
                    val args = Bundle()
                    // Opens the item-actions dialog with dbItemType 0 and a one-element id array
                    // holding the shown waypoint.
                    args.putInt("dbItemType", 0)
                    args.putLongArray("dbItemIDs", longArrayOf(waypoint!!.id))
                    f.arguments = args
                    FragmentNavigator.showDialog(this, f)
                }
                true
            }

            MENU_ID_OPEN_PHOTO -> {
                // Does nothing when no photo fragment is attached or it has no photoUri.
                val f = supportFragmentManager.findFragmentByTag(TAG_FRAG_PHOTO) as PhotoFragment?
                f?.photoUri?.let { uri ->
                    PhotoUtils.openPhoto(this, uri)
                }
                true
            }

            MENU_ID_ALTITUDE -> {
                if (waypoint != null) {
                    fetchAltitude(waypoint!!)
                }
                true
            }

            MENU_ID_DELETE_PHOTO_ACTION -> {
                // Only asks for confirmation. The photos are deleted in onDialogResult, which
                // receives this same menu id as the dialog's action code.
                val f = MessageDialog()
                val args = Bundle()
                args.putString("title", getString(R.string.delete_photo))
                args.putString("msg", getString(R.string.confirm_delete))
                args.putString("bt.pos.txt", getString(base.R.string.delete))
                args.putInt("action", MENU_ID_DELETE_PHOTO_ACTION)
                f.arguments = args
                FragmentNavigator.showDialogWithManager(supportFragmentManager, f)
                true
            }

            MENU_ID_TO_GPX -> {
                if (waypoint != null) {
                    WaypointActions.exportToGpx(waypoint!!, this)
                }
                true
            }

            MENU_ID_AS_TRK_WPT -> {
                if (waypoint != null) {
                    WaypointActions.exportAsTrackWaypoint(waypoint!!, this)
                }
                true
            }

            MENU_ID_DELETE -> {
                // Confirmation for deleting the waypoint itself. MENU_ID_DELETE is passed as the
                // action code, so onDialogResult knows which delete was confirmed.
                val msgDlg = MessageDialog()
                val msgDlgArgs = Bundle()
                msgDlgArgs.putString("title", getString(base.R.string.delete))
                msgDlgArgs.putString("msg", getString(R.string.confirm_delete))
                msgDlgArgs.putString("bt.pos.txt", getString(base.R.string.delete))
                msgDlgArgs.putInt("action", MENU_ID_DELETE)
                msgDlg.arguments = msgDlgArgs
                FragmentNavigator.showDialog(this, msgDlg)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs before the menu is shown. The photo items are enabled only while a photo fragment is
     * attached, and fetch-altitude only while no altitude is known.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val isPhotoFragmentAdded = null != supportFragmentManager.findFragmentByTag(TAG_FRAG_PHOTO)
        menu.findItem(MENU_ID_DELETE_PHOTO_ACTION)?.isEnabled = isPhotoFragmentAdded
        menu.findItem(MENU_ID_OPEN_PHOTO)?.isEnabled = isPhotoFragmentAdded
        menu.findItem(MENU_ID_ALTITUDE)?.isEnabled = !hasAltitude

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Starts the photo picker again only when the first result is a grant and the request code
        // is REQUEST_CODE_PICK_PHOTO. A denial or an empty result does nothing.
        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED
                && requestCode == REQUEST_CODE_PICK_PHOTO) {
            pickPhoto()
        }
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        // A confirmed single tap opens the waypoint in the main map view and consumes the event.
        openWaypointView()
        return true
    }

    /**
     * Dispatches on the action code that the confirmation dialogs were given.
     */
    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            MENU_ID_DELETE_PHOTO_ACTION -> deleteWaypointPhotos()
            MENU_ID_DELETE -> {
                waypoint?.let { wp ->
                    ActionUtils.logAction(wp.name, 16, true)
                    // The database delete runs on IO in a scope not bound to this activity. The
                    // list refresh flag is set and finish() is called right away, without waiting
                    // for the delete to complete.
                    CoroutineScope(Dispatchers.Main).launch {
                        withContext(Dispatchers.IO) {
                            wpMan.delete(wp.id)
                        }
                    }
                    ListRefreshFlags.WAYPOINTS.setRefreshNeeded(true)
                    finish()
                }
            }
        }
    }

    override fun onDialogCancelled(actionCode: Int, returnData: Intent?) {
        // no op
    }

    private fun loadWaypoint(wpId: Long): Waypoint? {
        // Returns null for the -1 value without querying the database.
        return if (wpId != -1L) wpMan.getById(wpId) else null
    }

    /**
     * A null waypoint leaves every view unchanged. An unknown symbol clears the background image,
     * and a null or blank description shows the no-description placeholder.
     */
    private fun showWaypoint(wp: Waypoint?) {
        wp?.let {
            val smb = mapIcons.getSymbolEntry(it.symbol)
            if (smb != null) {
                ivBg.setImageResource(smb.resId)
            } else {
                ivBg.setImageBitmap(null)
            }

            collapsingToolbarLayout.title = it.name
            tvName.text = it.name

            tvDesc.text = if (it.description.isNullOrBlank())
                getString(base.R.string.no_description) else it.description
        }
    }

    /**
     * Delete all the waypoint photos and show the default map again.
     */
    private fun deleteWaypointPhotos() {
        // The database photo delete runs on the calling thread. The header then switches to the
        // map, which removes the current photo fragment.
        if (waypoint != null) {
            wpMan.deletePhotos(waypoint!!.id)
            showMapFragment()
        }
    }

    /**
     * Returns the file of the first photo if it exists and is not empty.
     *
     * @param photos The list of photos.
     * @return Returns the found file or 'null'.
     */
    private fun findPhotoFile(photos: List<WaypointDatabase.PhotoInfo>): File? {
        // Only the first entry is checked. For example, if the first file is missing or has zero
        // length, null is returned even when a later photo exists.
        var result: File? = null
        if (photos.isNotEmpty()) {
            val photo = photos.first()
            result = File(photo.path).takeIf { it.exists() && it.length() > 0L }
        }
        return result
    }

    /**
     * Shows the map fragment.
     */
    private fun showMapFragment() {
        // The map header gets start and end zoom values, a favorite button whose drawable comes
        // from the fav_bt_alt_style boolean resource, and the waypoint as startWp only when one is
        // loaded.
        val frag = AnimatedMapViewFragment().apply {
            arguments = Bundle().also { args ->
                args.putDouble("zoomStart", 16.01)
                args.putDouble("zoomEnd", 16.45)
                args.putBoolean("fav_bt_show", true)

                args.putInt("fav_bt_res_id", if (this@WaypointDetailsActivity.resources.getBoolean(R.bool.fav_bt_alt_style))
                    R.drawable.fav_bt_alt else R.drawable.fav_bt_default)

                waypoint?.let { wp ->
                    args.putParcelable("startWp", wp)
                }
            }
            // A tap anywhere on the map header opens the waypoint in the main map view.
            rootClickListener = View.OnClickListener { openWaypointView() }
        }
        // Removes whichever header fragment findMainFragment returns and adds the map under
        // TAG_FRAG_MAP, with no custom animation, unlike the photo and progress switches.
        with(supportFragmentManager) {
            beginTransaction()
                    .apply {
                        findMainFragment(this@with)?.also { remove(it) }
                    }
                    .add(R.id.fragment_container, frag, TAG_FRAG_MAP)
                    .commit()
        }
    }

    /**
     * Shows the photo fragment with the given photo URI.
     *
     * @param photoUri The photo URI.
     * @return Returns the (re-used) photo fragment instance.
     */
    private fun showPhotoFragment(photoUri: Uri): PhotoFragment {
        val fm = supportFragmentManager
        var result: PhotoFragment
        val frag = fm.findFragmentByTag(TAG_FRAG_PHOTO)
        // An attached photo fragment is reused and told to show the new URI, with no transaction.
        // Otherwise a new one is created with the URI as an argument and swapped in with an
        // animation.
        if (frag is PhotoFragment) {
            result = frag
            frag.showPhoto(photoUri)
        } else {
            result = PhotoFragment().apply {
                arguments = Bundle().also { args ->
                    args.putString("photo_uri", photoUri.toString())
                }
            }
            with(fm) {
                beginTransaction().apply {
                    setCustomAnimations(R.anim.enter, R.anim.exit)
                    findMainFragment(fm)?.also { remove(it) }
                }.add(R.id.fragment_container, result, TAG_FRAG_PHOTO).commit()
            }
        }
        return result
    }

    /**
     * Shows this waypoint in the map view.
     */
    private fun openWaypointView() {
        // Opens the activity class supplied by MapAppSpecificsProvider with ACTION_VIEW and extras
        // asking it to show a single waypoint id. Nothing happens when no waypoint is loaded.
        if (waypoint != null) {
            val openIntent = Intent(this@WaypointDetailsActivity,
                    MapAppSpecificsProvider.getInstance(this).getMainActivityClass()).apply {
                action = Intent.ACTION_VIEW
                putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                putExtra("wps_ids", longArrayOf(waypoint!!.id))
            }
            startActivity(openIntent)
        }
    }

    private fun pickPhoto() {
        // Restricts the picker to image MIME types. The result arrives in the pickPhotoLauncher
        // callback.
        pickPhotoLauncher.launch("image/*")
    }

    private fun importPhoto(photoData: Uri) {
        // The progress view replaces the current header fragment. Every branch of onFinish
        // therefore removes it and puts a photo or map header back.
        showProgress()

        // Start the process of importing the chosen photo.
        ErrorLogger.log("WayPointDetailsActivity: onActivityResult data: $photoData")
        PhotoUtils.importPhoto(this, photoData, object : PhotoUtils.ImportListener {
            override fun onFinish(result: Pair<Uri, File>?, errorMsg: String?) {
                ErrorLogger.log("WayPointDetailsActivity: onFinish result: $result")
                removeProgressFragment()
                // A null result or a non-null errorMsg is treated as failure. The message is
                // shown, and the header falls back to the stored photo or the map. Only a result
                // without an error shows the new photo and records its file for the waypoint.
                if (result == null) {
                    Toast.makeText(this@WaypointDetailsActivity, errorMsg ?: "The photo uri is null !", Toast.LENGTH_SHORT).show()
                    showStoredPhotoOrMap()
                } else {
                    if (errorMsg != null) {
                        Toast.makeText(this@WaypointDetailsActivity, errorMsg, Toast.LENGTH_SHORT).show()
                        showStoredPhotoOrMap()
                    } else {
                        showPhotoFragment(result.first)
                        waypoint?.also {
                            wpMan.addPhoto(it.id, result.second)
                        }
                    }
                }
            }
        }, true)
    }

    private fun fetchAltitude(wp: Waypoint) {
        // The success callback reads result[0].height. When that key is absent, nothing changes. A
        // missing result array or an empty array throws inside the try block, and the exception is
        // only logged.
        MapServerClient.fetchByGeoPoint(this, wp,
                { jsonResultObj: JSONObject ->
                    try {
                        val jo = jsonResultObj.getJSONArray("result").getJSONObject(0)
                        jo?.let {
                            if (it.has("height")) {
                                val height = it.getDouble("height")
                                // For example, a height of 523.7 sets wp.altitude to 523.7f. The
                                // database then gets alt=523.7 and hasAlt=1 through update, and
                                // the text is formatted with units.
                                wp.altitude = height.toFloat()

                                val values = ContentValues().apply {
                                    put("alt", height)
                                    put("hasAlt", 1)
                                }
                                wpMan.update(wp.id, values)

                                tvAlt.text = UnitFormatter.formatAltitude(wp.altitude, null).formatWithUnit(this)
                                // Switches the flipper from the fetch button back to the altitude
                                // text. If the text was already showing, a done toast confirms the
                                // update instead.
                                if (viewFlipper.displayedChild != 0) {
                                    viewFlipper.displayedChild = 0
                                } else {
                                    Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show()
                                }
                                hasAltitude = true
                            }
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }

                }, object : ErrorReporter {
            // Server errors only show errorMsg as a toast. The waypoint and views stay unchanged.
            override fun onError(errorCode: ErrorReporter.ErrorCode, errorMsg: String?) {
                Toast.makeText(this@WaypointDetailsActivity, errorMsg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Restores the header after a failed import, using the same rules as onCreate: the first valid
     * stored photo, or else the map, also when no waypoint is loaded or the URI cannot be built.
     */
    private fun showStoredPhotoOrMap() {
        val photoFile = waypoint?.let { findPhotoFile(wpMan.getPhotos(it.id)) }
        if (photoFile != null) {
            try {
                showPhotoFragment(PhotoUtils.getContentUri(this, photoFile))
            } catch (e: Exception) {
                ErrorLogger.logException(e)
                showMapFragment()
            }
        } else {
            showMapFragment()
        }
    }

    private fun removeProgressFragment() {
        val fm = supportFragmentManager
        // Does nothing when no progress fragment is attached.
        val frag = fm.findFragmentByTag(TAG_FRAG_PROGRESS)
        if (frag != null) {
            fm.beginTransaction().remove(frag).commit()
        }
    }

    private fun showProgress() {
        // The progress fragment receives a scrim color parsed from a hex string under "bg_scrim",
        // and it replaces the current header with an animation.
        val progessFrag: Fragment = RoutingInstruction().apply {
            arguments = Bundle().also { args ->
                args.putInt("bg_scrim", Color.parseColor("#99000000"))
            }
        }
        with(supportFragmentManager) {
            beginTransaction().also { ft ->
                ft.setCustomAnimations(R.anim.enter, R.anim.exit)
                findMainFragment(this)?.also { ft.remove(it) }
            }.add(R.id.fragment_container, progessFrag, TAG_FRAG_PROGRESS).commit()
        }
    }

    /**
     * Checks the tags in a fixed order: map, photo, progress. Only the first match is returned, so
     * each transaction that calls this removes at most one header fragment.
     */
    private fun findMainFragment(fm: FragmentManager): Fragment? {
        return fm.findFragmentByTag(TAG_FRAG_MAP) ?: fm.findFragmentByTag(TAG_FRAG_PHOTO)
                ?: fm.findFragmentByTag(TAG_FRAG_PROGRESS)
    }
    /**
     * The three tags identify the header fragments in fragment_container. The two delete menu ids
     * also serve as dialog action codes.
     */
    companion object {
        private const val TAG_FRAG_MAP = "frag_map"
        private const val TAG_FRAG_PHOTO = "frag_photo"
        private const val TAG_FRAG_PROGRESS = "frag_progress"

        private const val MENU_ID_SHOW_ON_MAP = 1
        private const val MENU_ID_ADD_PHOTO = 2
        private const val MENU_ID_FAVORITE = 5
        private const val MENU_ID_OPEN_PHOTO = 6
        private const val MENU_ID_DELETE_PHOTO_ACTION = 7
        private const val MENU_ID_ALTITUDE = 8
        private const val MENU_ID_DELETE = 9
        private const val MENU_ID_CLEAR_PHOTO_CACHE = 11
        private const val MENU_ID_PHOTO_OPTIONS = 12
        private const val MENU_ID_TO_GPX = 14
        private const val MENU_ID_AS_TRK_WPT = 15

        /**
         * Compared against the request code in onRequestPermissionsResult before the picker is
         * started again.
         */
        private const val REQUEST_CODE_PICK_PHOTO = 125
    }

}
