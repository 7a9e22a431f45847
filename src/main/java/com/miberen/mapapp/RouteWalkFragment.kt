/*
 * Shows the route named by the first id of the "routeIds" argument by hosting a
 * RouteDetailFragment in a plain FrameLayout, and offers a Delete menu item. Selecting it opens a
 * MessageDialog with a confirm title and action 9 on the parent fragment manager; nothing is
 * deleted here.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.waypoint.ui.MessageDialog
import common.CommonStrings
import R.RouteDetailFragment

/**
 * The details of the first route in the "routeIds" argument ([RouteDetailFragment]: length, map, instructions) with
 * a "Delete" menu item; its confirmation (action 9) is answered by the host activity.
 */
class RouteWalkFragment : androidx.fragment.app.Fragment() {

    /**
     * -1 stands for a missing argument or an empty array; the child fragment and the menu item are
     * then both left out.
     */
    private val routeId: Long get() = arguments?.getLongArray("routeIds")?.firstOrNull() ?: -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.fragment_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Added only on first creation; after recreation the child fragment manager restores it,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null && routeId != -1L) {
            val details = RouteDetailFragment().apply { arguments = Bundle().apply { putLong("route_id", routeId) } }
            childFragmentManager.beginTransaction().add(R.id.fragment_container, details).commit()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (routeId != -1L) menu.add(0, MENU_DELETE, 0, R.string.delete)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every other item goes to the default handling.
        if (item.itemId != MENU_DELETE) {
            @Suppress("DEPRECATION")
            return super.onOptionsItemSelected(item)
        }
        // The confirm title is formatted with the shared string for the word route.
        val title = getString(R.string.deleteConfirmTitle, getString(CommonStrings.route))
        MessageDialog().apply {
            arguments = Bundle().apply {
                putString("title", title)
                // The action number tells whoever receives the dialog's answer that a delete is
                // being confirmed.
                putInt("action", ACTION_DELETE)
            }
        }.show(parentFragmentManager, "confirm_delete")
        return true
    }

    private companion object {
        const val MENU_DELETE = 1
        const val ACTION_DELETE = 9
    }
}
