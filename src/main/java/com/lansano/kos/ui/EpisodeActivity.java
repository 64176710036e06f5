/*
 * Shows one episode's media list and starts downloads and playback for it. The id comes from the
 * "episode_id" extra, which defaults to 0, and is kept in episodeId. On first creation the id is
 * handed to a MediaListFragment. The download menu item starts DownloadService with that id and
 * shows a DownloadInfoDialog, whose cancel callback sends a CANCEL for the same id. A media click
 * opens ChapterActivity. The episode's play action builds a playlist of MediaInfo and sends it to
 * MediaPlayerService.
 */
package com.lansano.kos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.analytics.AnalyticsTracker;
import app.media.session.MediaInfo;
import app.player.BasePlayerActivity;
import app.player.DownloadInfoDialog;
import app.player.MediaListFragment;
import app.player.PaidChapterDialog;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.Artwork;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.Media;
import com.lansano.kos.download.DownloadService;
import com.lansano.kos.media.MediaPlayerService;
import com.lansano.rap.pc.app.R;

import core.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class EpisodeActivity
  extends BasePlayerActivity
  implements MediaListFragment.MediaListCallbacks, DownloadInfoDialog.Callbacks {
  /**
   * Shared by onCreate, the download start and the cancel callback, so both service intents name
   * the same episode.
   */
  public long episodeId;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_episode);
    episodeId = getIntent().getLongExtra("episode_id", 0);
    // Only on first creation; after recreation the fragment manager restores the fragment itself.
    if(savedInstanceState == null) {
      Bundle bundle = new Bundle();
      bundle.putLong("episode_id", episodeId);
      MediaListFragment mediaListFragment = new MediaListFragment();
      mediaListFragment.setArguments(bundle);
      // The platform fragment manager is used here, and the download and paid-chapter dialogs
      // below are shown through it as well.
      getFragmentManager().beginTransaction()
        .add(R.id.media_list_container, mediaListFragment)
        .commit();
    }

    initViews();
  }

  @Override public void setupToolbar(Toolbar toolbar) {
    setSupportActionBar(toolbar);

    // setSupportActionBar may leave no action bar, so the up button is only enabled when one
    // exists.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.episode, menu);
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    mediaMenu.suppressed = true;
    switch (item.getItemId()) {
      case R.id.action_download:
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("com.lansano.kos.download.START");
        intent.putExtra("EPISODE_ID", episodeId);
        // The service is started before the dialog shows, so the download is already requested
        // while the user reads the dialog.
        startService(intent);
        Bundle bundle = new Bundle();
        bundle.putLong("episode_id", episodeId);
        // The dialog receives string resource ids as ints, not the texts themselves.
        bundle.putInt("title", R.string.download_dialog_title);
        bundle.putInt("continue_button", R.string.download_dialog_continue);
        bundle.putInt("cancel_button", R.string.download_dialog_cancel);
        DownloadInfoDialog dialog = new DownloadInfoDialog();
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "dialog_download_info");
        AnalyticsTracker.getInstance(this).trackEvent("Episode Details", "Download", null, 0L);
        return true;
      case R.id.action_settings:
        AnalyticsTracker.getInstance(this).trackEvent("Episode Details", "Settings", null, 0L);
        startActivityForResult(new Intent(this, SettingsActivity.class), 2);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The download already started when the dialog opened, so cancelling sends CANCEL with the same
   * EPISODE_ID to the same service.
   */
  @Override public void onDownloadCancelled() {
    Intent intent = new Intent(this, DownloadService.class);
    intent.setAction("com.lansano.kos.download.CANCEL");
    intent.putExtra("EPISODE_ID", episodeId);
    startService(intent);
  }

  @Override public void onMediaClick(Media media, Account account) {
    Intent intent = new Intent(this, ChapterActivity.class);
    intent.putExtra("media_info", new MediaInfo(media));
    AnalyticsTracker.getInstance(this).trackEvent("Episode Details", "Chapter Details", AnalyticsTracker.formatMedia(media), 0L);
    startActivityForResult(intent, 2);
  }

  /**
   * Play now: the episode's media as a playlist, built as ChapterActivity.playChapterMedia does.
   * Paid media is left out for free or expired accounts; if nothing is left, the paid dialog shows.
   */
  @Override public void onEpisodeAction(Episode episode, Account account) {
    // account must not be null, because the loop below calls getIsSubscriptionExpiredOrFree on it
    // for every media.
    List<Media> medias = episode.getFilteredMedia(account);
    ArrayList<MediaInfo> list = new ArrayList<>();
    DisplayMetrics displaymetrics = new DisplayMetrics();
    // The default display's metrics are what the artwork dimensions are scaled against.
    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    for (Media m : medias) {
      // A paid, unexpired account keeps every filtered media. For a free or expired account, only
      // media whose chapter or episode is marked free is kept. Example: media from a chapter that
      // is not free, in an episode that is not free, is dropped.
      if (!account.getIsSubscriptionExpiredOrFree() || ApiClient.isPreviewable(m)) {
        // Shortnames 3, 2 and 4 give the avatar, full and mini sizes
        Artwork artwork = m.getChapter().getArtwork();
        // Media whose chapter has no artwork gets a MediaInfo without sizes.
        list.add(artwork == null ? new MediaInfo(m) : new MediaInfo(m,
            artwork.getScaledDimensionByShortname(displaymetrics, 3),
            artwork.getScaledDimensionByShortname(displaymetrics, 2),
            artwork.getScaledDimensionByShortname(displaymetrics, 4)));
      }
    }
    // Example: a free account on an episode with two paid media leaves the list empty while medias
    // has two entries, so the paid dialog shows for the first one. An episode with no media at all
    // returns silently, without tracking.
    if (list.isEmpty()) {
      if (!medias.isEmpty()) {
        PaidChapterDialog.newInstance(new MediaInfo(medias.get(0))).show(getFragmentManager(), "dialog_paid_chapter");
      }
      return;
    }
    AnalyticsTracker.getInstance(this).trackEvent("Episode Details", "Play Now", episode.getTitle(), 0L);
    Intent intent = new Intent(this, MediaPlayerService.class);
    intent.setAction("com.lansano.kos.media.PLAY");
    intent.putParcelableArrayListExtra("com.lansano.kos.media.PLAYLIST", list);
    // Playback starts at index 0, the first kept media.
    intent.putExtra("com.lansano.kos.media.PLAYLIST_INDEX", 0);
    intent.putExtra("com.lansano.kos.media.PLAY_MINI", 0);
    startService(intent);
  }

  @Override public String getScreenTitle()
  {
    return "Episode Details";
  }
}
