/*
 * Decides for each tile x, y, z and target file whether to download it, after init with a context
 * and a result handler.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

public interface TileDownloadHandler {

    boolean shouldDownload(long x, long y, int z, File trgFile);

    void init(Context ctx, ActivityResultHandler resultHandler);
}
