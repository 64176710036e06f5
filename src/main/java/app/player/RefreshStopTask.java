/*
 * Hands the UI thread a step that stops the episodes screen's refresh indicator and clears its
 * pendingRefresh reference.
 */
package app.player;

import com.lansano.kos.ui.AllEpisodesActivity;

/**
 * Stops the refresh indicator on the UI thread.
 */
public class RefreshStopTask implements Runnable {

    public final AllEpisodesActivity activity;

    public RefreshStopTask(AllEpisodesActivity activity) {
        this.activity = activity;
    }

    @Override public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                activity.refreshLayout.setRefreshing(false);
                activity.pendingRefresh = null;
            }
        });
    }
}
