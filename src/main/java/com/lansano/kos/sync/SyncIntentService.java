package com.lansano.kos.sync;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;

import app.sync.SyncStateStore;
import app.sync.SyncRunner;

public class SyncIntentService extends IntentService {
  public static final int NO_FLAGS = 0;
  public SyncRunner syncer;
  public SyncStateStore syncState;
  public volatile boolean loadingMore = false;
  public volatile boolean syncing = false;
  public volatile boolean uploading = false;

  public SyncIntentService() {
    super("SyncIntentService");
  }

  /**
   * Queues a SYNC for the account; onStartCommand decides whether it duplicates one already
   * running before it is handled.
   */
  public static void startSync(Account account, Context context) {
    Intent intent = new Intent(context, SyncIntentService.class);

    intent.setAction("com.lansano.kos.sync.action.SYNC");
    intent.putExtra("com.lansano.kos.sync.extra.ACCOUNT", account);
    context.startService(intent);
  }

  @Override public void onCreate() {
    super.onCreate();

    syncer = new SyncRunner(this);
    syncState = new SyncStateStore(this);
  }

  // Marks intents that duplicate an operation already in progress so onHandleIntent skips them
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A flags value of 0 means a first delivery; redelivered or retried intents were already
    // counted and are not checked again.
    // Intents without an account do no work, so they mark nothing busy.
    if(flags == NO_FLAGS && intent != null && intent.getParcelableExtra("com.lansano.kos.sync.extra.ACCOUNT") != null) {
      String action = intent.getAction();
      Account account = intent.getParcelableExtra("com.lansano.kos.sync.extra.ACCOUNT");
      switch(action)
      {
      case "com.lansano.kos.sync.action.UPLOAD":
        if(uploading)
          intent.putExtra("com.lansano.kos.sync.extra.SKIP", true);
        else
          uploading = true;
        break;

      case "com.lansano.kos.sync.action.LOAD_MORE":
        if(loadingMore)
          intent.putExtra("com.lansano.kos.sync.extra.SKIP", true);
        else
          loadingMore = true;
        break;

      case "com.lansano.kos.sync.action.SYNC":
        // A sync is also skipped when the state store reports this account as syncing, even if
        // this service has no sync of its own running.
        if(syncing || account != null && syncState.isSyncingAccount(account))
          intent.putExtra("com.lansano.kos.sync.extra.SKIP", true);
        else
          syncing = true;
        break;

      default:
        break;
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * IntentService runs these one at a time on a worker thread. A busy flag is cleared only after
   * performSync returns, so an intent of the same action that arrives meanwhile carries SKIP.
   */
  @Override public void onHandleIntent(Intent intent) {
    final String action;
    Account account;

    if(intent != null) {
      action = intent.getAction();
      account = intent.getParcelableExtra("com.lansano.kos.sync.extra.ACCOUNT");
      // Intents without an account do no work here; onStartCommand set no busy flag for them.
      if(account != null) {
        switch(action)
        {
        case "com.lansano.kos.sync.action.SYNC":
        if(intent.getBooleanExtra("com.lansano.kos.sync.extra.SKIP", false))
          break;
        syncer.performSync(account, intent.getExtras(), new SyncResult());
        syncing = false;
        break;

        case "com.lansano.kos.sync.action.LOAD_MORE":
        if(intent.getBooleanExtra("com.lansano.kos.sync.extra.SKIP", false))
          break;
        syncer.performSync(account, intent.getExtras(), new SyncResult());
        loadingMore = false;
        break;

        case "com.lansano.kos.sync.action.UPLOAD":
        if(intent.getBooleanExtra("com.lansano.kos.sync.extra.SKIP", false))
          break;
        syncer.performSync(account, intent.getExtras(), new SyncResult());
        uploading = false;
        break;

        default:
        break;
        }
      }
    }
  }
}
