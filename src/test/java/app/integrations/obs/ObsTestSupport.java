package app.integrations.obs;

import app.core.states.StateAwarenessManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.output.TeeOutputStream;

import stubs.obs.ObsStandIn;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Points the settings at a free local port with the given password (before anything reads the
 * settings), keeps a copy of the program log, and waits for conditions.
 */
final class ObsTestSupport {

    /**
     * Receives a copy of everything printed to System.out once setUp has run, and it keeps growing
     * across calls.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    static int port;

    static void setUp(String programPassword) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path dir = Files.createTempDirectory("obs-test");
        Properties settings = new Properties();
        settings.setProperty("obsPort", "" + port);
        settings.setProperty("obsPassword", programPassword);
        try (OutputStream out = Files.newOutputStream(dir.resolve("settings.properties"))) {
            settings.store(out, null);
        }
        System.setProperty("app.data.dir", dir.toString());
        // Tees output to both the console and log, with autoflush so lines reach the log as they
        // are printed.
        System.setOut(new PrintStream(new TeeOutputStream(System.out, log), true));
    }

    static ObsStandIn startStandIn(String password, int protocol) throws Exception {
        ObsStandIn standIn = new ObsStandIn(port, password, protocol, Path.of("stubs/obs/model.json"));
        standIn.startAndWait();
        return standIn;
    }

    static String log() {
        // ByteArrayOutputStream writes lock on the stream itself, so holding that lock gives a
        // snapshot no concurrent write can tear.
        synchronized (log) {
            return log.toString();
        }
    }

    static int count(String text, String part) {
        // Limit -1 keeps trailing empty parts, so a match at the very end still counts: "aXbX"
        // split on X gives three parts and a count of 2. quote makes the part literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    static String state(String id) {
        StateAwarenessManager.StateValue value = StateAwarenessManager.getInstance().getStateById(id);
        return value == null ? null : value.get();
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls every 50 ms for up to 15 seconds, then fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    static void awaitState(String id, String value) {
        // The message is built once before waiting, so its "is" part shows the value at the start
        // of the wait.
        await(id + " = " + value + " (is " + state(id) + ")", () -> value.equals(state(id)));
    }
}
