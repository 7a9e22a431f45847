/*
 * Builds the navigation drawer's menu as a list of entries and separators, and turns taps into
 * actions that the hosting MapActivity runs. onCreateView inflates the layout and fills a fixed,
 * ordered list of DrawerItem objects, adding a licensing entry only while the app is unlicensed.
 * It hands that list to ItemAdapter, which draws three kinds of row. onItemClick maps the tapped
 * item's itemId to a Runnable and passes it to closeDrawerAfter, so every action runs through the
 * activity's drawer-closing call. The fragment must be hosted by a MapActivity, because both the
 * click path and the header-touch path cast activity to it.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ShapeGridViewFragmentActivity as ShapeListFragmentActivity
import res.AppStrings

class NavigationDrawerFragment : Fragment(), AdapterView.OnItemClickListener {

    /**
     * Layout inflated in onCreateView; it must contain a view with id drawerList, while the
     * drawerHeader view is optional because its lookup is null-checked.
     */
    private var layoutId: Int = AppResourceIdsA.navigationDrawerLayout
    private lateinit var listView: ListView
    /**
     * Optional first row: when set, onCreateView adds it before every other entry, and tapping it
     * closes the drawer even when its itemId has no action.
     */
    private var headerItem: DrawerItem? = null
    /**
     * Licensing entry, kept so removeExtraItem can take it out of the adapter later; it is
     * non-null only after onCreateView found the app unlicensed.
     */
    private var extraItem: DrawerItem? = null
    private lateinit var adapter: ItemAdapter

    /**
     * One drawer row: itemId picks the action in onItemClick, type picks the row layout, and
     * iconRes is used only when loadIcon returns null.
     */
    open class DrawerItem(
        val itemId: Int,
        val title: String?,
        val iconRes: Int,
        val type: ItemType = ItemType.ENTRY
    ) {
        /**
         * Resolves the title from resources when the item is built, and always creates an ENTRY
         * item.
         */
        constructor(ctx: Context, itemId: Int, titleResId: Int, iconResId: Int)
            : this(itemId, ctx.getString(titleResId), iconResId)

        /**
         * Returns null here, so rows fall back to iconRes; an override can supply a drawable that
         * is built each time the row is bound.
         */
        open fun loadIcon(ctx: Context): Drawable? = null

        enum class ItemType {
            HEADER,
            ENTRY,
            SEPARATOR
        }
    }

    /**
     * Its itemId of -1 matches no case in onItemClick, and isEnabled reports it as disabled, so a
     * separator never triggers an action.
     */
    class SeparatorItem : DrawerItem(-1, null, -1, ItemType.SEPARATOR)

    /**
     * getView is overridden, so the layout id passed to the superclass is not what inflates these
     * rows; getView chooses the layout for each row type itself.
     */
    private class ItemAdapter(
        context: Context,
        private val inflater: LayoutInflater,
        objects: ArrayList<DrawerItem>
    ) : ArrayAdapter<DrawerItem>(
        context,
        AppResourceIdsA.drawerEntryLayout,
        objects
    ) {

        /**
         * Separates the row kinds into 0 to 2 so that ListView only hands a recycled view to a row
         * of the same kind; a null item falls under 0, like a header.
         */
        override fun getItemViewType(position: Int): Int {

            val item = getItem(position)
            return when (item?.type) {
                DrawerItem.ItemType.HEADER -> 0
                DrawerItem.ItemType.ENTRY -> 1
                DrawerItem.ItemType.SEPARATOR -> 2
                else -> 0
            }
        }

        /**
         * Must equal the number of distinct values getItemViewType returns; adding a fourth
         * ItemType means raising both.
         */
        override fun getViewTypeCount(): Int {
            return 3
        }

        /**
         * Separators report as disabled, so ListView neither highlights them nor delivers clicks
         * for them; a null item counts as enabled.
         */
        override fun isEnabled(position: Int): Boolean {
            val item = getItem(position)
            return item?.type != DrawerItem.ItemType.SEPARATOR
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val convertView2 = convertView
            val item = getItem(position)
            // A null item is drawn as a separator here, although getItemViewType counts it as type
            // 0.
            val type = item?.type ?: DrawerItem.ItemType.SEPARATOR
            return when (type) {
                DrawerItem.ItemType.HEADER -> {
                    convertView2 ?: throw NullPointerException()
                }
                DrawerItem.ItemType.ENTRY -> {
                    // Reusing convertView is valid because view-type separation ensures it was
                    // last bound to an entry row.
                    val view =
                        convertView2 ?: inflater.inflate(AppResourceIdsA.drawerEntryLayout, parent, false)

                    // The entry layout must contain a TextView with android.R.id.text1; the icon
                    // is drawn as its left compound drawable.
                    val text1 = view.findViewById<TextView>(android.R.id.text1)
                    text1.text = item?.title

                    // A drawable from loadIcon takes precedence; otherwise iconRes is used, and a
                    // resource id of 0 clears any icon left over from a recycled row.
                    val icon = item?.loadIcon(context)
                    if (icon != null) {
                        text1.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                    } else {
                        text1.setCompoundDrawablesWithIntrinsicBounds(item?.iconRes ?: 0, 0, 0, 0)
                    }
                    view
                }
                DrawerItem.ItemType.SEPARATOR -> {
                    convertView2 ?: inflater.inflate(AppResourceIdsA.drawerSeparatorLayout, parent, false)
                }
            }
        }
    }

    /**
     * The About screen is not opened directly: the runnable goes to closeDrawerAfter, which
     * decides when it runs.
     */
    private fun openAboutDelayed() {
        val act = (activity as MapActivity)
        act.closeDrawerAfter(aboutAction())


    }

    /**
     * extraItem is set in the same onCreateView run that later assigns adapter, so adapter is
     * initialised whenever this branch runs; extraItem is not cleared, so each call repeats the
     * remove.
     */
    fun removeExtraItem() {
        if (null != extraItem) {
            adapter.remove(extraItem)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapAppSpecificsProvider.getInstance(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val rootView = inflater.inflate(layoutId, container, false)

        val headerView = rootView.findViewById<View>(ResourceIds.drawerHeader)
        // The handler returns true and so consumes the whole gesture; every event delivered to the
        // header (down, move, up) calls openAboutDelayed.
        headerView?.setOnTouchListener { v, event -> onHeaderTouch(this, v, event) }

        listView = rootView.findViewById(ResourceIds.drawerList)

        val ctx: Context = requireContext()
        val act: Activity = requireActivity()

        // The order of the adds is the on-screen order, but clicks go by itemId, not position.
        // Example: with no header and the app licensed, Help sits at position 11; with the
        // licensing row inserted, it moves to 12, and it still maps to id 10.
        val items = ArrayList<DrawerItem>()
        headerItem?.also { items.add(it) }

        items.add(
            DrawerItem(
                ctx,
                1,
                AppResourceIdsE.tripMasterTitle,
                MapAppDrawableIds.tripMasterIcon
            )
        )

        items.add(SeparatorItem())

        items.add(
            DrawerItem(
                ctx,
                2,
                AppResourceIdsE.waypointListTitle,
                MapAppDrawableIds.waypointListIcon
            )
        )
        items.add(
            DrawerItem(
                ctx,
                3,
                AppResourceIdsE.trackListTitle,
                MapAppDrawableIds.trackListIcon
            )
        )
        items.add(
            DrawerItem(
                ctx,
                4,
                AppResourceIdsE.notImplementedTitle,
                MapAppDrawableIds.notImplementedIcon
            )
        )

        items.add(SeparatorItem())

        items.add(
            DrawerItem(
                ctx,
                5,
                AppResourceIdsE.layerToggleTitle,
                MapAppDrawableIds.layerToggleIcon
            )
        )
        items.add(
            DrawerItem(
                ctx,
                7,
                AppResourceIdsE.manageLayersTitle,
                MapAppDrawableIds.manageLayersIcon
            )
        )

        items.add(SeparatorItem())

        items.add(
            DrawerItem(
                ctx,
                9,
                AppResourceIdsE.optionsTitle,
                MapAppDrawableIds.optionsIcon
            )
        )

        items.add(SeparatorItem())

        // Licensing is checked once per view creation; the extra row goes between the fourth
        // separator and Help.
        if (!MapAppUtils.isLicensed(act.application)) {
            // entry only shown while the app is not licensed
            extraItem =
                DrawerItem(
                    ctx,
                    14,
                    AppStrings.licenseTitle,
                    MapAppDrawableIds.licenseIcon)

            items.add(extraItem!!)
        }

        // value is read but not used
        resources.getBoolean(DimenIds.dimenFabSize)

        items.add(
            DrawerItem(
                ctx,
                10,
                AppResourceIdsE.helpTitle,
                MapAppDrawableIds.helpIcon
            )
        )
        items.add(
            DrawerItem(
                ctx,
                11,
                AppResourceIdsE.tutorialTitle,
                MapAppDrawableIds.tutorialIcon
            )
        )

        items.add(SeparatorItem())

        items.add(
            DrawerItem(
                ctx,
                12,
                AppResourceIdsE.completeStartupTitle,
                MapAppDrawableIds.completeStartupIcon
            )
        )

        // The activity is the adapter's context, so the context used by getView and loadIcon is
        // the activity.
        adapter = ItemAdapter(
            act,
            act.layoutInflater,
            items
        )

        listView.adapter = adapter
        listView.setOnItemClickListener(this)

        return rootView
    }

    fun clearState() {
    }

    private fun aboutAction(): Runnable {
        return Runnable { openAbout(this@NavigationDrawerFragment) }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

        val act: MapActivity = activity as MapActivity
        // No header views are added to the ListView, so position indexes the adapter directly.
        val item = adapter.getItem(position) ?: return

        // Ids without a branch give null, and so does id 6 when canUseCurrentLayer returns false.
        val listener: Runnable? = when (item.itemId) {
            0 -> aboutAction()
            1 -> Runnable { openLayerPanel(act) }
            2 -> Runnable { openWaypointList(act) }
            3 -> Runnable { openTrackList(act) }
            4 -> Runnable { showNotImplemented(act) }
            5 -> Runnable { initUi(act) }
            6 -> if (act.canUseCurrentLayer()) Runnable { resetTiledOverlay(act) } else null
            7 -> Runnable { openManageLayers(act) }
            9 -> Runnable { openOptions(act) }
            10 -> Runnable { openHelp(act) }
            11 -> Runnable { showTutorial(act) }
            12 -> Runnable { maybeCompleteStartup(act) }
            14 -> Runnable { showBuyPrompt(act) }
            15 -> Runnable { noOpAction(this, act) }
            16 -> Runnable { openShapeList(act) }
            else -> null
        }

        // With no listener, only header rows close the drawer (passing null); any other unmatched
        // entry leaves the drawer open.
        if (listener != null) {
            act.closeDrawerAfter(listener)
        } else if (item.type == DrawerItem.ItemType.HEADER) {
            act.closeDrawerAfter(null)
        }
    }

    /**
     * Static helpers called by the Runnables built in onItemClick and by the header touch handler;
     * most forward to a single MapActivity method.
     */
    companion object {

        private fun noOpAction(f: NavigationDrawerFragment, act: MapActivity) {
        }

        private fun showBuyPrompt(act: MapActivity) {
            MapAppUtils.promptLicense(act)
        }

        private fun openAbout(f: NavigationDrawerFragment) {
            // Fragment.startActivity needs the fragment to still be attached at the moment the
            // runnable runs, after the drawer has closed.
            f.startActivity(Intent(f.context, AboutActivity::class.java))
        }

        private fun openShapeList(act: MapActivity) {
            act.startActivity(Intent(act, ShapeListFragmentActivity::class.java))
        }

        private fun openLayerPanel(act: MapActivity) {
            act.openTripMaster()
        }

        private fun openHelp(act: MapActivity) {
            act.openHelp()
        }

        private fun showTutorial(act: MapActivity) {
            act.showTutorial(0)
        }

        private fun maybeCompleteStartup(act: MapActivity) {
            act.maybeCompleteStartup()
        }

        private fun openOptions(act: MapActivity) {
            act.openOptions()
        }

        private fun openManageLayers(act: MapActivity) {
            act.openManageLayers()
        }

        private fun resetTiledOverlay(act: MapActivity) {
            act.removeOverlay(-1)
        }

        private fun initUi(act: MapActivity) {
            act.initUi()
        }

        private fun showNotImplemented(act: MapActivity) {
            // Passes 4, the same value as the itemId of the entry that triggers this helper.
            act.showNotImplemented(4L)
        }

        private fun openTrackList(act: MapActivity) {
            act.openTrackList()
        }

        private fun openWaypointList(act: MapActivity) {
            act.openWaypointList()
        }

        /**
         * Ignores the view and the event details and always reports the touch as handled.
         */
        private fun onHeaderTouch(f: NavigationDrawerFragment, view: View, event: MotionEvent): Boolean {
            f.openAboutDelayed()
            return true
        }
    }
}
