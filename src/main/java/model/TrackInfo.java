package model;

/**
 * The stored facts of a recorded track, without its points.
 */
public class TrackInfo extends WaypointRecord {

    private String description;
    private String activityName;
    private long time;
    private double length;
    private long duration = -1L;
    private boolean paused;

    public TrackInfo(long id, String name) {
        super(id, name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /** Start time, ms since the epoch. */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** Metres. */
    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public double getDistance() {
        return length;
    }

    /** Moving time in ms, or -1 when not recorded. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean hasDuration() {
        return duration >= 0;
    }

    /** True while the recording of this (live) track is paused. */
    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
