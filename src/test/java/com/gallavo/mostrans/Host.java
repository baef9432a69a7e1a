package com.gallavo.mostrans;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Test helper: the server stand-in shared by the tests of one JVM, and waiting on the main looper. */
public final class Host {

    private static StandInServer server;

    private Host() {
    }

    /** Starts the server stand-in once, on a free port, and points the app's addresses at it. */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("mostrans.server", server.address());
        return server;
    }

    /** Points the app's addresses at a closed port of this machine, so every request fails. */
    public static void unreachable() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("mostrans.server", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /** Idles the main looper, where Volley delivers its replies, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Idles the main looper for a while so that pending requests answer. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
