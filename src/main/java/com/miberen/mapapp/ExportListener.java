/*
 * Reports the start and end of exporting one item, named by its type and an array of ids; the enum
 * lists four item kinds.
 */
package com.miberen.mapapp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface ExportListener {

    void onItemStarted(ExportItemType type, long[] itemId);

    void onItemFinished(ExportItemType type, long[] itemId);

    enum ExportItemType {
        WAYPOINT, TRACK, ROUTE, BLK_DOWNLOAD;

        private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());

    }
}
