package com.quameren;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quameren.server.OrbisServer;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Waits on the main looper, where the server's replies arrive, and looks up the signals the server received. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 s, and fails if it never does. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue("condition not met in 10 s", condition.getAsBoolean());
    }

    /** Idles the main looper until done holds, for at most 5 s, and fails naming what was awaited. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    /** Idles the main looper until the condition holds, for at most 5 s, and says whether it does. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** The first signal of this message type that the server received, or null. */
    public static Map<String, String> signal(String type) {
        for (Map<String, String> signal : OrbisServer.signals()) {
            if (type.equals(signal.get("message_type"))) {
                return signal;
            }
        }
        return null;
    }

    /** How many signals of this message type the server received. */
    public static int count(String type) {
        int n = 0;
        for (Map<String, String> signal : OrbisServer.signals()) {
            n += type.equals(signal.get("message_type")) ? 1 : 0;
        }
        return n;
    }
}
