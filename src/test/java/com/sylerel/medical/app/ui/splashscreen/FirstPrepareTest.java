/*
 * Builds FirstPrepare with Robolectric and checks what the splash screen shows in three cases:
 * after a real unpack run through UnzipAndCopyDatabaseServiceTest.runStartedService, after
 * hand-sent STATUS broadcasts, and when the database was unpacked before launch. Each test drops
 * the DictionaryDatabase singleton afterwards, so the next one starts without an open database.
 */
package com.sylerel.medical.app.ui.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylerel.medical.app.R;
import com.sylerel.medical.app.data.db.DictionaryDatabase;
import com.sylerel.medical.app.data.providers.RefContentProviderTest;
import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabaseServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirstPrepareTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetDatabase() throws Exception {
        RefContentProviderTest.forgetDatabaseInstance();
    }

    private void sendStatus(int progress, int processStatus, String message) {
        // Sends the action and extras that the splash screen's receiver reads, then idles the main
        // looper so onReceive has run before the asserts.
        app.sendBroadcast(new Intent("com.sylerel.medical.app.data.unzip.action.STATUS")
                .putExtra("progress", progress).putExtra("process_status", processStatus).putExtra("message", message));
        ShadowLooper.idleMainLooper();
    }

    private String statusOf(FirstPrepare activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void launchUnpacksAndShowsTheProgressAndOutcome() {
        // setup() takes the activity through onResume, so the receiver is registered before the
        // service runs.
        FirstPrepare activity = Robolectric.buildActivity(FirstPrepare.class).setup().get();
        UnzipAndCopyDatabaseServiceTest.runStartedService(app);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());
        assertEquals(app.getString(R.string.unpack_complete), statusOf(activity));
    }

    @Test
    public void showsTheProgressAndTheErrorItIsSent() {
        FirstPrepare activity = Robolectric.buildActivity(FirstPrepare.class).setup().get();
        sendStatus(40, 1, "");
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());
        // A status-1 broadcast moves only the bar, and the text stays at unpack_progress.
        assertEquals(app.getString(R.string.unpack_progress), statusOf(activity));
        sendStatus(100, 3, "disk full");
        assertEquals("disk full", statusOf(activity));
    }

    @Test
    public void anUnpackedDatabaseIsNotUnpackedAgain() throws Exception {
        DictionaryDatabase.getInstance(app).unpack(percent -> { });
        FirstPrepare activity = Robolectric.buildActivity(FirstPrepare.class).setup().get();
        // No service was started, because ensureOpen found the unpacked file and left db non-null.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.unpack_complete), statusOf(activity));
    }
}
