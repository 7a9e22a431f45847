/*
 * Runs a multi-source place search on the IO dispatcher and then fills an expandable list with one
 * group per provider, with every group expanded. The status line shows a progress message until
 * the search returns. If the search finds nothing, the status line changes to a no-results message
 * and the list stays empty. Tapping a child sends only that place to the main activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import location.search.PlaceResult
import location.search.searchTextLocationMulti

/**
 * Lists the places found for the search term (extra "title") around the location "loc.prc", one group
 * per provider. Tapping a place opens the map on it with its search-result sheet.
 */
class SearchResultFragmentActivity2 : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareWindow()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_results_list)
        // A missing extra becomes an empty term, and the search still runs with it.
        val term = intent.getStringExtra("title").orEmpty()
        title = term
        val location = intent.getParcelableExtra<Location>("loc.prc")
        val status = findViewById<TextView>(R.id.tv_search_status)
        status.setText(R.string.searchProgressMessage)

        // The coroutine is tied to the activity's lifecycle, so the status and list updates never
        // run after the activity is destroyed.
        lifecycleScope.launch {
            val results = withContext(Dispatchers.IO) { searchTextLocationMulti(term, applicationContext, location) }
            if (results.isEmpty()) {
                status.text = getString(R.string.searchNoResultsMessage, term)
                return@launch
            }
            status.visibility = View.GONE
            showResults(results)
        }
    }

    private fun showResults(results: List<PlaceResult>) {
        // `groupBy` keeps the order in which providers first appear, and the order of results
        // inside each group. Example: providers A, B, A give group A with two places, then group B
        // with one.
        val groups = results.groupBy { it.provider }.map { (provider, places) -> SearchResultGroup(provider, places) }
        val listView = findViewById<ExpandableListView>(R.id.lv_search_results)
        listView.setAdapter(SearchResultAdapter2(this, layoutInflater, ArrayList(groups),
            CoordFormatFactory.formatterFromDefaults(this), MapAppUtils.isLicensed(application)))
        for (i in groups.indices) listView.expandGroup(i)
        // `groupPos` and `childPos` index `groups`, which has the same order as the adapter's
        // copy.
        listView.setOnChildClickListener { _, _, groupPos, childPos, _ ->
            showOnMap(groups[groupPos].getResults()[childPos])
            true
        }
    }

    private fun showOnMap(place: PlaceResult) {
        startActivity(Intent(this, MapAppSpecificsProvider.getInstance(this).getMainActivityClass()).apply {
            action = Intent.ACTION_VIEW
            // If the main activity is already in the task, this reuses it and finishes the
            // activities above it, including this one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("com.miberen.view.what", "com.miberen.view.searchresults")
            putParcelableArrayListExtra("searchResults", arrayListOf(place))
        })
    }
}
