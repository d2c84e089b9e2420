/*
 * Drives UnzipAndCopyDatabaseService under Robolectric. It starts the service through startUnzip,
 * builds the started service by hand and drains every looper, then reads the broadcasts,
 * notification and provider data left behind. The success test expects a run of status-1 progress
 * broadcasts ending at 100, then one status-2 broadcast with an empty message. The failure tests
 * make the database path unusable or its table empty. FirstPrepareTest reuses runStartedService.
 */
package com.sylerel.medical.app.data.unzip;

import static com.sylerel.medical.app.data.providers.RefContentProviderTest.AUTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.sylerel.medical.app.R;
import com.sylerel.medical.app.data.db.DictionaryDatabase;
import com.sylerel.medical.app.data.providers.RefContentProviderTest;
import com.sylerel.medical.app.ui.splashscreen.FirstPrepare;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnzipAndCopyDatabaseServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetDatabase() throws Exception {
        RefContentProviderTest.forgetDatabaseInstance();
    }

    /** Runs the service that was last started, waiting for its worker thread and the broadcasts. */
    public static void runStartedService(Application app) {
        // getNextStartedService takes the intent that startUnzip queued, and startCommand with
        // flags 0 and start id 1 runs onStartCommand on the built service.
        Robolectric.buildService(UnzipAndCopyDatabaseService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The main looper goes last, so broadcasts posted to it while the other loopers were idled
        // are delivered too.
        ShadowLooper.idleMainLooper();
    }

    private List<Intent> runService() {
        UnzipAndCopyDatabaseService.startUnzip(app);
        runStartedService(app);
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void unpacksTheSampleReportingProgressThenDone() {
        List<Intent> broadcasts = runService();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        for (Intent intent : broadcasts.subList(0, broadcasts.size() - 1)) {
            assertEquals("com.sylerel.medical.app.data.unzip.action.STATUS", intent.getAction());
            assertEquals(1, intent.getIntExtra("process_status", 0));
        }
        // The broadcast before the last is the final progress report and must have reached 100.
        assertEquals(100, broadcasts.get(broadcasts.size() - 2).getIntExtra("progress", 0));
        assertEquals(2, last.getIntExtra("process_status", 0));
        assertEquals("", last.getStringExtra("message"));

        // Notification id 1 must use the update channel and open FirstPrepare when tapped.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals("com.dictionary.microbiology.science.bacteria.pathogens.update", notification.getChannelId());
        assertEquals(FirstPrepare.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // MainWidgetUpdater told the provider's observers.
        assertEquals(Uri.parse(AUTH), shadowOf(app.getContentResolver()).getNotifiedUris().get(0).uri);
        // The provider must see the freshly unpacked sample, with its four English titles.
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(AUTH + "titles"), null, null, null, null)) {
            assertEquals(4, cursor.getCount());
        }
    }

    @Test
    public void anUnwritableDatabaseEndsInError() {
        // A directory standing where the database file should be makes writing fail, so the first
        // broadcast is already a status-3 error whose message ends with err_unpack_db.
        assertTrue(app.getDatabasePath("dictionary.db").mkdirs());
        Intent last = runService().get(0);
        assertEquals(3, last.getIntExtra("process_status", 0));
        assertTrue(last.getStringExtra("message").endsWith(app.getString(R.string.err_unpack_db)));
    }

    @Test
    public void anEmptyDictionaryIsNotValid() {
        app.getDatabasePath("dictionary.db").getParentFile().mkdirs();
        // A dictionary table with no rows gives a file that opens but that isValid must reject.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("dictionary.db"), null)
                .execSQL("CREATE TABLE dictionary(_id INTEGER)");
        assertFalse(DictionaryDatabase.getInstance(app).isValid());
    }
}
