package model;

import java.util.List;

/**
 * A stored, named item of a list (waypoint, route, folder) with its database id.
 */
public class WaypointRecord {

    protected long id;
    protected String name;
    protected boolean folder;

    public WaypointRecord(long id, String name) {
        this(id, name, false);
    }

    public WaypointRecord(long id, String name, boolean folder) {
        this.id = id;
        this.name = name;
        this.folder = folder;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    /** The text an item is listed and exported under: its name, or "" when it has none. */
    public String label() {
        return name == null ? "" : name;
    }

    public static long[] getIds(List<? extends WaypointRecord> items) {
        long[] ids = new long[items.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = items.get(i).id;
        return ids;
    }
}
