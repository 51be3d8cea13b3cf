/*
 * Runs a download queue as a started, unbound service. onCreate builds a SyncManager in download
 * mode. Each start command parses the JSON array in the "_" extra and enqueues it. onDestroy stops
 * the manager's worker for its sync id.
 */
package com.melterio.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;

import transfer.SyncManager;

public class DownloadService extends Service {

    public SyncManager manager;

    @Override
    public void onDestroy() {
        super.onDestroy();
        manager.worker.stop(manager.syncId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new SyncManager(this, SyncManager.SyncType.Download);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can be handed a null intent. A start without the extra enqueues
        // nothing.
        if (intent != null && intent.getStringExtra("_") != null) {
            try {
                JSONArray arr = new JSONArray(intent.getStringExtra("_"));
                manager.enqueue(arr);
            } catch (JSONException e) {
                // Malformed JSON in the extra is rethrown unchecked rather than skipped.
                throw new RuntimeException(e);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
