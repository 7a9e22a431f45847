/*
 * Receives a progress value for an export item type and any number of ids.
 */
package com.miberen.mapapp;

public interface ExportProgressListener {

    void onProgress(ExportListener.ExportItemType type, int progress, long... ids);
}
