/*
 * Serves rows of the bulkdownloads table in the shared cache-map database to content resolvers,
 * and only query reads from it. insert, update, delete and getType change nothing and return null
 * or 0.
 */
package com.miberen.mapapp

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import app.routes.CacheMapDatabase

/**
 * Read-only access to the bulk download table; inserts, updates and deletes are ignored.
 */
class BulkDownloadContentProvider : ContentProvider() {

    /**
     * Looked up on every access instead of being stored, so each query uses the database currently
     * held by the CacheMapDatabase singleton; the provider must be attached to a context.
     */
    private val db: SQLiteDatabase
        get() = CacheMapDatabase.getInstance(context!!).database

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val qBuilder = SQLiteQueryBuilder()
        qBuilder.tables = "bulkdownloads"
        // The caller's projection, selection, arguments and sort order go straight to the builder,
        // with no grouping or having clause.
        val c = qBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder)
        // Registers the request URI so that a change notified on that URI tells this cursor's
        // observers to reload.
        c.setNotificationUri(context!!.contentResolver, uri)
        return c
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    companion object
}
