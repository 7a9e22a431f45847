/*
 * Hosts a RouteWalkFragment built from the launching intent's extras and remembers the first id in
 * the "routeIds" long array. When a dialog reports a positive click with action code 9, it deletes
 * that route through RouteStore on the IO dispatcher. It then posts a routes-changed event and
 * finishes on the main thread. Other dialog callbacks do nothing.
 */
package com.miberen.mapapp

import app.routes.RouteStore
import app.waypoint.ui.MessageDialog

import android.content.Intent
import android.os.Bundle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class P2PRouteDetailsFragmentActivity : BaseActivity(), MessageDialog.DialogListener {

    /**
     * -1 means no id, which happens when routeIds is absent or empty; deletion is skipped then.
     */
    private var routeId: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.extras?.let {
            if (it.containsKey("routeIds")) {
                it.getLongArray("routeIds")?.let { ids ->
                    if (ids.isNotEmpty()) {
                        routeId = ids.first()
                    }
                }
            }
        }

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, so no second copy is stacked.
        if (savedInstanceState == null) {
            val detailsFragment = RouteWalkFragment().apply {
                arguments = this@P2PRouteDetailsFragmentActivity.intent?.extras
            }
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, detailsFragment)
                .commit()
        }
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
    }

    override fun onNeutralButtonClicked(actionCode: Int) {
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        if (actionCode == 9) {
            if (routeId == -1L) return
            val routeStore = RouteStore.getInstance(this)
            // withContext suspends this main-thread coroutine, so the event and finish() run only
            // after deleteRoutes returns.
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    routeStore.deleteRoutes(longArrayOf(routeId))
                }
                MapAppEventBus.postRoutesListChangedEvent(true)
                finish()
            }
        }
    }

    override fun onDialogCancelled(actionCode: Int) {
    }
}
