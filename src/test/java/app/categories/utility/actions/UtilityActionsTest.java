/*
 * Tests utility actions: activating a window through a token posted on the event bus, copying an
 * image file to the system clipboard, and ending a process by name, softly or by force. The kill
 * test starts real processes from a copy of /bin/sleep, so it needs a system that has that
 * program.
 */
package app.categories.utility.actions;

import static org.junit.jupiter.api.Assertions.*;

import app.LogCapture;
import app.FxTestSupport;
import app.categories.utility.localmsg.ActivateWindowMsg;
import app.core.states.StateAwarenessManager;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilityActionsTest {

    @TempDir
    Path dir;

    /**
     * JUnit makes a new instance for each test by default, so the list starts empty in each.
     */
    private final ArrayList<String> activated = new ArrayList<>();

    /**
     * Receives ActivateWindowMsg once the test registers this instance on PubSub; posting runs
     * subscribers on the poster's thread, so entries exist as soon as doAction returns.
     */
    @Subscribe
    public void onActivate(ActivateWindowMsg msg) {
        activated.add(msg.getToken());
    }


    @Test
    void activateProcessPostsTheExpandedToken() {
        PubSub.get().register(this);
        StateAwarenessManager.getInstance().updateState("app", "notepad");
        ActivateWindowAction action = new ActivateWindowAction();
        // The token ${value:app}.exe must arrive expanded as notepad.exe.
        action.fromJsonString("{\"kTC\": \"${value:app}.exe\"}");
        action.doAction();
        assertEquals(1, activated.size());
        assertEquals("notepad.exe", activated.get(0));

        // A blank token must log empty token and post nothing, so the count stays at 1.
        action.fromJsonString("{\"kTC\": \"  \"}");
        String log = LogCapture.capture(action::doAction);
        assertTrue(log.contains("empty token"), log);
        assertEquals(1, activated.size());
    }

    @Test
    void copyImagePutsTheFileOnTheClipboard() throws Exception {
        // The clipboard is a JavaFX one, so the toolkit is started first and reading it back also
        // goes through onFx.
        FxTestSupport.start();
        File png = dir.resolve("red.png").toFile();
        // A 7 by 5 image; a copied width of 7 shows that the file's own pixels reached the
        // clipboard.
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        ImageIO.write(image, "png", png);

        CopyImageToClipboardAction action = new CopyImageToClipboardAction();
        action.fromJsonString(new JSONObject().put("KEY_IP", png.getPath()).toString());
        action.doAction();
        Image copied = FxTestSupport.onFx(() -> Clipboard.getSystemClipboard().getImage());
        assertNotNull(copied);
        assertEquals(7, copied.getWidth());

        action.fromJsonString(new JSONObject().put("KEY_IP", dir.resolve("none.png").toString()).toString());
        String log = LogCapture.capture(action::doAction);
        assertTrue(log.contains("File does not exist"), log);
    }

    @Test
    void closeApplicationEndsTheNamedProcess() throws Exception {
        Path program = dir.resolve("tpsleeper");
        // The copy gives the process a name of its own, which the action is then asked to match,
        // once as tpsleeper.exe and once through the pattern tpslee*.
        Files.copy(Path.of("/bin/sleep"), program, StandardCopyOption.COPY_ATTRIBUTES);
        KillApplicationAction action = new KillApplicationAction();

        Process soft = new ProcessBuilder(program.toString(), "60").start();
        action.fromJsonString("{\"kTC\": \"tpsleeper.exe\", \"kO\": 0}");
        action.doAction();
        assertTrue(soft.waitFor(5, TimeUnit.SECONDS));
        // With kO 0 the test expects 143, which is 128 plus SIGTERM's 15, the exit value Java
        // reports for a process ended by a termination request.
        assertEquals(143, soft.exitValue());

        Process forced = new ProcessBuilder(program.toString(), "60").start();
        action.fromJsonString("{\"kTC\": \"tpslee*\", \"kO\": 1}");
        action.doAction();
        assertTrue(forced.waitFor(5, TimeUnit.SECONDS));
        // With kO 1 the test expects 137, which is 128 plus SIGKILL's 9, so the process was killed
        // outright.
        assertEquals(137, forced.exitValue());
    }
}
