package mbtiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import com.miberen.mapapp.TileMath;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import geo.BoundingBox;

/**
 * The metadata of an MBTiles file (SQLite with tables {@code metadata(name, value)} and
 * {@code tiles(zoom_level, tile_column, tile_row, tile_data)}, rows counted from the south),
 * read when it is constructed.
 */
public class MBTilesMetadata {

    private final Map<String, String> values = new HashMap<>();
    private int minZoom;
    private int maxZoom;
    private int tileSize = 256;
    private BoundingBox boundingBox;

    /** @throws android.database.SQLException if the file is no MBTiles database */
    public MBTilesMetadata(File file) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
            try (Cursor c = db.rawQuery("SELECT name, value FROM metadata", null)) {
                while (c.moveToNext()) values.put(c.getString(0), c.getString(1));
            }
            try (Cursor c = db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null)) {
                c.moveToFirst();
                minZoom = intValue("minzoom", c.isNull(0) ? 0 : c.getInt(0));
                maxZoom = intValue("maxzoom", c.isNull(1) ? 0 : c.getInt(1));
            }
            try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles LIMIT 1", null)) {
                if (c.moveToFirst()) {
                    byte[] data = c.getBlob(0);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    if (opts.outWidth > 0) tileSize = opts.outWidth;
                }
            }
            String[] zoom = {String.valueOf(maxZoom)};
            try (Cursor c = db.rawQuery("SELECT MIN(tile_column), MAX(tile_column), MIN(tile_row), MAX(tile_row) FROM tiles WHERE zoom_level = ?", zoom)) {
                if (c.moveToFirst() && !c.isNull(0)) {
                    long rows = 1L << maxZoom;
                    TileMath math = new TileMath();
                    boundingBox = new BoundingBox(
                            math.tileYToLat(rows - 1 - c.getLong(3), maxZoom, 256),
                            math.tileXToLon(c.getLong(1) + 1, maxZoom, 256),
                            math.tileYToLat(rows - c.getLong(2), maxZoom, 256),
                            math.tileXToLon(c.getLong(0), maxZoom, 256));
                }
            }
        }
    }

    private int intValue(String key, int fallback) {
        try {
            return Integer.parseInt(values.get(key).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public String getName() { return values.get("name"); }

    public String getType() { return values.get("type"); }

    public String getDescription() { return values.get("description"); }

    public String getVersion() { return values.get("version"); }

    /** The tile image format, e.g. "png", "jpg" or "pbf". */
    public String getFormat() { return values.get("format"); }

    public int getMinZoom() { return minZoom; }

    public int getMaxZoom() { return maxZoom; }

    /** Width in pixels of the file's tiles. */
    public int getTileSize() { return tileSize; }

    /** The "bounds" entry as written: west, south, east, north. */
    public String getBoundsString() { return values.get("bounds"); }

    /** The area the "bounds" entry names, or null if it has none. */
    public BoundingBox getBounds() {
        String s = getBoundsString();
        if (s == null) return null;
        String[] p = s.split(",");
        if (p.length != 4) return null;
        try {
            return new BoundingBox(Double.parseDouble(p[3].trim()), Double.parseDouble(p[2].trim()),
                    Double.parseDouble(p[1].trim()), Double.parseDouble(p[0].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The area covered by the tiles of the highest zoom level, or null if there are none. */
    public BoundingBox getBoundingBox() { return boundingBox; }
}
