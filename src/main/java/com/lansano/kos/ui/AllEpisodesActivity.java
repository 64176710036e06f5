/*
 * Shows the all-episodes list and turns its callbacks into syncs, screens and messages. On first
 * creation it adds an EpisodeListFragment and registers itself as the pull-to-refresh listener. A
 * refresh starts a sync for the first account of the app's account type, then posts a
 * RefreshStopTask 2000 ms later. Load-more sends an intent to SyncIntentService, and a selected
 * episode opens EpisodeActivity with its id. The list's scroll callbacks switch pulling on at the
 * top and off elsewhere.
 */
package com.lansano.kos.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.analytics.AnalyticsTracker;
import app.player.BasePlayerActivity;
import app.player.RefreshStopTask;

import com.lansano.kos.dao.Episode;
import com.lansano.kos.sync.SyncIntentService;
import com.lansano.rap.pc.app.R;

public class AllEpisodesActivity
  extends BasePlayerActivity
  implements EpisodeListFragment.Callbacks, SwipeRefreshLayout.OnRefreshListener {
  public SwipeRefreshLayout refreshLayout;
  // The posted RefreshStopTask while the refresh indicator shows; null when no refresh is pending
  public Runnable pendingRefresh;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_all_episodes);
    // Only on first creation; after recreation the fragment manager restores the fragment itself.
    if(savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
        .add(R.id.episode_list_container, new EpisodeListFragment())
        .commit();
    }
    // The layout must be set first, since findViewById searches the content view set on the line
    // above.
    refreshLayout = findViewById(R.id.refresh_layout);
    refreshLayout.setOnRefreshListener(this);

    initViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.chapter, menu);
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    mediaMenu.suppressed = true;
    if (item.getItemId() == R.id.action_settings) {
      AnalyticsTracker.getInstance(this).trackEvent("All Episodes", "Settings", null, 0L);
      startActivityForResult(new Intent(this, SettingsActivity.class), 2);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** The signed-in account; null when there is none. */
  public Account getAccount() {
    // When there are several accounts, the first array entry wins; an empty array gives null, and
    // callers treat that as signed out.
    Account[] accounts = AccountManager.get(this).getAccountsByType(getString(R.string.account_type));
    return accounts.length > 0 ? accounts[0] : null;
  }

  /** Pull to refresh: starts a sync; the indicator stops a little later. */
  @Override public void onRefresh() {
    AnalyticsTracker.getInstance(this).trackEvent("All Episodes", "Refresh", null, 0L);
    // Each getAccount call does a new lookup. With no account, no sync starts, but the stop task
    // below is still posted, so the indicator still ends.
    if (getAccount() != null) {
      SyncIntentService.startSync(getAccount(), this);
    }
    // The task is kept in pendingRefresh and posted on refreshLayout, so it runs on that view's
    // thread after 2000 ms.
    pendingRefresh = new RefreshStopTask(this);
    refreshLayout.postDelayed(pendingRefresh, 2000);
  }

  @Override public void onLoadMore() {
    // Load-more needs an account for the intent extra, so it does nothing when signed out.
    if (getAccount() == null) {
      return;
    }
    Intent intent = new Intent(this, SyncIntentService.class);
    intent.setAction("com.lansano.kos.sync.action.LOAD_MORE");
    intent.putExtra("com.lansano.kos.sync.extra.ACCOUNT", getAccount());
    intent.putExtra("SYNC_TYPE", 2);
    startService(intent);
  }

  @Override public void onEpisodeSelected(Episode episode) {
    Intent intent = new Intent(this, EpisodeActivity.class);
    // getId returns a boxed Long, and longValue unboxes it, so the selected episode must already
    // have an id.
    intent.putExtra("episode_id", episode.getId().longValue());
    AnalyticsTracker.getInstance(this).trackEvent("All Episodes", "Episode Details", episode.getTitle(), 0L);
    startActivityForResult(intent, 2);
  }

  @Override public void onMessage(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  // Pull to refresh only while the list is scrolled to its top
  @Override public void onListScrolled() {
    refreshLayout.setEnabled(false);
  }

  @Override public void onListTop() {
    refreshLayout.setEnabled(true);
  }

  @Override public String getScreenTitle()
  {
    return "All Episodes";
  }
}
