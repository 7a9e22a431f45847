package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import app.waypoint.ui.MessageDialog

/**
 * The list of cached map areas ([CachedMapsFragment]); extra `selected_blkDlId` selects one. Dialog answers
 * that land here (e.g. the metered-network question) go on to the fragment.
 */
class CachedMapsListFragmentActivity : BaseActivity(), MessageDialog.DialogListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.cached_maps)
        if (savedInstanceState == null) {
            val frg = CachedMapsFragment()
            frg.arguments = Bundle().apply {
                putLong("selected_blkDlId", intent.getLongExtra("selected_blkDlId", -1L))
            }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, frg, TAG).commit()
        }
    }

    private val fragment get() = supportFragmentManager.findFragmentByTag(TAG) as? CachedMapsFragment

    override fun onConfirmed(actionCode: Int, returnData: Intent?) {
        fragment?.onConfirmed(actionCode, returnData)
    }

    private companion object {
        const val TAG = "cached_maps"
    }
}
