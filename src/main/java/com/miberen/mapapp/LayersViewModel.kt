package com.miberen.mapapp

import androidx.lifecycle.ViewModel

/** State of the map screen's layer choice that outlives a configuration change. */
class LayersViewModel : ViewModel()
