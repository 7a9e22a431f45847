package com.miberen.mapapp

import org.json.JSONObject

/** Receives the answer of an asynchronous map-server request. */
fun interface ResultListener {
    fun onResult(result: JSONObject)
}
