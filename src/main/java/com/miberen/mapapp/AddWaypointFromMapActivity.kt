package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.routes.WaypointDatabase
import model.Waypoint

/** Stores the waypoint handed over in the "wp" extra (a point picked on the map) and opens its details screen. */
class AddWaypointFromMapActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val wp = intent.getParcelableExtra<Waypoint>("wp")
        val id = wp?.let { WaypointDatabase.getInstance(this).insertWaypoint(it, true) } ?: -1L
        if (id == -1L) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show()
        } else {
            startActivity(Intent(this, WaypointDetailsActivity::class.java).putExtra("wp.id", id))
        }
        finish()
    }
}
