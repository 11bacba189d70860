/*
 * Tests the state actions that write into a global custom state: find and replace on its text, and
 * filling it from a URL's body. Both accept state codes in their settings, and each must log and
 * leave the state's value as it was when its input cannot be used.
 */
package app.categories.states.actions;

import static org.junit.jupiter.api.Assertions.*;

import app.LogCapture;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateActionsTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useEmptyDataDir() {
        System.setProperty("app.data.dir", dataDir.toString());
    }


    private static String value(String id) {
        return StateAwarenessManager.getInstance().getStateById(id).get();
    }

    @Test
    void replaceInGlobalStateWritesTheResultBack() {
        CustomState state = CustomStateManager.getInstance().addAndSave("greeting", "Greeting", "hello world");
        StateAwarenessManager.getInstance().updateState("letter", "o");
        LogicStateReplaceTextAction action = new LogicStateReplaceTextAction();
        // kS holds the target state as JSON, kR the text to find, here ${value:letter}, which is
        // o, and kV the replacement 0; hello world becomes hell0 w0rld.
        action.fromJsonString(new JSONObject().put("kS", state.getJson().toString())
                .put("kR", "${value:letter}").put("kV", "0").toString());
        action.doAction();
        assertEquals("hell0 w0rld", value("greeting"));

        // ([a-z is not a valid regular expression; the action must log and keep hell0 w0rld.
        action.fromJsonString(new JSONObject().put("kR", "([a-z").toString());
        String log = LogCapture.capture(action::doAction);
        assertTrue(log.contains("Could not find and replace"), log);
        assertEquals("hell0 w0rld", value("greeting"));
    }

    @Test
    void urlContentBecomesTheStateValue() throws Exception {
        // Port 0 lets the system choose a free port, read back below through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/now", exchange -> {
            // Non-ASCII characters sent as UTF-8 check that the body is decoded as UTF-8 before it
            // becomes the state value.
            byte[] body = "Café au lait ☕".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            CustomState state = CustomStateManager.getInstance().addAndSave("drink", "Drink", "none");
            StateAwarenessManager.getInstance().updateState("path", "now");
            LogicUrlToStateAction action = new LogicUrlToStateAction();
            // ${value:path} expands to now, so the request reaches the /now context.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/${value:path}";
            action.fromJsonString(new JSONObject().put("kS", state.getJson().toString()).put("kU", url).toString());
            action.doAction();
            assertEquals("Café au lait ☕", value("drink"));

            // The state is set to tea first, so the check below shows that the empty URL left it
            // untouched.
            StateAwarenessManager.getInstance().updateState("drink", "tea");
            action.fromJsonString(new JSONObject().put("kU", "").toString());
            String log = LogCapture.capture(action::doAction);
            assertTrue(log.contains("no url has been set"), log);
            assertEquals("tea", value("drink"));
        } finally {
            server.stop(0);
        }
    }
}
