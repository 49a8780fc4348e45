/*
 * Opens NetworkTestActivity fresh for each test and destroys it afterwards. One test presses the
 * test button and waits through Idle.until until the run against the server re-enables the button.
 * It then reads the single result row from the adapter. The other test broadcasts
 * "LatencyTestFinished" straight away to reach the failure path without any network.
 */
package com.dorribex.turkmentv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The network test: ping, then /5MB.zip and /remote_addr from the stand-in for media-server.example. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTestActivityTest {

    private ActivityController<NetworkTestActivity> controller;
    private Button test;
    private View spinner;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(NetworkTestActivity.class).setup();
        test = (Button) controller.get().findViewById(R.id.testButton);
        spinner = controller.get().findViewById(R.id.networkProgressBar);
    }

    @After
    public void close() {
        // Its receivers stay registered with LocalBroadcastManager until then.
        controller.destroy();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void testButtonPutsResultOnTop() throws Exception {
        test.performClick();
        // While a run is in progress the button stays disabled and the spinner visible; both are
        // undone when it ends.
        assertFalse(test.isEnabled());
        assertEquals(View.VISIBLE, spinner.getVisibility());

        Idle.until(test::isEnabled);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        ListView results = (ListView) controller.get().findViewById(R.id.networkResultsListView);
        assertEquals(1, results.getAdapter().getCount());
        // Builds the row straight from the adapter, so the check does not depend on the ListView
        // having laid it out.
        View row = results.getAdapter().getView(0, null, results);
        assertTrue(text(row, R.id.networkTimeLabel).matches("\\d\\d:\\d\\d"));
        // /remote_addr echoes the caller's address, which is the loopback address when the server
        // runs on the same machine.
        assertEquals("127.0.0.1", text(row, R.id.networkIpLabel));
        String speed = text(row, R.id.networkSpeedLabel);
        // The speed must have two decimals and be above zero. The message argument shows the
        // actual text if the check fails.
        assertTrue(speed, speed.matches("\\d+\\.\\d\\dmb/s") && Double.parseDouble(speed.replace("mb/s", "")) > 0);
        assertTrue(text(row, R.id.networkLatencyLabel).matches("\\d+ms"));
    }

    @Test
    public void failedStepShowsToastAndEnablesButton() {
        test.setEnabled(false);
        spinner.setVisibility(View.VISIBLE);

        // Sent with no extras, this intent alone must re-enable the button, hide the spinner and
        // show the toast.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("LatencyTestFinished"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(test.isEnabled());
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals("Serwer bilen baglanyp bolmady. Internet baglanmaňyzy barlaň.", ShadowToast.getTextOfLatestToast());
    }
}
