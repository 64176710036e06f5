/*
 * Hosts a ChapterFragment and handles its callbacks for playing a chapter, playing commentary, and
 * marking a chapter played or unplayed. Each callback first records a MediaInfo for the media. If
 * the account is expired or free and the media is not previewable, it shows the paid chapter
 * dialog; otherwise it goes ahead. Playing builds a filtered playlist of MediaInfo entries and
 * sends it to MediaPlayerService. Marking writes a Playback high point through the DAO, refreshes
 * the episode's played total and broadcasts an update. If the settings screen opened with request
 * code 2 returns result 2, this screen closes and passes that result on.
 */
package com.lansano.kos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.AnalyticsTracker;
import app.media.session.MediaInfo;
import app.player.BasePlayerActivity;
import app.player.ChapterFragment;
import app.player.PaidChapterDialog;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.Artwork;
import com.lansano.kos.dao.ArtworkDimension;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.Playback;
import com.lansano.kos.media.MediaPlayerService;
import com.lansano.rap.pc.app.R;

import core.api.ApiClient;
import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChapterActivity
  extends BasePlayerActivity
  implements ChapterFragment.ChapterListener {
  /**
   * Each listener callback sets this before its paid check, and playChapterMedia builds its paid
   * dialog from it, so it must be set before that method runs.
   */
  public MediaInfo mediaInfo;
  public PaidChapterDialog paidChapterDialog;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chapter);
    // The fragment is added only on first creation; after recreation the fragment manager restores
    // the existing one, so adding it again would duplicate it.
    if(savedInstanceState == null) {
      Bundle bundle = new Bundle();
      bundle.putParcelable("media_info", getIntent().getParcelableExtra("media_info"));
      ChapterFragment chapterFragment = new ChapterFragment();
      chapterFragment.setArguments(bundle);
      getFragmentManager().beginTransaction()
        .add(R.id.chapter_container, chapterFragment)
        .commit();
    }

    initViews();
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Result 2 from the settings screen, opened with request 2 in onOptionsItemSelected, closes
    // this screen and forwards result 2 to whoever started it.
    if(requestCode == 2 && resultCode == 2) {
      setResult(2);
      finish();
    } else {
      super.onActivityResult(requestCode, resultCode, intent);
    }
  }


  @Override public void setupToolbar(Toolbar toolbar) {
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.chapter, menu);
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The menu callback's flag is set for every item, including items the superclass handles.
    mediaMenu.suppressed = true;
    switch (id) {
      case R.id.action_settings:
        Intent intent = new Intent(this, SettingsActivity.class);
        AnalyticsTracker.getInstance(this).trackEvent("Chapter Details", "Settings", null, 0L);
        // Request code 2 pairs with onActivityResult, which finishes this screen when settings
        // returns result 2.
        startActivityForResult(intent, 2);
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override public void onMarkUnplayed(Media media, Account account) {
    mediaInfo = new MediaInfo(media);
    // Expired or free accounts get the paid dialog instead, unless ApiClient.isPreviewable accepts the
    // media. Marking unplayed resets the high point to 0.
    if(account.getIsSubscriptionExpiredOrFree() && !ApiClient.isPreviewable(media))
    {
      paidChapterDialog = PaidChapterDialog.newInstance(mediaInfo);
      paidChapterDialog.show(getFragmentManager(), "dialog_paid_chapter");
      AnalyticsTracker.getInstance(this).trackEvent("Chapter Details", "Mark Paid Chapter as Unplayed with Free Account", AnalyticsTracker.formatMedia(media), 0L);
    } else {
      updatePlayback(media, account, 0.0D);
      AnalyticsTracker.getInstance(this).trackEvent("Chapter Details", "Mark as Unplayed", AnalyticsTracker.formatMedia(media), 0L);
    }
  }

  public void playChapterMedia(Media media, Account account)
  {
    // Repeats the callers' paid check so direct calls are also gated; the dialog uses the
    // mediaInfo field, not the media passed in.
    if(account.getIsSubscriptionExpiredOrFree() && !ApiClient.isPreviewable(media))
    {
      paidChapterDialog = PaidChapterDialog.newInstance(mediaInfo);
      paidChapterDialog.show(getFragmentManager(), "dialog_paid_chapter");
      return;
    }
    List list = new ArrayList();
    // All media of the chapter's episode, filtered for the account; if the list is empty, nothing
    // is sent to the player.
    List<Media> playlistMedia = media.getChapter().getEpisode().getFilteredMedia(account);
    // Stays 0 if the chosen media is filtered out, so playback would then begin at the first kept
    // entry.
    int index = 0;
    if(playlistMedia.size() > 0)
    {
      // The screen's metrics pick the avatar, full and mini artwork dimensions scaled for this
      // display.
      DisplayMetrics displaymetrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
      Iterator iterator = playlistMedia.iterator();
      while(iterator.hasNext())
      {
        Media m = (Media)iterator.next();
        // Paid media is left out of the playlist for free accounts
        if(!account.getIsSubscriptionExpiredOrFree() || ApiClient.isPreviewable(m))
        {
          ArtworkDimension avatar = null;
          ArtworkDimension full = null;
          ArtworkDimension mini = null;
          // Chapters without artwork get null dimensions in their MediaInfo.
          if(m.getChapter().getArtwork() != null)
          {
            Artwork artwork = m.getChapter().getArtwork();
            avatar = artwork.getScaledDimensionByShortname(displaymetrics, 3);
            full = artwork.getScaledDimensionByShortname(displaymetrics, 2);
            mini = artwork.getScaledDimensionByShortname(displaymetrics, 4);
          }
          MediaInfo info = new MediaInfo(m, avatar, full, mini);
          list.add(info);
          // This is an identity comparison, so only the same Media instance matches. Example: with
          // entries A, B (paid, dropped) and C, choosing C gives index 1, not 2.
          if(m == media)
            index = (list.indexOf(info));
        }
      }

      Intent intent = new Intent(this, MediaPlayerService.class);
      intent.setAction("com.lansano.kos.media.PLAY");
      intent.putParcelableArrayListExtra("com.lansano.kos.media.PLAYLIST", (ArrayList)list);
      intent.putExtra("com.lansano.kos.media.PLAYLIST_INDEX", Math.max(index, 0));
      // The playlist holds only the entries kept by the filter, so its positions can differ from
      // playlistMedia.
      intent.putExtra("com.lansano.kos.media.PLAY_MINI", 0);
      startService(intent);
    }
  }

  /**
   * Creates the Playback on the first mark, stores highPoint, then saves it: new rows are inserted
   * and existing ones updated in place. Afterwards it recomputes the episode total and notifies
   * ChapterFragment through a local broadcast carrying a fresh MediaInfo.
   */
  public void updatePlayback(Media media, Account account, double highPoint)
  {
    Playback playback = media.getPlayback();
    boolean insert = playback == null;
    if(playback == null)
    {
      playback = new Playback();
      // A new playback starts with current time 0 whatever high point is being set.
      playback.setCurrentTime(0.0D);
      playback.setMedia(media);
      playback.setAccount(account);
      // Example: account 7 and media 42 give the api id "7/42", from which Playback.getLongId
      // derives the row id, so the same pair always maps to the same row.
      playback.setApiId(String.format("%s/%s", account.getId(), media.getId()));
      playback.setId(Playback.getLongId(playback.getApiId()));
      media.setPlayback(playback);
      // Keeps the account's cached playback list in step with the new row.
      account.getPlaybacks().add(playback);
    }
    playback.setHighPoint(highPoint);
    AbstractDao playbackDao = DataProvider.get(this).getDaoSession().getPlaybackDao();
    if(insert)
    {
      playbackDao.insert(playback);
      // The media row is updated after the insert as well, since setPlayback changed it.
      media.update();
    } else
    {
      playback.update();
    }
    // Runs after the write so the episode total reflects the new high point.
    media.getChapter().getEpisode().updateTotalPlayedDuration(account);
    Intent intent = new Intent("com.lansano.kos.up.ChapterFragment.UPDATE_ACTION");
    intent.putExtra("media_info", new MediaInfo(media));
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override public void onMarkPlayed(Media media, Account account) {
    mediaInfo = new MediaInfo(media);
    if(account.getIsSubscriptionExpiredOrFree() && !ApiClient.isPreviewable(media))
    {
      paidChapterDialog = PaidChapterDialog.newInstance(mediaInfo);
      paidChapterDialog.show(getFragmentManager(), "dialog_paid_chapter");
      AnalyticsTracker.getInstance(this).trackEvent("Chapter Details", "Mark Paid Chapter as Played with Free Account", AnalyticsTracker.formatMedia(media), 0L);
    } else
    {
      // Played means the high point equals the media's full duration.
      updatePlayback(media, account, media.getDuration());
      AnalyticsTracker.getInstance(this).trackEvent("Chapter Details", "Mark as Played", AnalyticsTracker.formatMedia(media), 0L);
    }
  }

  @Override public String getScreenTitle()
  {
    return "Chapter Details";
  }

  @Override public void onChapterSelected(Media media, Account account)
  {
    mediaInfo = new MediaInfo(media);
    // Free or expired accounts see the paid dialog unless ApiClient.isPreviewable accepts the media.
    // Otherwise playback starts from this chapter.
    if(account.getIsSubscriptionExpiredOrFree() && !ApiClient.isPreviewable(media))
    {
      paidChapterDialog = PaidChapterDialog.newInstance(mediaInfo);
      paidChapterDialog.show(getFragmentManager(), "dialog_paid_chapter");
      AnalyticsTracker.getInstance(this).trackEvent("Chapter Details", "Play Paid Chapter with Free Account", AnalyticsTracker.formatMedia(media), 0L);
    } else
    {
      AnalyticsTracker.getInstance(this).trackEvent("Chapter Details", "Play Now", AnalyticsTracker.formatMedia(media), 0L);
      // Playback covers the episode's filtered media, starting at this chapter where it was kept.
      playChapterMedia(media, account);
    }
  }

  @Override public void onCommentarySelected(Media media, Account account)
  {
    mediaInfo = new MediaInfo(media);
    if(account.getIsSubscriptionExpiredOrFree() && ! ApiClient.isPreviewable(media))
    {
      paidChapterDialog = PaidChapterDialog.newInstance(mediaInfo);
      paidChapterDialog.show(getFragmentManager(), "dialog_paid_chapter");
      AnalyticsTracker.getInstance(this).trackEvent("Chapter Details", "Play Paid Commentary with Free Account", AnalyticsTracker.formatMedia(media), 0L);
    } else
    {
      AnalyticsTracker.getInstance(this).trackEvent("Chapter Details", "Play Commentary", AnalyticsTracker.formatMedia(media), 0L);
      // Commentary takes the same path as chapters, so its playlist is also built from the
      // episode's filtered media.
      playChapterMedia(media, account);
    }
  }
}
