/*
 * Binds grouped search results to an expandable list, with SearchResultGroup as groups and
 * SearchResult as children. getChildView fills a recycled row through a ViewHolder kept in the
 * row's tag. It stores the bound result in the favorite button's tag, so the adapter's own onClick
 * knows which result was tapped. onClick toggles that result in selectedResults and adds or
 * deletes a waypoint in WaypointDatabase. The returned id is kept in favoriteIds so a later tap
 * deletes the same waypoint. Both collections live only in this adapter instance and start empty,
 * so buttons show as selected only for favorites added through it.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.routes.WaypointDatabase
import res.AppStrings
import location.search.PlaceResult as SearchResult
import ui.ResultDetailsFragment
import app.util.FragmentNavigator
import app.util.StringUtils as TextFormatUtil
import app.util.UnitFormatter
import app.util.Measurement as ValueAndUnit

/**
 * Adapter for search results shown with an [ExpandableListView].
 */
class SearchResultAdapter2(
    private val fragAct: FragmentActivity,
    private val inflater: LayoutInflater,
    private val searchResults: ArrayList<SearchResultGroup>,
    private val coordStringProvider: CoordinateFormatter,
    private val unlimitedFavorites: Boolean
) : BaseExpandableListAdapter(), View.OnClickListener {

    /**
     * Supplies the waypoint count for the limit check and performs every add and delete in
     * onClick.
     */
    private val favoritesRepo: WaypointDatabase = WaypointDatabase.getInstance(fragAct)
    private var selectedResults = ArrayList<SearchResult>()
    /**
     * Maps a result to the id addWaypoint returned for it. HashMap lookups rely on the result's
     * equals and hashCode.
     */
    private var favoriteIds = HashMap<SearchResult, Long?>()

    // reused for formatting the distances of the results
    private val reusableDistance = ValueAndUnit()

    /**
     * Show the extra values stored for a given result.
     *
     * @param searchResult The result.
     * @param view The view the user clicked.
     */
    private fun showResultDetails(searchResult: SearchResult, view: View) {
        // The details dialog receives the result's string map as a Serializable argument under
        // "stringMap".
        val f = ResultDetailsFragment()
        val args = Bundle()
        args.putSerializable("stringMap", searchResult.getStringMap())
        f.arguments = args

        FragmentNavigator.showDialogFragment(fragAct, f)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): SearchResult {
        return searchResults[groupPosition].getResults()[childPosition]
    }

    override fun getGroup(groupPosition: Int): SearchResultGroup {
        return searchResults[groupPosition]
    }

    /**
     * Child ids come from the results themselves, and hasStableIds promises the list that they
     * stay fixed.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return searchResults[groupPosition].getResults()[childPosition].getId()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val resultView: View
        val viewHolder: ViewHolder
        // Views are looked up only when a row is first inflated. The adapter is registered as the
        // click listener then, because one listener serves every row.
        if (convertView == null) {
            resultView = this.inflater.inflate(LayoutIds.search_result_item, parent, false)
            viewHolder = ViewHolder().apply {
                tvLabel = resultView.findViewById(ViewIds.tv_label)
                tvDesc = resultView.findViewById(ViewIds.tv_desc)
                tvDetails = resultView.findViewById(ViewIds.tv_details)
                tvCoords = resultView.findViewById(ViewIds.tv_coords)
                tvProvider = resultView.findViewById(ViewIds.tv_provider)
                tvDistance = resultView.findViewById(ViewIds.tv_distance)
                btFavorite = resultView.findViewById(ViewIds.bt_favorite)
                tvMore = resultView.findViewById(ViewIds.tv_more)
            }
            viewHolder.btFavorite.setOnClickListener(this)
            resultView.tag = viewHolder
        } else {
            resultView = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        val result = getChild(groupPosition, childPosition)
        viewHolder.tvLabel.text = result.getLabel()

        viewHolder.tvCoords.text = coordStringProvider.formatLatLonWithType(fragAct, result.getLat(), result.getLon())

        var desc = result.getDesc()
        // A blank description such as "  " is turned into null, which hides the field just as a
        // missing one does.
        if (desc?.isNullOrBlank() == true) desc = null
        // Visibility is set on every bind, because a recycled row may still show the previous
        // result's state.
        viewHolder.tvDesc.visibility = desc?.let { View.VISIBLE } ?: View.GONE
        desc?.let { viewHolder.tvDesc.text = it }

        var ctxName = result.getProvider()
        if (ctxName.isBlank()) {
            viewHolder.tvProvider.visibility = View.GONE
        } else {
            viewHolder.tvProvider.text = ctxName
            viewHolder.tvProvider.visibility = View.VISIBLE
        }

        // The tag is reset on each bind, so a recycled button reports the result it currently
        // displays.
        viewHolder.btFavorite.tag = result
        // Only results of type 0 can be added or removed; the selected state shows whether they
        // are already in selectedResults.
        viewHolder.btFavorite.isEnabled = if (result.getType() != 0) {
            false
        } else {
            true
        }
        viewHolder.btFavorite.isSelected = selectedResults.contains(result)
        if (result.hasDistance()) {
            // reusableDistance is passed as the output object, so no new one is created per row.
            // The text reads as the localized distance label, a colon and the value with its unit.
            val strFrmt = UnitFormatter.formatShortDistance(result.getDistance(), reusableDistance)
            viewHolder.tvDistance.text = "${fragAct.getString(AppStrings.distance)}: ${strFrmt.formatWithUnit(fragAct)}"
            viewHolder.tvDistance.visibility = View.VISIBLE
        } else {
            viewHolder.tvDistance.visibility = View.GONE
        }

        // Details show only when they are non-null and not blank; otherwise the else branch hides
        // the view.
        result.getDetails()?.takeIf { it.isNotBlank() }?.also {
            viewHolder.tvDetails.text = TextFormatUtil.formatText(it)
            viewHolder.tvDetails.visibility = View.VISIBLE
        } ?: run {
            viewHolder.tvDetails.visibility = View.GONE
        }

        if (result.getStringMap().isNotEmpty()) {
            viewHolder.tvMore.visibility = View.VISIBLE
            // The listener is replaced on each bind, so it captures the result now in this row.
            viewHolder.tvMore.setOnClickListener {
                showResultDetails(result, it)
            }
        } else {
            viewHolder.tvMore.visibility = View.GONE
        }

        return resultView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return searchResults[groupPosition].getResults().size
    }

    override fun getGroupCount(): Int {
        return searchResults.size
    }

    override fun getGroupView(groupPosition: Int, isDetailsExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // A new group view is inflated on every call.
        val groupView = this.inflater.inflate(LayoutIds.search_result_group, parent, false)

        val labelTv = groupView.findViewById<TextView>(ViewIds.tv_group_label)
        labelTv.text = searchResults[groupPosition].getLabel(fragAct)

        return groupView
    }

    /**
     * Handle the favorite button
     *
     * @param view The view.
     */
    override fun onClick(view: View) {
        val ctx = fragAct.applicationContext
        val favBut = view
        val result = favBut.tag as SearchResult

        if (!this.selectedResults.contains(result)) {
            // Without unlimited favorites, adding is blocked once getWaypointCount reaches 10. For
            // example, 9 stored waypoints allow the add, while 10 show the notice and return
            // before anything is selected.
            if (!unlimitedFavorites) {
                val n = favoritesRepo.getWaypointCount()
                if (n >= 10) {
                    MapAppUtils.showPiapNotice10Days(fragAct)
                    return
                }
            }
            this.selectedResults.add(result)
            // The !! assertion throws a NullPointerException if toWaypoint returns null. In that
            // case the result has already been added to selectedResults.
            val wp = MapAppUtils.toWaypoint(ctx, result)!!
            val id = favoritesRepo.addWaypoint(wp, true)
            this.favoriteIds[result] = id
            val message = ctx.getString(AppStrings.added_to_favorites, result.getLabel())
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
            favBut.isSelected = true
        } else {
            // Removal deletes the waypoint id recorded when this result was added, and !! throws
            // if that id is null.
            this.selectedResults.remove(result)
            val fid = this.favoriteIds[result]
            favoritesRepo.deleteWaypoint(fid!!)
            val message = ctx.getString(AppStrings.removed_from_favorites, favBut.tag)
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
            favBut.isSelected = false
        }
    }

    override fun getGroupId(groupPosition: Int): Long {
        // Group ids are offset by 1000, so group 0 has id 1000 and group 3 has id 1003.
        return 1000L + groupPosition
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * A specific viewholder for the expandable list view.
     */
    private class ViewHolder {
        /**
         * All of these are assigned in getChildView before the holder is stored in a tag, so
         * reading them never hits an uninitialized lateinit.
         */
        lateinit var tvLabel: TextView
        lateinit var tvDesc: TextView
        lateinit var tvDetails: TextView
        lateinit var tvCoords: TextView
        lateinit var tvProvider: TextView
        lateinit var tvDistance: TextView
        lateinit var btFavorite: ImageButton
        lateinit var tvMore: TextView
    }
}
