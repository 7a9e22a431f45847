/*
 * A LinearLayout that builds a row (portrait) or column (landscape) of equal-weight data field
 * item views, then hands them to a TripMasterController configured by a mode-specific preset.
 * attach() has to run before the items respond: it stores the activity, creates or reconfigures
 * the controller, wires click and long-click on each item, and starts a main-thread handler loop.
 * That loop calls updateAllViews at once and then every 1000 ms until detach(), the menu's hide
 * entry or a GONE visibility removes the pending message. Long-pressing an item opens a popup menu
 * that can pick a type, send a service command, resync fields, choose fields or hide the
 * container.
 */
package com.miberen.mapapp

import com.miberen.mapapp.DatafieldKeys.DatafieldMode

import app.util.ActivityUtil
import com.miberen.mapapp.TripDialogHelper as Track2FormatPickerDialog
import app.util.FragmentNavigator
import app.util.SnackbarHelper
import dialogs.SelectionDialog
import res.AppStrings
import res.BoolRes

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu

class OnMapDatafieldContainer(context: Context, attr: AttributeSet) : LinearLayout(context, attr), View.OnClickListener {

    /**
     * Result of computeSizeConfig; init reads only count, while size is a pixel value derived from
     * screen width.
     */
    class ContainerSize {
        var landscape: Boolean = false
        var size: Int = 0
        var count: Int = 0
    }

    /**
     * When non-null, show() and hide() call the positioned SnackbarHelper variants with it.
     */
    internal var positionInfo: SnackbarHelper.PositionInfo? = null

    /**
     * The components controller; becomes available after attach().
     */
    var datafieldController: TripMasterController? = null
        private set(value) {
            field = value
        }

    /**
     * Set by attach(); showPopupMenu returns early while it is null, and showFieldChooser assumes
     * it is set.
     */
    private var activity: AppCompatActivity? = null

    /**
     * Reflects only show()/hide() calls; isVisibleAndShown combines it with the real view
     * visibility.
     */
    var shown: Boolean = false
        private set(value) {
            field = value
        }

    /**
     * Field type of the long-pressed item from findFieldType, captured before the menu is built so
     * every menu action acts on that item.
     */
    private var selectedPosition: Int = 0

    private val itemViews = ArrayList<View>()

    /**
     * The mode shown by this.
     */
    private var currentMode = DatafieldMode.Undefined

    /**
     * Number of data field views.
     */
    private val columnCount: Int

    /**
     * Self-rescheduling loop: each message with what 1 updates all views and posts the next one
     * 1000 ms later. A single sendEmptyMessage therefore keeps it running until removeMessages
     * clears the pending message, and each extra send starts another chain.
     */
    private val refreshHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // With what == 1, (1 and 1) == 1 passes; a message whose lowest bit is clear, such as
            // 2, is ignored.
            if ((msg.what and A_LITTLE_BIT_OF_HEAVEN) == A_LITTLE_BIT_OF_HEAVEN) {
                datafieldController?.updateAllViews()
                sendEmptyMessageDelayed(A_LITTLE_BIT_OF_HEAVEN, 1000)
            }
        }
    }

    /**
     * weightSum equals the item count and each item has weight 1, so the items share the space
     * equally; on a portrait phone, for example, each of 3 items gets a third of the width.
     */
    init {
        val resources = resources
        val isLandscape = resources.getBoolean(BoolRes.isLandscape)
        orientation = if (isLandscape) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL

        val sizeConfig = computeSizeConfig(context)
        columnCount = sizeConfig.count
        weightSum = columnCount.toFloat()
        // Margin only between items: the first item gets none on its leading side (top in
        // landscape, left in portrait), and every item gets it on the cross side (right in
        // landscape, bottom in portrait).
        val dp5 = resources.getDimensionPixelOffset(MapAppDimenIds.datafieldMargin)


        for (cnt in 0 until columnCount) {
            val llItem = View.inflate(context, LayoutIds.datafieldItem, null)
            // The same layout is inflated columnCount times, so each copy gets its own generated
            // id.
            llItem.id = generateViewId()
            val lp = if (isLandscape) {
                // Height 0 along the vertical axis lets the weight decide each item's height.
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
                        .apply {
                            topMargin = if (cnt == 0) 0 else dp5
                            bottomMargin = 0
                            leftMargin = 0
                            rightMargin = dp5
                            weight = 1f
                        }
            } else {
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
                        .apply {
                            topMargin = 0
                            bottomMargin = dp5
                            leftMargin = if (cnt == 0) 0 else dp5
                            rightMargin = 0
                            weight = 1f
                        }
            }
            addView(llItem, lp)
            itemViews.add(llItem)
        }

    }

    /**
     * Track and Undefined both fall through to DefaultPreset; every preset receives the same
     * itemViews list.
     */
    private fun createController(mode: DatafieldMode): MapViewPreset {
        return when (mode) {
            DatafieldMode.Goto -> {
                MapViewPreset.GotoPreset(context, itemViews)
            }
            DatafieldMode.P2PRouteNavigation -> {
                MapViewPreset.RoutePreset(context, itemViews)
            }
            DatafieldMode.Navigation -> {
                MapViewPreset.NavigationPreset(context, itemViews)
            }
            DatafieldMode.LocateMe -> {
                MapViewPreset.LocateMePreset(context, itemViews)
            }
            else -> {
                MapViewPreset.DefaultPreset(context, itemViews)
            }
        }
    }

    /**
     * Anchors the popup on v's parent, so v is expected to be a child inside a data field item.
     */
    override fun onClick(v: View) {
        val llItem: View = v.parent as View
        showPopupMenu(llItem)
    }

    private fun showPopupMenu(v: View) {
        // Both the activity and the controller come from attach(); before it, a long-press does
        // nothing.
        val act = activity ?: return

        val dController = datafieldController ?: return
        selectedPosition = dController.findFieldType(v)

        // Menu ids: 1 picker, 2 service command, 3 sync, 4 chooser, 5 hide. All use order 0, so
        // they appear in insertion order, putting 4 above 3.
        val popup = PopupMenu(this.context, v).apply {

            setOnMenuItemClickListener { item: MenuItem ->
                when (item.itemId) {
                    1 -> {
                        Track2FormatPickerDialog.showPicker(act, dController, selectedPosition, 2310)
                    }
                    2 -> {
                        dController.sendServiceCommand(selectedPosition)
                    }
                    3 -> {
                        // Removing pending messages before resending leaves exactly one refresh
                        // chain after the sync.
                        dismiss()
                        refreshHandler.removeMessages(A_LITTLE_BIT_OF_HEAVEN)
                        dController.syncFields()
                        refreshHandler.sendEmptyMessage(A_LITTLE_BIT_OF_HEAVEN)
                    }
                    4 -> showFieldChooser()
                    5 -> {
                        // The loop is stopped here because hide() itself does not touch the
                        // handler.
                        refreshHandler.removeMessages(A_LITTLE_BIT_OF_HEAVEN)
                        hide()
                    }
                    else -> {
                        // Unknown ids return false, so the click is reported as unhandled.
                        return@setOnMenuItemClickListener false
                    }
                }
                true
            }

            menu.add(0, 1, 0, StringResources.getWithSuffix(context, AppStrings.selectFieldType, "…"))

            // The command entry is added only when the selected field type is tracked.
            if (datafieldController?.isTrackedType(selectedPosition) == true) {
                menu.add(0, 2, 0, AppStrings.fieldCommand)
            }

            menu.add(0, 4, 0, AppStrings.chooseFields)
            menu.add(0, 3, 0, AppStrings.syncFields)
            menu.add(0, 5, 0, AppStrings.hide)
        }
        popup.show()
    }

    /**
     * Show a field chooser dialog, letting the user choose the type for the selected data field.
     */
    private fun showFieldChooser() {
        // Lists only the tracked types from getFieldTypes, converting each with toInt, and passes
        // labels and values as parallel arrays under action code 4, the same number as this
        // entry's menu id.
        val fields = datafieldController!!.getFieldTypes()
        val arrVals = ArrayList<Int>()
        val arrNames = ArrayList<String>()
        fields.forEach {
            val type = it.toInt()
            if (datafieldController!!.isTrackedType(type)) {
                arrVals.add(type)
                arrNames.add(TripMasterController.labelFor(context, type))
            }
        }

        val size = arrVals.size
        val names = arrNames.toTypedArray()
        // vals[i] is the value for names[i], since both lists were filled in the same loop step.
        val vals = IntArray(size) { arrVals[it] }

        val df = SelectionDialog()
        val args = Bundle()
        args.putString("title", activity!!.getString(AppStrings.chooseFieldsTitle))
        args.putString("bt.pos.txt", activity!!.getString(AppStrings.chooseFieldsTitle))
        args.putStringArray("slct.arr", names)
        args.putIntArray("slct.retvals.arr", vals)
        args.putInt("action", 4)
        df.arguments = args

        FragmentNavigator.showDialog(this.activity, df)
    }

    /**
     * Only changes visibility through SnackbarHelper and the shown flag; the refresh loop keeps
     * running.
     */
    fun hide() {
        val pi = positionInfo
        if (pi == null) {
            SnackbarHelper.hideView(context, this)
        } else {
            SnackbarHelper.hideViewAt(context, this, pi)
        }
        shown = false
    }

    /**
     * Reuses an existing controller and applies a new preset only when the mode changed; otherwise
     * it creates a controller bound to this container. A second attach with the same mode keeps
     * the configuration, sets the service again and posts another refresh message.
     */
    fun attach(activity: AppCompatActivity, service: TrackingService.TrackingControl, mode: DatafieldMode) {
        this.activity = activity

        datafieldController = datafieldController?.let {
            if (currentMode != mode) {
                it.applyConfig(createController(mode))
            }
            it
        } ?: TripMasterController(context, activity.layoutInflater, createController(mode), this)
        // Updated after the comparison, so the next attach compares against this mode.
        currentMode = mode
        datafieldController?.setService(service)

        itemViews.forEach {
            it.isClickable = true
            it.isLongClickable = true
            // A short click on an item is forwarded to its parent, which is this container.
            it.setOnClickListener { view ->
                (view.parent as View).performClick()
            }
            it.setOnLongClickListener { view ->
                showPopupMenu(view)
                true
            }
        }

        // Starts the refresh loop; the first update runs on the next main-loop pass.
        refreshHandler.sendEmptyMessage(A_LITTLE_BIT_OF_HEAVEN)
    }

    /**
     * Returns true if this is visible and shown.
     */
    fun isVisibleAndShown(): Boolean {
        return visibility == View.VISIBLE && shown
    }

    fun show() {
        val pi = positionInfo
        if (pi == null) {
            SnackbarHelper.showView(context, this)
        } else {
            SnackbarHelper.showViewAt(context, this, pi)
        }
        shown = true
    }

    fun refresh() {
        refreshHandler.sendEmptyMessage(A_LITTLE_BIT_OF_HEAVEN)
    }

    /**
     * Only GONE stops the loop; INVISIBLE keeps updating, and becoming VISIBLE again does not
     * restart it without refresh() or attach().
     */
    override fun setVisibility(visibility: Int) {
        if (visibility == View.GONE) {
            refreshHandler.removeMessages(A_LITTLE_BIT_OF_HEAVEN)
        }
        super.setVisibility(visibility)
    }

    /**
     * Stops the loop and has the controller save its preferences; the controller stays referenced,
     * so a later attach reuses it.
     */
    fun detach() {
        refreshHandler.removeMessages(A_LITTLE_BIT_OF_HEAVEN)
        datafieldController?.savePrefs()
    }

    companion object {
        private const val A_LITTLE_BIT_OF_HEAVEN = 1

        /**
         * Portrait phone 1080 px wide: 1080/4 = 270, then 270*0.75 = 202, count 3. Portrait
         * tablet: 1080/6 = 180, then 135, count 4. Landscape uses width/6 without scaling, with 5
         * or 6 items.
         */
        fun computeSizeConfig(ctx: Context): ContainerSize {
            val res = ctx.resources
            return ContainerSize().apply {
                landscape = res.getBoolean(BoolRes.isLandscape)
                val more = res.getBoolean(BoolRes.isTablet)
                val screenSize = ActivityUtil.getDisplaySize(ctx)
                if (landscape) {
                    size = (screenSize.x / 6f).toInt()
                    count = if (more) {
                        6
                    } else {
                        5
                    }
                } else {
                    size = (screenSize.x / if (more) 6f else 4f).toInt()
                    size = (size * 0.75f).toInt()
                    count = if (more) {
                        4
                    } else {
                        3
                    }
                }
            }
        }
    }
}
