/*
 * Fades the mini player as the panel slides and feeds slides, expands, collapses and hides into
 * the activity's PanelSlideTracker. Expansion and "Slide to Dismiss" are logged only when the
 * tracker reports a matching state. The activity's dismissed and ignoreSlide flags, set by
 * collapse and onBackPressed, keep their collapses from being logged again.
 */
package app.player;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import app.analytics.AnalyticsTracker;

/** Handles slide events initiated by the sliding player panel */
public class PanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener {

    public final BasePlayerActivity activity;

    public PanelSlideListener(BasePlayerActivity activity) {
        this.activity = activity;
    }

    @Override public void onPanelSlide(View panel, float slideOffset) {
        // The mini player may be GONE from an earlier expansion or onStart, so it is shown again
        // before its alpha is set.
        if (activity.miniPlayerView.getVisibility() != View.VISIBLE) {
            activity.miniPlayerView.setVisibility(View.VISIBLE);
        }
        // Mini player alpha follows y = -64(x - 0.25)^3:
        // opaque when collapsed, invisible from a quarter of the slide on
        double alpha = Math.max(0,
                -64 * Math.pow(slideOffset - 0.25, 3)
        );
        // Examples: offset 0 gives 1, 0.125 gives 0.125, 0.25 gives 0, and any larger offset gives
        // a negative value clamped to 0.
        activity.miniPlayerView.setAlpha((float) alpha);
        activity.slideState.update(PanelSlideTracker.Action.SLIDE);
    }

    @Override public void onPanelStateChanged(View v, SlidingUpPanelLayout.PanelState prev,
                            SlidingUpPanelLayout.PanelState newState)
    {
        switch(newState) {
            // Logging needs playbackInfo to be set. The mini player is hidden on every expansion,
            // but the events are logged and dismissed is cleared only when the tracker agrees.
            case EXPANDED:
                // If latest action was expand, log the event
                if (activity.slideState.update(PanelSlideTracker.Action.EXPAND)
                        == PanelSlideTracker.State.EXPANDED)
                {
                    AnalyticsTracker.getInstance(activity).trackScreen("Media Player");
                    AnalyticsTracker.getInstance(activity).trackEvent(
                            activity.getScreenTitle(),
                            "Expand Mini Player",
                            AnalyticsTracker.formatLabel(activity.currentMedia),
                            activity.playbackInfo.getPositionSeconds());
                    activity.dismissed = false;
                }
                activity.miniPlayerView.setVisibility(View.GONE);
                break;
            case COLLAPSED:
                // Logs only when the tracker reports COLLAPSED and neither flag was set. A set
                // ignoreSlide is cleared here, so it covers only one collapse.
                if (activity.slideState.update(PanelSlideTracker.Action.COLLAPSE)
                        == PanelSlideTracker.State.COLLAPSED)
                {
                    // User slid to dismiss
                    if (!activity.dismissed) {
                        if (activity.ignoreSlide) {
                            activity.ignoreSlide = false;
                        } else {
                            activity.trackPlayerEvent("Slide to Dismiss");
                        }
                    }
                }
                break;
            case HIDDEN:
                // Hiding only updates the tracker; nothing is logged.
                activity.slideState.update(PanelSlideTracker.Action.HIDE);
                break;
            default: break;
        }
    }
}
