/*
 * Unpacks the dictionary database on an IntentService worker thread and reports progress both as a
 * broadcast and as a notification. startUnzip queues an intent, and onHandleIntent runs
 * DictionaryDatabase.unpack with the service itself as the progress listener, so each onProgress
 * percentage goes out through broadcastStatus with status 1. After unpacking, the database is
 * closed and validated. A final broadcast at 100 then carries status 2 on success or status 3 with
 * the error text. The notification manager and builder are fields created lazily and reused for
 * later updates.
 */
package com.sylerel.medical.app.data.unzip;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.crashlytics.android.Crashlytics;
import com.sylerel.medical.app.R;
import com.sylerel.medical.app.data.db.DictionaryDatabase;
import com.sylerel.medical.app.ui.mainscreen.widgets.MainWidgetUpdater;
import com.sylerel.medical.app.ui.splashscreen.FirstPrepare;
import com.reporting.errors.ErrorReporter;

public class UnzipAndCopyDatabaseService extends IntentService implements ProgressListener {
    private final static String ACTION_UNZIP = "com.sylerel.medical.app.data.unzip.action.ACTION_START_UNZIP";

    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;

    public UnzipAndCopyDatabaseService() {
        super("UnzipAndCopyDatabaseService");
    }

    public static void startUnzip(Context context) {
        Intent intent = new Intent(context, UnzipAndCopyDatabaseService.class);
        intent.setAction(ACTION_UNZIP);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UNZIP.equals(action)) {
                // The final status depends only on whether this text stays empty. A null exception
                // message becomes the text "null" through concatenation, so it still counts as an
                // error.
                String errorMessage = "";

                DictionaryDatabase database = DictionaryDatabase.getInstance(getBaseContext());
                try {
                    database.unpack(this);
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                }
                // A failed validity check appends the unpack error string even when unpack itself
                // threw nothing.
                database.close();
                errorMessage = errorMessage + (!isDatabaseReady() ? getResources().getString(R.string.err_unpack_db) : "");
                if(errorMessage.isEmpty()){
                    MainWidgetUpdater.update();
                }else{
                    Crashlytics.log("Database Corruption - "+errorMessage);
                }
                // 2 = finished successfully, 3 = finished with error
                broadcastStatus(100, errorMessage.isEmpty()?2:3,errorMessage);

            }
        }
    }

    private boolean isDatabaseReady(){
        boolean ready = false;
        // Only SQLiteException is caught and reported; the method then returns false, which the
        // caller turns into an error message.
        try {
            DictionaryDatabase database = DictionaryDatabase.getInstance(getBaseContext());
            ready = database.isValid();
            database.close();
        }catch (SQLiteException e){
            ErrorReporter.report(e, "Database Corruption");
        }
        return ready;
    }

    /**
     * Receivers of this broadcast must use the same action string and the "progress",
     * "process_status" and "message" extra keys.
     */
    private void broadcastStatus(int progress, int processStatus, String message){
        updateNotification(progress, processStatus);
        Intent intent = new Intent("com.sylerel.medical.app.data.unzip.action.STATUS");
        intent.putExtra("progress", progress);
        intent.putExtra("process_status", processStatus);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    private void updateNotification(int progress, int processStatus){
        if (notificationManager == null){
            // If no progress update has created the manager yet, a finished status shows no
            // notification at all.
            if (processStatus == 2 ||
                    processStatus == 3) {
                return;
            }

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            createNotificationChannel();
        }

        if(notificationBuilder == null) {
            // The builder is created once per service instance; its channel id string must equal
            // the one registered in createNotificationChannel.
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_launcher);


            // Since android Oreo notification channel is needed.
            notificationBuilder = new NotificationCompat.Builder(this, "com.dictionary.microbiology.science.bacteria.pathogens.update");
            notificationBuilder.setContentTitle(getString(R.string.unpack_db))
                    .setContentText(getString(R.string.unpack_progress))
                    .setSmallIcon(R.drawable.unpack_white_24px)
                    .setLargeIcon(largeIcon);

                // Add pending intent to notification
                Intent notificationIntent = new Intent(this, FirstPrepare.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(FirstPrepare.class);
                stackBuilder.addNextIntent(notificationIntent);

                // Tapping the notification opens FirstPrepare on top of its declared parent stack;
                // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with
                // request code 0.
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingIntent);
        }

        notificationBuilder.setProgress(100, progress, false);

        // 1 = in progress, 0 = initial
        if(1 == processStatus || 0 == processStatus){
            notificationManager.notify(1, notificationBuilder.build()); // Update notification progress
        }else{
            // Process finished: show completion text without a progress bar
            notificationBuilder.setContentText(getString(R.string.unpack_complete))
                    .setProgress(0, 0, false);
            notificationManager.notify(1, notificationBuilder.build());
            return;
        }

    }

    private void createNotificationChannel() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            // IMPORTANCE_MIN is the lowest visible importance, so progress updates make no sound.
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel("com.dictionary.microbiology.science.bacteria.pathogens.update", name, importance);
            channel.setDescription(description);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);

        }

    }


    @Override
    public final void onProgress(int percent) {
        // Status 1 with an empty message marks an intermediate update; percent becomes both the
        // broadcast progress and the bar position.
        broadcastStatus(percent, 1, "");
    }

}
