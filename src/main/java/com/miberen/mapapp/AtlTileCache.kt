package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * The app's tile cache on disk: folder [cacheId] under the cache root, where the layers keep their
 * tiles as `<layer>/<z>/<x>/<y><ext>` (see [FileTileCache]). [name] is how the user knows it.
 */
class AtlTileCache(ctx: Context, val cacheId: String, val name: String) {

    val dir: File = File(MapAppUtils.getCacheRootDir(ctx), cacheId)
}
