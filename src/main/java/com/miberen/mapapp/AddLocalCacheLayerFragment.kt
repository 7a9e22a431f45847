/*
 * Lists the user's own layers as one group and makes the header start adding a map file. The
 * picked uri goes to onUriSelected. It copies the content on an IO coroutine into a maps folder
 * under the cache root, asks LayerManager to make a layer from the file, and then rebuilds the
 * list through the activity or directly.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.routes.LayerManager
import app.util.ErrorLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The user's map files (MBTiles, Mapsforge, ...) as layers. The header adds one: on its own screen
 * ([AddLocalCacheLayerFragmentActivity]) it picks a file, which is copied into the app's map folder
 * and added to the [LayerManager]; elsewhere it opens that screen.
 */
class AddLocalCacheLayerFragment : LayerListFragmentBase("mtd.col.groups.tab2", "mtd.lst.pos.tab2") {

    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val data = collectGroups(ctx.getString(R.string.user_layers), LayerManager.getInstance(ctx).getUserLayers(), null)
        return ExpandableLayersListAdapter(ctx, inflater, data, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        headerView().setText(R.string.add_map_file)
        headerView().setOnClickListener { pickFile() }
        return v
    }

    private fun pickFile() {
        val act = activity ?: return
        // The document picker is started only from the dedicated screen, with request code 1. Any
        // other host opens that screen instead.
        if (act is AddLocalCacheLayerFragmentActivity) {
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            @Suppress("DEPRECATION")
            act.startActivityForResult(pick, 1)
        } else {
            startActivity(Intent(act, AddLocalCacheLayerFragmentActivity::class.java))
        }
    }

    /** Copies the picked map file into the map folder and adds it as a layer. */
    fun onUriSelected(uri: Uri) {
        val ctx = requireContext().applicationContext
        lifecycleScope.launch {
            // Any exception, a uri that cannot be opened, or a file that LayerManager rejects
            // gives null. A rejected file is deleted so it does not stay in the maps folder.
            val layer = withContext(Dispatchers.IO) {
                try {
                    val name = displayName(ctx, uri)
                    val dir = File(MapAppUtils.getCacheRootDir(ctx), "maps").apply { mkdirs() }
                    // A file with the same name is overwritten by the copy.
                    val file = File(dir, name)
                    ctx.contentResolver.openInputStream(uri)?.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    } ?: return@withContext null
                    LayerManager.getInstance(ctx).createLayer(file, file.nameWithoutExtension, null)
                        ?: null.also { file.delete() }
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                    null
                }
            }
            // Failure shows a toast, and the list is refreshed either way: through the activity
            // when it is a BaseFragmentActivity, otherwise directly.
            if (layer == null) {
                Toast.makeText(ctx, R.string.map_file_unsupported, Toast.LENGTH_LONG).show()
            }
            (activity as? BaseFragmentActivity)?.refreshLayers() ?: refresh()
        }
    }

    private fun displayName(ctx: Context, uri: Uri): String {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // Only the last path part of the display name is kept, so the file lands directly in
            // the maps folder. With no name, the uri's last segment or "map" is used.
            if (it.moveToFirst() && !it.isNull(0)) return File(it.getString(0)).name
        }
        return File(uri.lastPathSegment ?: "map").name
    }

    fun refresh() {
        // Without a view there is no list yet to rebuild.
        if (view != null) rebuildList()
    }
}
