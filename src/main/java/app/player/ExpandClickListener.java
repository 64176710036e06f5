/*
 * Opens the full player when the mini player is tapped by expanding the activity's panel;
 * PanelSlideListener then receives the resulting state change.
 */
package app.player;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/** Expands the panel on mini player click */
public class ExpandClickListener implements View.OnClickListener {

    public final BasePlayerActivity activity;

    public ExpandClickListener(BasePlayerActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        activity.panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }
}
