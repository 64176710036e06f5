/*
 * Creates one shared SyncAdapter when the service is first created and returns its binder to every
 * client that binds.
 */
package com.lansano.kos.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.SyncAdapter;

public class SyncAdapterService extends Service {
  public static final Object lock = new Object();
  public static SyncAdapter adapter;

  @Override
  public IBinder onBind(Intent intent) {
    return adapter.getSyncAdapterBinder();
  }

  @Override
  public void onCreate() {
    // The lock stops concurrent creations from building two adapters; later instances reuse the
    // static adapter.
    synchronized (lock) {
      if (adapter == null) adapter = new SyncAdapter(getApplication(), true);
    }
  }
}
