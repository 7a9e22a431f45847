/*
 * Writes a list of items to an output file under an optional title and returns a file.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.io.File;
import java.util.List;

public interface Exporter {
    File export(Context ctx, File out, List input, String title);

    abstract class ExporterDefaults {
        public static File exportWithDefaults(Exporter exporter, Context ctx, File out, List input, String title, int mask, Object marker) {
            if (marker != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: export");
            // Title is the fourth parameter (ctx 1, out 2, input 4), so mask 8 makes it null; no
            // other bit changes anything.
            if ((mask & 8) != 0) title = null;
            return exporter.export(ctx, out, input, title);
        }
    }
}
