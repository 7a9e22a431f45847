package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase

/** Gives access to the open database of a store. */
interface DatabaseProvider {
    fun getDatabase(): SQLiteDatabase
}
