package com.miberen.mapapp

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** App-wide change notices that screens observe, e.g. the route list reloads when routes were deleted elsewhere. */
object MapAppEventBus {
    private val routesChanged = MutableLiveData<Boolean>()

    /** Set to true when stored routes were added, changed or deleted. */
    val routesListChanged: LiveData<Boolean> get() = routesChanged

    fun postRoutesListChangedEvent(changed: Boolean) = routesChanged.postValue(changed)
}
