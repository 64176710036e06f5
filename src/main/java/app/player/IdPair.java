package app.player;

import com.lansano.kos.dao.HasId;

/**
 * Combines two models that both have IDs and exposes the ID of
 * the first one, else of the second one, else 0.
 */
public class IdPair<First extends HasId<Long>, Second extends HasId<Long>>
        implements HasId<Long>
{
    public final First first;
    public final Second second;

    public IdPair(First first, Second second) {
        this.first = first;
        this.second = second;
    }

    public boolean hasFirst() {
        return first != null;
    }

    /**
     * Returns first's ID even when that ID is null; second is consulted only when first itself is
     * null.
     */
    @Override public Long getId() {
        if (first != null) {
            return first.getId();
        }
        if (second != null) {
            return second.getId();
        }
        // 0 stands for "no ID" when both models are null.
        return 0L;
    }
}
