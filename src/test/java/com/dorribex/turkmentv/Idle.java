package com.dorribex.turkmentv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, with its clock keeping pace with the real one, until a condition holds:
 * the app's AsyncTasks, threads and timers post their results to it, as on a device.
 */
final class Idle {

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int waited = 0; waited < 20000; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
