/*
 * On launch, checks whether the database file is already unpacked by letting
 * DictionaryDatabase.ensureOpen try to open it. If db stays null, it starts
 * UnzipAndCopyDatabaseService; otherwise it shows the finished state at once. While the activity
 * is resumed, statusReceiver turns the service's STATUS broadcasts into progress-bar and text
 * updates.
 */
package com.sylerel.medical.app.ui.splashscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylerel.medical.app.R;
import com.sylerel.medical.app.data.db.DictionaryDatabase;
import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabaseService;

/**
 * The first launch's splash screen: starts the unpack when the database is not there yet and
 * shows its progress and outcome.
 */
public class FirstPrepare extends Activity {
    private ProgressBar progressBar;
    private TextView statusText;

    /**
     * Registered without a handler, it runs on the main thread and may touch the views, but it
     * only sees broadcasts sent between onResume and onPause.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast sets the bar, and one without a "progress" extra sets it to 0;
            // status codes other than 2 and 3 leave the text unchanged.
            progressBar.setProgress(intent.getIntExtra("progress", 0));
            // 2 = finished successfully, 3 = finished with error
            int processStatus = intent.getIntExtra("process_status", 0);
            if (processStatus == 2) {
                statusText.setText(R.string.unpack_complete);
            } else if (processStatus == 3) {
                statusText.setText(intent.getStringExtra("message"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_prepare);
        progressBar = findViewById(R.id.progress);
        statusText = findViewById(R.id.status);

        DictionaryDatabase database = DictionaryDatabase.getInstance(this);
        database.ensureOpen();
        // Favourites and history live in the database, so an unpacked one is never unpacked again.
        if (database.db == null) {
            UnzipAndCopyDatabaseService.startUnzip(this);
        } else {
            progressBar.setProgress(100);
            statusText.setText(R.string.unpack_complete);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must match the action of the service's broadcasts, as the service test checks.
        registerReceiver(statusReceiver, new IntentFilter("com.sylerel.medical.app.data.unzip.action.STATUS"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(statusReceiver);
        super.onPause();
    }
}
