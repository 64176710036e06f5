package app.player;

/**
 * Marks how an EpisodeAdapter groups its items of type I under section items of type S.
 */
public interface EpisodeGrouper<I, S> {
}
