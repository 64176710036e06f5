/*
 * Hosts a sliding-up player panel and sends play, pause, seek and skip commands to
 * MediaPlayerService as started-service intents, logging each with AnalyticsTracker. Between
 * onStart and onStop it listens on the local broadcast manager for the actions in playerActions.
 * Each broadcast copies the player and media info and moves the panel between HIDDEN, COLLAPSED
 * and EXPANDED. initViews must run before onStart and onRestoreInstanceState, which read panel,
 * miniPlayerView and slideState. PanelSlideListener and ExpandClickListener read and write this
 * class's public fields to decide which panel moves are logged.
 */
package app.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.AnalyticsTracker;
import app.analytics.MenuCallback;
import app.media.session.MediaInfo;
import app.media.session.PlayerInfo;
import app.media.session.PlayerStatusReceiver;

import com.lansano.kos.media.MediaPlayerService;
import com.lansano.kos.ui.ChapterActivity;
import com.lansano.kos.ui.MediaPlayerFragment;
import com.lansano.rap.pc.app.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Base for activities that display the sliding media player panel.
 * All player controls are sent to the player service.
 */
public abstract class BasePlayerActivity extends AppCompatActivity
        implements MediaPlayerFragment.PlayerCallbacks
{
    /**
     * Shared by every instance and filled once in the static block at the end of the class; only
     * these actions reach playerReceiver.
     */
    public static final IntentFilter playerActions = new IntentFilter();

    public SlidingUpPanelLayout panel;
    public View miniPlayerView;
    public PanelSlideTracker slideState;

    /**
     * Created on the first onCreateOptionsMenu call and reused afterwards.
     */
    public MenuCallback mediaMenu = null;
    /**
     * True only between onStart and onStop; playerReceiver ignores broadcasts while it is false.
     */
    public boolean isStarted = false;
    // Set when the user dismisses the player with its button
    public boolean dismissed = false;
    // Skips logging action next time a panel collapses
    public boolean ignoreSlide = false;
    /**
     * playerInfo and mediaInfo come from PlayerStatusReceiver. The visibility step runs first and
     * the action switch afterwards, so the switch wins. Example: INIT while playing first
     * collapses a hidden panel, then expands it.
     */
    public final BroadcastReceiver playerReceiver = new PlayerStatusReceiver() {
        @Override public void handleIntent(Context context, Intent intent) {
            if (!isStarted) { return; }
            playbackInfo = playerInfo;
            currentMedia = mediaInfo;

            // If we have an empty stream, hide the player
            if (playerInfo == null || playerInfo.isStopped) {
                // Checking first avoids setting the state again when the panel is already hidden.
                if (panel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                    panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }
            } else if (panel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                // Otherwise, show the mini player if it was not visible
                panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            switch(intent.getAction()) {
                case "com.lansano.kos.media.INIT":
                    panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    break;
                case "com.lansano.kos.media.STOP":
                    panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    // The player panel is gone, so analytics return to this activity's own screen.
                    AnalyticsTracker.getInstance(BasePlayerActivity.this)
                            .trackScreen(getScreenTitle());
                    break;
                case "com.lansano.kos.media.INIT_MINI":
                    panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    break;
                case "com.lansano.kos.media.STOP_INFO":
                    panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    break;
                default: break;
            }
        }
    };
    /**
     * Null until the first broadcast arrives. The control methods other than showDetails
     * dereference it, so they depend on a broadcast having been received.
     */
    public PlayerInfo playbackInfo = null;
    public MediaInfo currentMedia = null;
    // False after a restore from saved state, until the next resume
    public boolean freshLaunch = true;

    /**
     * Panel starts hidden and stays so until playerReceiver sees active playback. The mini player
     * becomes a tap target that expands the panel.
     */
    public void initViews() {
        miniPlayerView = findViewById(R.id.mini_player);
        Toolbar toolbar = findViewById(R.id.app_bar);
        panel = findViewById(R.id.media_panel);
        slideState = new PanelSlideTracker();

        // Panel starts hidden until player info arrives
        panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        setupToolbar(toolbar);
        panel.addPanelSlideListener(new PanelSlideListener(this));

        miniPlayerView.setClickable(true);
        miniPlayerView.setOnClickListener(new ExpandClickListener(this));
    }

    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // False only when recreated from saved state, so the following onStart skips screen
        // tracking; onResume then sets it back to true.
        freshLaunch = savedInstanceState == null;
    }

    /**
     * Returns true so the menu is shown; the action bar listener is added on each call, with
     * mediaMenu built only once.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        if (mediaMenu == null) {
            mediaMenu = new MenuCallback(this, getScreenTitle());
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.addOnMenuVisibilityListener(mediaMenu);
        }

        return true;
    }

    @Override public void onResume() {
        super.onResume();
        // Reset here, after onStart has used it, so later onStart calls track the screen again.
        freshLaunch = true;

        // Ask the player service to send its current state
        Intent intent = new Intent(this, MediaPlayerService.class);
        // The reply comes as a broadcast, which playerReceiver can handle because onStart
        // registered it before onResume.
        intent.setAction("com.lansano.kos.media.SEND_INFO");
        startService(intent);
    }

    @Override public void onStart() {
        super.onStart();
        isStarted = true;

        // Registered before onResume requests the service state, so its reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, playerActions);

        // While the panel is expanded, the player screen is tracked
        if (panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            // The mini player is kept GONE and fully transparent while the full player is open;
            // PanelSlideListener makes it visible again on the next slide.
            miniPlayerView.setVisibility(View.GONE);
            miniPlayerView.setAlpha(0);
            AnalyticsTracker.getInstance(this).trackScreen("Media Player");
        } else {
            miniPlayerView.setVisibility(View.VISIBLE);
        }

        // This screen is tracked only on a fresh launch with the player not covering it.
        if (freshLaunch && !isPlayerExpanded()) {
            AnalyticsTracker.getInstance(this).trackScreen(getScreenTitle());
        }
    }

    @Override public void onStop() {
        // Unregistered before isStarted is cleared and before the superclass stop runs.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        isStarted = false;
        super.onStop();
    }

    @Override public void showDetails() {
        // Display activity with episode info
        if (currentMedia != null && playbackInfo != null &&
                !playbackInfo.isStopped)
        {
            Intent i = new Intent(this, ChapterActivity.class);
            i.putExtra("media_info", currentMedia);
            // Request code 2 pairs with onActivityResult, which closes this activity too when the
            // result code is also 2.
            startActivityForResult(i, 2);
        }
        // Tracked even when the details screen is not opened; with no player info yet the
        // position is 0.
        AnalyticsTracker.getInstance(this).trackEvent(
                "Media Player",
                "Chapter Details",
                AnalyticsTracker.formatLabel(currentMedia),
                playbackInfo == null ? 0 : playbackInfo.getPositionSeconds());
    }

    /**
     * The action and event name follow playbackInfo.isPlaying at the moment of the tap: playing
     * sends PAUSE and logs "Pause", otherwise PLAY and "Play".
     */
    @Override public void playPause() {
        Intent intent = new Intent(this, MediaPlayerService.class);
        String category;
        if (playbackInfo.isPlaying) {
            intent.setAction("com.lansano.kos.media.PAUSE");
            category = "Pause";
        } else {
            intent.setAction("com.lansano.kos.media.PLAY");
            category = "Play";
        }
        AnalyticsTracker.getInstance(this).trackEvent("Media Player", category,
                AnalyticsTracker.formatLabel(currentMedia), playbackInfo.getPositionSeconds());
        startService(intent);
    }

    @Override public void skipBack() {
        Intent i = new Intent(this, MediaPlayerService.class);
        i.setAction("com.lansano.kos.media.SEEK_WITH_OFFSET");
        // Negative offset of 15000, the same unit seekTo sends under this key as seekPosMs, making
        // a 15-second step back.
        i.putExtra("POSITION", -15000);
        AnalyticsTracker.getInstance(this).trackEvent(
                "Media Player",
                "Seek Back",
                AnalyticsTracker.formatLabel(currentMedia),
                playbackInfo.getPositionSeconds());
        startService(i);
    }

    @Override public void skipPrevious() {
        Intent i = new Intent(this, MediaPlayerService.class);
        i.setAction("com.lansano.kos.media.PLAY_PREVIOUS");
        AnalyticsTracker.getInstance(this).trackEvent(
                "Media Player",
                "Play Previous",
                AnalyticsTracker.formatLabel(currentMedia),
                playbackInfo.getPositionSeconds());
        startService(i);
    }

    @Override public void skipForward() {
        Intent i = new Intent(this, MediaPlayerService.class);
        i.setAction("com.lansano.kos.media.SEEK_WITH_OFFSET");
        i.putExtra("POSITION", 15000);
        AnalyticsTracker.getInstance(this).trackEvent(
                "Media Player",
                "Seek Ahead",
                AnalyticsTracker.formatLabel(currentMedia),
                playbackInfo.getPositionSeconds());
        startService(i);
    }

    @Override public void skipNext() {
        Intent i = new Intent(this, MediaPlayerService.class);
        i.setAction("com.lansano.kos.media.PLAY_NEXT");
        AnalyticsTracker.getInstance(this).trackEvent(
                "Media Player",
                "Play Next",
                AnalyticsTracker.formatLabel(currentMedia),
                playbackInfo.getPositionSeconds());
        startService(i);
    }

    /**
     * The logged value is the position before the seek, not seekPosMs.
     */
    @Override public void seekTo(int seekPosMs) {
        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.setAction("com.lansano.kos.media.SEEK_TO");
        intent.putExtra("POSITION", seekPosMs);
        AnalyticsTracker.getInstance(this).trackEvent(
                "Media Player",
                "Seek Bar",
                AnalyticsTracker.formatLabel(currentMedia),
                playbackInfo.getPositionSeconds());
        startService(intent);
    }

    @Override public boolean isPlayerExpanded() {
        return panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    /**
     * Sets dismissed so the COLLAPSED change that follows is not logged as "Slide to Dismiss"; the
     * button event is logged even if the panel was already collapsed.
     */
    @Override public void collapse() {
        if (panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
            || panel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)
        {
            panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        dismissed = true;
        trackPlayerEvent("Dismiss Button");
    }

    /**
     * The event is logged under this screen's title rather than "Media Player". Both the action
     * and event name use isPlaying from before the service acts, e.g. "Mini Player Pause" when
     * tapped during playback.
     */
    @Override public void miniPlayPause() {
        Intent intent = new Intent(this, MediaPlayerService.class);
        String action = playbackInfo.isPlaying
                ? "com.lansano.kos.media.PAUSE" : "com.lansano.kos.media.PLAY";
        intent.setAction(action);
        startService(intent);

        String screen = getScreenTitle();
        String eventType = "Mini Player Play";
        if (playbackInfo.isPlaying) {
            eventType = "Mini Player Pause";
        }
        AnalyticsTracker.getInstance(this).trackEvent(screen, eventType,
                AnalyticsTracker.formatLabel(currentMedia),
                playbackInfo.getPositionSeconds());
    }

    @Override public boolean onSupportNavigateUp() {
        AnalyticsTracker.getInstance(this).trackEventSimple(getScreenTitle(), "Navigate Up");
        return super.onSupportNavigateUp();
    }

    /**
     * An open or anchored panel is collapsed instead of leaving the activity. ignoreSlide makes
     * PanelSlideListener skip its next "Slide to Dismiss".
     */
    @Override public void onBackPressed() {
        if (panel != null
            && (panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
            || panel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED))
        {
            ignoreSlide = true;
            panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            trackPlayerEvent("Back Button");
            return;
        } else {
            super.onBackPressed();
        }
        // Reached only after super.onBackPressed, since the panel branch returns early.
        AnalyticsTracker.getInstance(this).trackEventSimple(getScreenTitle(), "Back Button");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2 from ChapterActivity is passed on, and this activity closes as well.
        if (requestCode == 2 && resultCode == 2) {
            setResult(2);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // slideState.state is saved only when initViews has already created slideState.
        outState.putBoolean("isPlayerExpanded", isPlayerExpanded());
        if (slideState != null) {
            outState.putSerializable("slidingPanelState", slideState.state);
        }
        super.onSaveInstanceState(outState);
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored expanded: the mini player is hidden so it does not show over the full player;
        // onStart then makes it GONE.
        if (savedInstanceState.getBoolean("isPlayerExpanded")) {
            miniPlayerView.setVisibility(View.INVISIBLE);
        }
        // Needs slideState from initViews; the value is null when nothing was saved under this
        // key.
        slideState.state = (PanelSlideTracker.State)
                savedInstanceState.getSerializable("slidingPanelState");
    }

    @Override public abstract String getScreenTitle();

    /**
     * Logs the player event, then tracks this activity's screen, since the player panel no longer
     * covers it.
     */
    public final void trackPlayerEvent(String eventType) {
        AnalyticsTracker.getInstance(this).trackEvent(
                "Media Player",
                eventType,
                AnalyticsTracker.formatLabel(currentMedia),
                playbackInfo.getPositionSeconds());
        AnalyticsTracker.getInstance(this).trackScreen(getScreenTitle());
    }

    static {
        // The receiver's switch handles STOP, STOP_INFO, INIT and INIT_MINI; the other actions
        // still update the info fields and the panel's visibility.
        playerActions.addAction("com.lansano.kos.media.PLAY");
        playerActions.addAction("com.lansano.kos.media.STOP");
        playerActions.addAction("com.lansano.kos.media.STOP_INFO");
        playerActions.addAction("com.lansano.kos.media.PAUSE");
        playerActions.addAction("com.lansano.kos.media.IS_BUFFERING");
        playerActions.addAction("com.lansano.kos.media.INIT");
        playerActions.addAction("com.lansano.kos.media.INIT_MINI");
        playerActions.addAction("com.lansano.kos.media.PLAYBACK_STATUS");
    }
}
