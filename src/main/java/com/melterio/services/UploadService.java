/*
 * Upload counterpart of the download service. onCreate builds a SyncManager in upload mode. Each
 * start command logs itself and enqueues the JSON array from the "_" extra. onDestroy stops the
 * manager's worker for its sync id.
 */
package com.melterio.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import logging.FileLogger;

import org.json.JSONArray;
import org.json.JSONException;

import transfer.SyncManager;

public class UploadService extends Service {

    public static final String TAG = UploadService.class.getSimpleName();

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
        manager = new SyncManager(this, SyncManager.SyncType.Upload);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FileLogger.log(TAG, "starting service");
        // A null intent is only logged; the service still starts, with nothing enqueued.
        if (intent == null) {
            FileLogger.log(TAG, "intent is null");
        }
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
