package app.player;

import com.lansano.kos.dao.HasId;

/**
 * A year header in the episode list.
 */
public class YearHeader implements HasId<Long> {

    public final String year;
    public final long id;

    public YearHeader(String year, long id) {
        this.year = year;
        this.id = id;
    }

    /**
     * Returns the id boxed as a Long, as HasId<Long> requires.
     */
    @Override public Long getId() {
        return id;
    }
}
