package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

/**
 * Writes the items named by exportItemIds in the chosen export format.
 */
public interface FileExporter {

    /**
     * Exports the items with the given ids in the given format to a file.
     */
    File export(
            Context ctx,
            ExportFileUtils.ExportFormat exportFormat,
            File out,
            String title,
            long[] exportItemIds
    );
}
