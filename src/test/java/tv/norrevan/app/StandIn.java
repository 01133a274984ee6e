/*
 * Wires tests to a local ApiServer by way of the norrevan.api.base system property, and lets them
 * wait for asynchronous work by running Robolectric's main looper.
 */
package tv.norrevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import tv.norrevan.stubs.ApiServer;

/** Starts the API stand-in once per test JVM, before ApiClient reads its setting. */
final class StandIn {
    static final String CODE = "AB12CD";

    static synchronized void start() throws Exception {
        if (System.getProperty("norrevan.api.base") != null) return;
        // Port 0 takes any free loopback port; the property set below records the one chosen, and
        // its presence makes later calls return early instead of starting a second server.
        ApiServer server = new ApiServer(0, Paths.get("stubs/api/data.json"));
        server.start();
        System.setProperty("norrevan.api.base", server.baseUrl());
    }

    // Runs the main looper, with its clock, until the condition holds.
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // idleFor only runs main-looper work; the real sleep gives other threads time to run
            // before the condition is checked again.
            Thread.sleep(10);
        }
    }
}
