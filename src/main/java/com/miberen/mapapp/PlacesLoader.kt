/*
 * Loads route records from the route store on a background thread through the AndroidX loader
 * framework. The filter, its arguments and the sort order come from the optional bundle keys "wc",
 * "wa" and "ob", and a missing key leaves its value null. On start, any cached result is delivered
 * first, and a load is forced when the content has changed or nothing is cached.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import androidx.loader.content.AsyncTaskLoader
import app.routes.RouteStore

/**
 * The Places loader.
 *
 * @param context The Context.
 * @param args The arguments for the query.
 */
class PlacesLoader(context: Context, args: Bundle?) : AsyncTaskLoader<ArrayList<Any>>(context) {

    companion object {
    }

    private val repository: RouteStore = RouteStore.getInstance(context)
    private var cachedResult: ArrayList<Any>? = null

    private var queryText: String? = null
    private var queryArgs: Array<String>? = null
    private var orderBy: String? = null

    init {
        args?.let { it ->
            if (it.containsKey("wc"))
                queryText = it.getString("wc")

            if (it.containsKey("wa"))
                queryArgs = it.getStringArray("wa")

            if (it.containsKey("ob"))
                orderBy = it.getString("ob")
        }
    }

    /**
     * The store's result is copied into a new ArrayList, and null is passed as the fourth query
     * argument.
     */
    override fun loadInBackground(): ArrayList<Any>? = ArrayList(repository.queryRoutes(queryText, queryArgs, orderBy, null))

    override fun onStartLoading() {
        cachedResult?.let {
            deliverResult(it)
        }
        // takeContentChanged also clears the changed flag, so a change triggers only one reload.
        if (takeContentChanged() || cachedResult == null) {
            forceLoad()
        }
    }
}
