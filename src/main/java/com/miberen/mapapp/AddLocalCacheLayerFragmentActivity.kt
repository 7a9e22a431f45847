/*
 * Hosts a single AddLocalCacheLayerFragment and forwards picked content URIs and layer refreshes
 * to it.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle

class AddLocalCacheLayerFragmentActivity : BaseFragmentActivity() {

    companion object

    private lateinit var fragment: AddLocalCacheLayerFragment

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Results other than RESULT_OK are dropped; request code 1 passes the returned URI, if
            // any, to the fragment.
            resultCode != RESULT_OK -> return
            requestCode == 1 -> {
                data?.data?.let {
                    fragment.onUriSelected(it)
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager
        // On recreation, the fragment manager has already restored the fragment, so it is looked
        // up by tag instead of a second one being added.
        if (savedInstanceState == null) {
            fragment = AddLocalCacheLayerFragment()
            fm.beginTransaction()
                .add(android.R.id.content, fragment, "tag")
                .commit()
        } else {
            fragment = fm.findFragmentByTag("tag") as AddLocalCacheLayerFragment
        }
    }

    override fun refreshLayers() {
        fragment.refresh()
    }
}
