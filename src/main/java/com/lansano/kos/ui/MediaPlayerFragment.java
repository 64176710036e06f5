/*
 * Shows the current media session as a mini player and a full player, driven by local broadcasts
 * from MediaPlayerService. onStart registers playbackReceiver and then asks the service for its
 * info. Each broadcast stores the media and player info, then goes to updateViews,
 * updatePlayState, updateProgress or an error dialog. User actions on the toolbar, buttons and
 * seek bar are forwarded to the host activity through PlayerCallbacks, which onAttach requires and
 * onDetach replaces with no-op callbacks. The views bound in onViewCreated, and playbackState,
 * must exist before the update methods run.
 */
package com.lansano.kos.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import support.util.CommonUtils;
import app.analytics.AnalyticsTracker;
import app.media.session.MediaInfo;
import app.media.session.PlayerInfo;
import app.media.session.PlayerStatusReceiver;
import app.player.ArcProgressDrawable;
import app.player.ImageHelper;
import app.player.DialogHostContext;
import app.player.DurationUnit;

import com.lansano.kos.dao.Episode;
import com.lansano.kos.media.MediaPlayerService;
import com.lansano.rap.pc.app.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment that shows the current media session, with both a mini player and a full player.
 */
public class MediaPlayerFragment extends Fragment implements View.OnClickListener {
  /**
   * Host activity, set in onAttach; reset to noOpCallbacks on detach so listeners that fire
   * afterwards do nothing.
   */
  public PlayerCallbacks callbacks = noOpCallbacks;

  public TextView mediaTitle = null;
  public TextView episodeDetails = null;
  public TextView miniPlayerTitle = null;
  public TextView duration = null;
  public TextView miniPlayerDuration = null;

  public ImageView miniArtwork = null;
  public ImageView artwork = null;

  public ImageButton playPauseButton = null;
  public ImageButton miniPlayPauseButton = null;
  public ImageButton previousButton = null;

  public ProgressBar bufferingProgress = null;

  /**
   * Latest values taken from a broadcast; currentMedia may be null, but updateViews,
   * updatePlayState and updateSeekBarEnabled dereference playbackState without a check.
   */
  public MediaInfo currentMedia = null;
  public PlayerInfo playbackState = null;

  public SeekBar seekBar = null;
  public ProgressBar miniProgress = null;

  /**
   * True while the user drags the seek bar; updateProgress skips broadcast positions during that
   * time so they don't pull the thumb away from the finger.
   */
  public boolean tracking = false;
  /**
   * Current media length in milliseconds, used as the maximum of both progress bars and as the
   * total in the position text; 0 when there is no media.
   */
  public int durationMs = 0;

  public final BroadcastReceiver playbackReceiver = new PlayerStatusReceiver() {
    @Override
    public void handleIntent(Context context, Intent intent) {
      // Broadcasts that arrive while the fragment isn't visible are dropped entirely, so
      // currentMedia and playbackState stay stale until a broadcast arrives while visible.
      if (!isVisible()) {
        return;
      }
      // mediaInfo and playerInfo are inherited from PlayerStatusReceiver and are copied on every
      // handled broadcast, whatever its action.
      currentMedia = mediaInfo;
      playbackState = playerInfo;
      switch (intent.getAction()) {
        case "com.lansano.kos.media.INIT":
        case "com.lansano.kos.media.PLAY":
        case "com.lansano.kos.media.SEEK_TO":
          // The episode state has changed, rebuild the views to reflect the current episode.
          updateViews();
          break;
        case "com.lansano.kos.media.PAUSE":
          // This should just update the play/pause button state
          updatePlayState();
          break;
        case "com.lansano.kos.media.PLAYBACK_STATUS":
          // Periodic position updates only move the progress bars and the position text.
          updateProgress(playerInfo.positionMillis);
          break;
        case "com.lansano.kos.media.IS_BUFFERING":
          // Buffering changes the spinner, and can disable seeking while the position is still 0.
          updatePlayState();
          updateSeekBarEnabled();
          break;
        case "com.lansano.kos.media.ERROR":
          // The ERROR broadcast must carry an ERROR_REASON extra; without one, reason is null and
          // the switch throws.
          MediaPlayerService.ErrorReason reason = (MediaPlayerService.ErrorReason)
              intent.getSerializableExtra("ERROR_REASON");
          // Only PLAYBACK and BAD_SOURCE map to a dialog; any other reason shows nothing.
          switch (reason) {
            case PLAYBACK:
              errorDialogHelper.showDialog(DIALOG_PLAYBACK_ERROR, true);
              break;
            case BAD_SOURCE:
              errorDialogHelper.showDialog(DIALOG_BAD_SOURCE, true);
              break;
            default:
              break;
          }
        default:
          break;
      }
    }
  };

  /**
   * Filter used in onStart; the static block adds the seven actions that playbackReceiver handles,
   * so a new action needs both an entry there and a case in the switch.
   */
  public static final IntentFilter playbackFilter = new IntentFilter();

  /**
   * Tracks the buffering spinner's fade, so updatePlayState starts a fade only when the spinner
   * isn't already shown or already moving to the requested state.
   */
  public PanelState bufferingState = PanelState.CLOSED;

  static {
    playbackFilter.addAction("com.lansano.kos.media.PLAY");
    playbackFilter.addAction("com.lansano.kos.media.PAUSE");
    playbackFilter.addAction("com.lansano.kos.media.PLAYBACK_STATUS");
    playbackFilter.addAction("com.lansano.kos.media.IS_BUFFERING");
    playbackFilter.addAction("com.lansano.kos.media.INIT");
    playbackFilter.addAction("com.lansano.kos.media.SEEK_TO");
    playbackFilter.addAction("com.lansano.kos.media.ERROR");
  }


  /**
   * Keys shared by createDialog, dialogKeys and onDialogShown to name the two error dialogs.
   */
  private static final String DIALOG_BAD_SOURCE = "dialog_bad_source";
  private static final String DIALOG_PLAYBACK_ERROR = "dialog_playback_error";

  /**
   * Helper to display and save error dialogs that are coupled to the fragment lifecycle.
   */
  public DialogHostContext errorDialogHelper = new DialogHostContext(this.getActivity()) {
    @Override
    public AlertDialog createDialog(String dialogKey) {
      // Any key other than the two error keys yields null.
      switch (dialogKey) {
        case DIALOG_BAD_SOURCE:
          return buildDialog(R.string.media_error_bad_source_title,
              R.string.media_error_bad_source_message);
        case DIALOG_PLAYBACK_ERROR:
          return buildDialog(R.string.media_error_playback_title,
              R.string.media_error_playback_message);
      }
      return null;
    }

    @Override
    public List<String> dialogKeys() {
      // Returns the keys this helper can create, matching the cases in createDialog.
      return new ArrayList<String>() {{
        add(DIALOG_BAD_SOURCE);
        add(DIALOG_PLAYBACK_ERROR);
      }};
    }

    @Override
    public void onDialogShown(String dialogKey) {
      // Each error dialog is tracked as its own analytics screen when shown; other keys track
      // nothing.
      switch (dialogKey) {
        case DIALOG_BAD_SOURCE:
          AnalyticsTracker.getInstance(MediaPlayerFragment.this.getActivity())
              .trackScreen("Media Player Bad Source Dialog");
          break;
        case DIALOG_PLAYBACK_ERROR:
          AnalyticsTracker.getInstance(MediaPlayerFragment.this.getActivity())
              .trackScreen("Media Player Playback Error Dialog");
      }
    }

    // Builds a light alert dialog whose only button is OK, with a null listener, so pressing it
    // just closes the dialog.
    public final AlertDialog buildDialog(int titleResId, int messageResId) {
      final AlertDialog alertDialog = new AlertDialog.Builder(MediaPlayerFragment.this.getActivity(),
          android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
          .setTitle(titleResId)
          .setMessage(messageResId)
          .setPositiveButton(android.R.string.ok, null)
          .create();

      // When an error dialog closes, the tracked screen goes back to the player while it is
      // expanded, else to the host screen's title.
      alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          if (callbacks.isPlayerExpanded()) {
            AnalyticsTracker.getInstance(MediaPlayerFragment.this.getActivity())
                .trackScreen("Media Player");
          } else {
            AnalyticsTracker.getInstance(MediaPlayerFragment.this.getActivity())
                .trackScreen(callbacks.getScreenTitle());
          }
        }
      });
      return alertDialog;
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without attaching to container; the views are bound later, in onViewCreated.
    return inflater.inflate(R.layout.fragment_media_player, container, false);
  }

  /**
   * Expects onViewCreated to have bound every view and playbackState to be non-null; a null
   * currentMedia clears progress, duration and artwork, but the title and details text keep their
   * previous values.
   */
  public void updateViews() {
    // Update the titles and episode details.
    if (currentMedia != null) {
      String title = currentMedia.title;
      miniPlayerTitle.setText(title);
      mediaTitle.setText(title);

      // If the publish date fails to parse, this stays blank and the details string still renders
      // with the title.
      String publishMonthYear = "";
      try {
        Date date = MediaInfo.TIME_FORMAT.parse(currentMedia.publishDate);
        publishMonthYear = Episode.monthYearFormatter.format(date);
      } catch (ParseException e) {
        // ignore, blank date is fine.
      }
      episodeDetails.setText(getString(R.string.media_episode_details, publishMonthYear, title));
    }

    // Update the play/pause icons and the buffering indicator.
    updatePlayState();

    // The previous button is disabled if the current index is the first track.
    if (playbackState.queueIndex == 0) {
      previousButton.setEnabled(false);
      // Dimmed to 30% opacity so the disabled state is visible.
      previousButton.setAlpha(0.3f);
    } else {
      previousButton.setEnabled(true);
      previousButton.setAlpha(1);
    }

    if (currentMedia != null) {
      // The duration is in seconds; round down to whole milliseconds.
      int durationMillis = (int) Math.floor(currentMedia.duration * 1000);
      // For example, a duration of 1234.5678 seconds gives 1234567.8, floored to 1234567 ms; as an
      // int this holds at most about 24.8 days.
      durationMs = durationMillis;
      seekBar.setMax(durationMillis);
      miniProgress.setMax(durationMillis);
      // The position is applied after the new maximum is set, because progress bars clamp progress
      // to their maximum and the previous media's value would otherwise cut it short.
      updateProgress(playbackState.positionMillis);
    } else {
      durationMs = 0;
      seekBar.setMax(0);
      miniProgress.setMax(0);
      updateProgress(0);
    }

    // Update the display picture.
    if (currentMedia == null) {
      miniArtwork.setImageDrawable(null);
      artwork.setImageDrawable(null);
    } else {
      String artworkUrl = currentMedia.coverUri;
      // coverUri and thumbUri are dereferenced here, so they must be non-null; an empty string
      // clears the image instead of loading one.
      if (artworkUrl.isEmpty()) {
        artwork.setImageDrawable(null);
      } else {
        ImageHelper.with(getActivity()).load(artworkUrl, artwork,
            ImageHelper.ImageType.CHAPTER_LARGE);
      }
      if (!currentMedia.thumbUri.isEmpty()) {
        ImageHelper.with(getActivity()).load(currentMedia.thumbUri, miniArtwork,
            ImageHelper.ImageType.CHAPTER_SMALL);
      } else {
        miniArtwork.setImageDrawable(null);
      }
    }

    // Runs on every updateViews call, so an init, play or seek broadcast also refreshes whether
    // seeking is allowed.
    updateSeekBarEnabled();
  }

  /**
   * Syncs both play/pause icons and the buffering spinner with playbackState; if neither isPlaying
   * nor isPaused is set, the icons keep their current image.
   */
  public void updatePlayState() {
    // Set the icons
    if (playbackState.isPlaying) {
      playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
      miniPlayPauseButton.setImageResource(R.drawable.ic_pause_mini_24dp);
    } else if (playbackState.isPaused) {
      playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
      miniPlayPauseButton.setImageResource(R.drawable.ic_play_arrow_mini_24dp);
    }

    // Fade the buffering indicator in or out.
    if (playbackState.isBuffering) {
      if (bufferingState.equals(PanelState.CLOSED) || bufferingState.equals(PanelState.CLOSING)) {
        // Alpha is reset to 0 before the view is made visible, so the spinner fades in from
        // transparent.
        bufferingProgress.setAlpha(0);
        bufferingProgress.setVisibility(View.VISIBLE);
        bufferingProgress.animate().setDuration(750).alpha(1).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            bufferingState = PanelState.OPEN;
          }
        });
        // Set at once, so repeated buffering broadcasts during the 750 ms fade don't restart it;
        // the listener moves the state to OPEN when the fade ends.
        bufferingState = PanelState.OPENING;
      }
    } else {
      // Mirrors the fade-in: the spinner fades out over 750 ms, then the listener hides the view
      // and marks it CLOSED.
      if (bufferingState.equals(PanelState.OPEN) || bufferingState.equals(PanelState.OPENING)) {
        bufferingProgress.setVisibility(View.GONE);
        bufferingProgress.setVisibility(View.VISIBLE);
        bufferingProgress.animate().setDuration(750).alpha(0).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            bufferingProgress.setVisibility(View.GONE);
            bufferingState = PanelState.CLOSED;
          }
        });
        bufferingState = PanelState.CLOSING;
      }
    }
  }

  /**
   * Seeking is disabled only while buffering at position 0; buffering at any later position leaves
   * the seek bar enabled.
   */
  public void updateSeekBarEnabled() {
    if (playbackState.isBuffering && playbackState.positionMillis == 0) {
      seekBar.setEnabled(false);
    } else {
      seekBar.setEnabled(true);
    }
  }

  /**
   * Binds every view and listener; onStart runs after this and registers the receiver, so
   * broadcasts find the views already bound.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Toolbar toolbar = view.findViewById(R.id.media_player_app_bar);
    toolbar.setNavigationIcon(R.drawable.ic_chevron_down_material_24dp);
    toolbar.setNavigationContentDescription(R.string.shrink_mini_player);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The navigation icon asks the host to collapse the player.
        callbacks.collapse();
      }
    });
    toolbar.inflateMenu(R.menu.media_player);
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Only action_details is handled here; other items return false so they stay unhandled.
        switch (item.getItemId()) {
          case R.id.action_details:
            callbacks.showDetails();
            return true;
          default:
            return false;
        }
      }
    });

    duration = view.findViewById(R.id.duration);
    miniPlayerDuration = view.findViewById(R.id.mini_player_duration);
    miniProgress = view.findViewById(R.id.mini_player_progress);
    miniPlayerTitle = view.findViewById(R.id.mini_player_title);
    episodeDetails = view.findViewById(R.id.episode_details);
    mediaTitle = view.findViewById(R.id.media_title);

    miniArtwork = view.findViewById(R.id.mini_player_artwork);
    artwork = view.findViewById(R.id.artwork);

    seekBar = view.findViewById(R.id.seek_bar);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks once, on release, to the dragged value; because the seek bar's maximum is
        // durationMs, that value is a position in milliseconds.
        callbacks.seekTo(seekBar.getProgress());
        tracking = false;
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the text live; programmatic changes come from updateProgress,
        // which already sets the text.
        if (fromUser) {
          updatePositionText(progress);
        }
      }
    });

    miniPlayPauseButton = view.findViewById(R.id.mini_player_play_pause);
    miniPlayPauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callbacks.miniPlayPause();
      }
    });

    playPauseButton = view.findViewById(R.id.media_play_pause);
    playPauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callbacks.playPause();
      }
    });

    view.findViewById(R.id.media_next).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callbacks.skipNext();
      }
    });

    previousButton = view.findViewById(R.id.media_previous);
    previousButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callbacks.skipPrevious();
      }
    });

    view.findViewById(R.id.media_skip_forward).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callbacks.skipForward();
      }
    });

    view.findViewById(R.id.media_skip_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callbacks.skipBack();
      }
    });

    bufferingProgress = view.findViewById(R.id.buffering_progress);
    // Replaces the spinner's drawable with an arc drawn in the buffering colours and stroke width
    // from resources.
    bufferingProgress.setIndeterminateDrawable(new ArcProgressDrawable(
        getActivity().getColor(R.color.buffering_progress_progress),
        getActivity().getColor(R.color.buffering_progress_track),
        getResources().getDimension(R.dimen.buffering_progress_stroke)));

    // Hidden at start to match the CLOSED buffering state.
    bufferingProgress.setVisibility(View.GONE);
  }

  /**
   * Writes position and total as minutes text into both duration views; milliseconds are divided
   * by 1000 with integer division, so for example 90999 ms shows as 90 seconds.
   */
  public void updatePositionText(long positionMillis) {
    String timeText = getString(R.string.media_playback_position,
        CommonUtils.formatDuration(getActivity(), positionMillis / 1000, DurationUnit.MINUTES),
        CommonUtils.formatDuration(getActivity(), durationMs / 1000,
            DurationUnit.MINUTES));
    duration.setText(timeText);
    miniPlayerDuration.setText(timeText);
  }

  /**
   * While tracking, the whole update is skipped, including the text, so the text keeps showing the
   * dragged position; otherwise the position is cast to int for both bars.
   */
  public void updateProgress(long currentPosition) {
    if (!tracking) {
      seekBar.setProgress((int) currentPosition);
      miniProgress.setProgress((int) currentPosition);

      updatePositionText(currentPosition);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // The no-op callbacks keep late clicks and dialog dismissals from reaching a detached
    // activity.
    callbacks = noOpCallbacks;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The host activity must implement PlayerCallbacks; any other host fails immediately.
    if (activity instanceof PlayerCallbacks) {
      callbacks = (PlayerCallbacks) activity;
    } else {
      throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Intent intent;
    Activity activity = getActivity();

    // The receiver is registered first, then the service is started with SEND_INFO, so any
    // broadcast the service sends in response reaches playbackReceiver.
    LocalBroadcastManager.getInstance(activity)
        .registerReceiver(playbackReceiver, playbackFilter);
    intent = new Intent(activity, MediaPlayerService.class);
    intent.setAction("com.lansano.kos.media.SEND_INFO");
    activity.startService(intent);
  }

  @Override
  public void onStop() {
    // Matches the registration in onStart, and dismisses open error dialogs so none stay up after
    // the fragment stops.
    LocalBroadcastManager.getInstance(getActivity())
        .unregisterReceiver(playbackReceiver);
    errorDialogHelper.dismissAll();
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves open dialogs into the bundle; onActivityCreated restores them after the fragment is
    // recreated.
    errorDialogHelper.saveDialogs(outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    errorDialogHelper.restoreDialogs(savedInstanceState);
  }

  /**
   * States of the buffering spinner; OPENING and CLOSING cover the 750 ms fades.
   */
  public enum PanelState {
    OPEN,
    OPENING,
    CLOSED,
    CLOSING
  }

  /**
   * Does nothing; each view gets its own listener in onViewCreated.
   */
  @Override
  public void onClick(View v) {
  }

  /**
   * Implemented by the host activity. seekTo receives milliseconds from the seek bar, and
   * isPlayerExpanded and getScreenTitle choose the analytics screen when an error dialog closes.
   */
  public interface PlayerCallbacks {
    void miniPlayPause();

    void playPause();

    void skipBack();

    void skipForward();

    void skipPrevious();

    void skipNext();

    void collapse();

    void showDetails();

    void seekTo(int positionMillis);

    boolean isPlayerExpanded();

    String getScreenTitle();
  }

  /**
   * Used before attach and after detach; every action does nothing.
   */
  public static final PlayerCallbacks noOpCallbacks = new PlayerCallbacks() {
    public void miniPlayPause() {}

    public void playPause() {}

    public void skipBack() {}

    public void skipForward() {}

    public void skipPrevious() {}

    public void skipNext() {}

    public void collapse() {}

    public void showDetails() {}

    public void seekTo(int positionMillis) {}

    public boolean isPlayerExpanded() {
      // Reporting an expanded player makes dialog dismissals tracked while detached use the player's
      // screen name.
      return true;
    }

    @Override
    public String getScreenTitle() {
      return null;
    }
  };
}
