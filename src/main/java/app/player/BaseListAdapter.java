/*
 * Backs a list-based adapter: the count and the items are read straight from mediaList, and each
 * item's id is its position.
 */
package app.player;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter over a list of items; subclasses build the rows.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    public final Context context;
    /**
     * Not final, so the list can be replaced. It must be non-null, because getCount reads its
     * size.
     */
    public List<T> mediaList;

    public BaseListAdapter(Context context, List<T> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
    }

    @Override public int getCount() {
        return mediaList.size();
    }

    @Override public T getItem(int position) {
        return mediaList.get(position);
    }

    @Override public long getItemId(int position) {
        // Ids follow the position, so an item's id changes when it moves in the list.
        return position;
    }
}
