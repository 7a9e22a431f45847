/*
 * Shows a LayerTabsFragment tagged "layerToggle" whenever initUi runs, which the drawer's
 * layer-toggle entry triggers.
 */
package com.miberen.mapapp

import app.util.FragmentNavigator

class NewZealandFMMapsActivity : MapActivity() {

    override fun initUi() {
        FragmentNavigator.showFragment(this, LayerTabsFragment(), "layerToggle")
    }
}
