package app.player;

import android.view.View;

/** Expands the panel on mini player click */
public class ExpandClickListener implements View.OnClickListener {

    public final BasePlayerActivity activity;

    public ExpandClickListener(BasePlayerActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        // Expanding triggers PanelSlideListener, which hides the mini player and logs the expand.
        activity.panel.setPanelState(c.e.a.b_2.e_2.EXPANDED);
    }
}
