package app.player;

/**
 * The largest unit a duration is written in; AUTO picks it from the duration.
 */
public enum DurationUnit {
    /**
     * HOURS, MINUTES and SECONDS fix the largest unit whatever the duration's length.
     */
    AUTO, HOURS, MINUTES, SECONDS
}
