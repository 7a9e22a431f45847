package com.miberen.mapapp

/**
 * Launch-intent actions (app shortcuts) the start screen hands on to the map screen as its
 * "as_action" extra.
 */
object ActionRegistry {

    const val START_LOCATE_ME = "start_locate_me"
    const val START_TRACK_RECORD = "start_trackrecord"

    val actions: Set<String> = setOf(START_LOCATE_ME, START_TRACK_RECORD)
}
