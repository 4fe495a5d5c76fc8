package com.quaravel.syncpoi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts one PoiSyncAdapter shared by every instance of this service.
 */
public class MelriDorSyncPoiService extends Service {
	// Storage for an instance of the sync adapter
	private static PoiSyncAdapter syncAdapter = null;
	// Object to use as a thread-safe lock
	private static final Object syncLock = new Object();

	@Override
	public void onCreate() {
		// The lock ensures only one adapter is created even if onCreate runs concurrently.
		synchronized (syncLock) {
			if (syncAdapter == null) {
				syncAdapter = new PoiSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
	
	
}
