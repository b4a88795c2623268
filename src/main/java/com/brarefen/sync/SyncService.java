/*
 * Creates one SyncAdapter per process, shared by every instance of this service, and returns its
 * binder on each bind.
 */
package com.brarefen.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the one SyncAdapter's binder to Android's sync manager.
 */
public class SyncService extends Service {
    private static final Object syncAdapterLock = new Object();
    private static SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        // The lock makes sure that concurrent onCreate calls build the adapter only once.
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
