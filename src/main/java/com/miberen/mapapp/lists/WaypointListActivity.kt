/*
 * Lists the waypoint rows with itemType 0, highest id first, each as its name over its formatted
 * date. A tap returns the chosen waypoint to the caller. The adapter holds one row per waypoint,
 * so position indexes waypoints directly. The id goes into the activity's own intent as a
 * one-element long array.
 */
package com.miberen.mapapp.lists

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.routes.WaypointDatabase
import app.util.DateTimeFormatHelper

/**
 * The stored waypoints, newest first. A tap returns the waypoint's id as "wps_ids" (RESULT_OK).
 */
class WaypointListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val waypoints = WaypointDatabase.getInstance(this).query("itemType=?", arrayOf("0"), "_id DESC", null)
        val dates = DateTimeFormatHelper(this)
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, waypoints.map { "${it.name ?: ""}\n${dates.formatDate(it.time)}" })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, intent.putExtra("wps_ids", longArrayOf(waypoints[position].id)))
            finish()
        }
        setContentView(list)
    }
}
