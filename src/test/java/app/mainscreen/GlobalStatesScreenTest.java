/*
 * Drives the global-states screen end to end. Setup writes four states into a temporary data
 * folder, points the app at it and shows the main stage once, so every test shares that window and
 * that states file. Helpers run each UI read or click on the FX thread through onFx, and they poll
 * from the test thread for windows and conditions that appear later. The tests cover tile and list
 * layouts with the saved list style, live value updates, the upgrade gate on adding, editing,
 * removal with confirmation, cleanup of a closed screen and recolouring from the palette menu.
 */
package app.mainscreen;

import static app.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.api.Api;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomStateManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.views.customstates.CustomStateView;
import app.mainscreen.views.customstates.CustomStatesScreen;
import app.mainscreen.views.customstates.stages.AddCustomStateStage;
import app.upgrades.model.ProUpgradeModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GlobalStatesScreenTest {

    private static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        // The data-dir property is set before the main stage is created below, so the app reads
        // states.tp from this folder and writes settings.properties there; the tests read both
        // files back from dir.
        dir = Files.createTempDirectory("global-states");
        System.setProperty("app.data.dir", dir.toString());
        // Four states as a JSON array of objects, each with an id, a pretty name and a default
        // value; the tests find the cards by the pretty names Score, Mode, Temp and Door.
        Files.writeString(dir.resolve("states.tp"), "["
                + state("score", "Score", "0") + "," + state("mode", "Mode", "day") + ","
                + state("temp", "Temp", "cold") + "," + state("door", "Door", "shut") + "]");
        // Shown once for the whole class; every helper then reaches the scene through
        // MainStage.ref.
        onFx(() -> {
            new MainStage().show();
            return null;
        });
    }

    private static String state(String id, String name, String def) {
        return "{\"STATE_ID\":\"" + id + "\",\"STATE_PRETTY_NAME\":\"" + name + "\",\"STATE_DEFAULT_VALUE\":\"" + def + "\"}";
    }

    private static String savedStates() throws Exception {
        return Files.readString(dir.resolve("states.tp"), StandardCharsets.UTF_8);
    }

    /**
     * Cards are the CustomStateView children of whatever node the scroll pane holds. That node is
     * a TilePane in tile mode and a VBox in list mode, so the same lookup works for both layouts.
     */
    private static List<CustomStateView> cards() throws Exception {
        return onFx(() -> {
            Parent content = (Parent) ((ScrollPane) MainStage.ref.getScene().getRoot().lookup(".scroll-pane")).getContent();
            return content.getChildrenUnmodifiable().stream().filter(n -> n instanceof CustomStateView)
                    .map(n -> (CustomStateView) n).collect(Collectors.toList());
        });
    }

    /**
     * Matches the first card that has any label whose text equals the title, and gives null when
     * none does; removingAsksFirst relies on that null after a delete.
     */
    private static CustomStateView card(String title) throws Exception {
        for (CustomStateView card : cards()) {
            if (onFx(() -> card.lookupAll(".label").stream().anyMatch(l -> title.equals(((Label) l).getText())))) {
                return card;
            }
        }
        return null;
    }

    private static String valueOf(CustomStateView card) throws Exception {
        return onFx(() -> ((Label) card.lookup(".GlobalEventView_item_value_big")).getText());
    }

    /**
     * Fires on the FX thread inside onFx, so it only suits handlers that return at once; a handler
     * that waits in a modal dialog would not return, which is why pressLater exists.
     */
    private static void press(Node root, String styleClass) throws Exception {
        onFx(() -> {
            ((Button) root.lookup(styleClass)).fire();
            return null;
        });
    }

    /** Presses a button whose handler waits in a modal dialog; the press itself runs later. */
    private static void pressLater(Node root, String styleClass) {
        Platform.runLater(() -> ((Button) root.lookup(styleClass)).fire());
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds in all. It then makes one FX round trip
     * so queued UI work has run, and asserts the condition a final time, so a timeout fails as an
     * assertion.
     */
    private static void eventually(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        onFx(() -> null);
        assertTrue(condition.call());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> test) throws Exception {
        // Uses the same five-second polling as eventually. The window list is read on the FX
        // thread, and the first showing window of the given type that passes the test is returned.
        for (int i = 0; i < 100; i++) {
            T found = onFx(() -> (T) Window.getWindows().stream()
                    .filter(w -> type.isInstance(w) && w.isShowing() && test.test((T) w)).findFirst().orElse(null));
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static DialogPane waitForDialog() throws Exception {
        // An alert shows as a Stage whose scene root is its DialogPane, which is how the dialog is
        // told apart from the main stage and the add dialog.
        Stage stage = waitForWindow(Stage.class, s -> s.getScene().getRoot() instanceof DialogPane);
        return (DialogPane) stage.getScene().getRoot();
    }

    private static void answer(DialogPane dialog, ButtonType type) throws Exception {
        onFx(() -> {
            ((Button) dialog.lookupButton(type)).fire();
            return null;
        });
    }

    @Test
    void statesShowAsTilesOrRowsWithTheirValues() throws Exception {
        Node root = onFx(() -> MainStage.ref.getScene().getRoot());
        // Tiles are the starting layout, with one card per managed state.
        assertEquals(CustomStateManager.getInstance().getStates().size(), cards().size());
        assertTrue(onFx(() -> ((ScrollPane) root.lookup(".scroll-pane")).getContent() instanceof TilePane));
        assertEquals("day", valueOf(card("Mode")));

        press(root, ".btnShowList");
        assertTrue(onFx(() -> ((ScrollPane) root.lookup(".scroll-pane")).getContent() instanceof VBox));
        assertEquals(CustomStateManager.getInstance().getStates().size(), cards().size());
        // The list style is stored as 2 for rows and 1 for tiles, and it reaches
        // settings.properties by the time press returns, so the file is checked right after each
        // press.
        assertEquals(2, Pref.get().getGlobalStatesListStyle());
        assertTrue(Files.readString(dir.resolve("settings.properties")).contains("globalStatesListStyle=2"));
        press(root, ".btnShowTiles");
        assertTrue(Files.readString(dir.resolve("settings.properties")).contains("globalStatesListStyle=1"));

        // A changed value reaches the card from another thread, with the glow.
        StateAwarenessManager.getInstance().updateState("score", "42");
        // An empty round trip to the FX thread lets the card update queued by the state change run
        // before the card is read.
        onFx(() -> null);
        CustomStateView score = card("Score");
        assertEquals("42", valueOf(score));
        assertInstanceOf(DropShadow.class, onFx(score::getEffect));
    }

    @Test
    void addingNeedsTheUpgradeThenSavesTheNewState() throws Exception {
        Node root = onFx(() -> MainStage.ref.getScene().getRoot());
        int before = CustomStateManager.getInstance().getStates().size();
        // Without the upgrade, the press opens a warning whose handler waits until it is answered,
        // hence pressLater. After OK, no add dialog is showing and the state count is unchanged.
        pressLater(root, ".workspaceButton");
        DialogPane warning = waitForDialog();
        assertEquals(Messages.getString("ProUpgrade.msg_global_states_needs_pro"), onFx(warning::getContentText));
        answer(warning, ButtonType.OK);
        assertFalse(onFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof AddCustomStateStage)));
        assertEquals(before, CustomStateManager.getInstance().getStates().size());

        // Setting the global-states upgrade option on the connected device as used lets the same
        // press open the add dialog, so a plain press works from here on.
        Api.deviceConnected.getUpgradeState(ProUpgradeModel.getOptionIdForGlobalStates()).setUsed(true);
        press(root, ".workspaceButton");
        AddCustomStateStage dialog = waitForWindow(AddCustomStateStage.class, s -> true);
        // The text fields come in the order id, name, default value, as the editing test's check
        // against mode, Mode, day shows.
        List<TextField> fields = onFx(() -> dialog.getScene().getRoot().lookupAll(".text-field").stream()
                .map(n -> (TextField) n).collect(Collectors.toList()));
        // Saving with the fields still empty must leave the dialog showing.
        press(dialog.getScene().getRoot(), ".GlobalEventView_button");
        assertTrue(onFx(dialog::isShowing), "an empty id is refused");
        onFx(() -> {
            fields.get(0).setText("lives");
            fields.get(1).setText("Lives");
            fields.get(2).setText("3");
            return null;
        });
        press(dialog.getScene().getRoot(), ".GlobalEventView_button");
        assertFalse(onFx(dialog::isShowing));
        assertTrue(savedStates().contains("\"lives\""));
        // One more card than before, showing the new default value 3.
        assertEquals(before + 1, cards().size());
        assertEquals("3", valueOf(card("Lives")));
    }

    @Test
    void editingShowsTheStateAndSavesTheNewName() throws Exception {
        // The first button on a card opens the same dialog that adding uses, filled with that
        // state's id, name and default value.
        press(card("Mode"), ".GlobalEventView_button");
        AddCustomStateStage dialog = waitForWindow(AddCustomStateStage.class, s -> true);
        List<TextField> fields = onFx(() -> dialog.getScene().getRoot().lookupAll(".text-field").stream()
                .map(n -> (TextField) n).collect(Collectors.toList()));
        assertEquals(List.of("mode", "Mode", "day"), onFx(() -> fields.stream().map(TextField::getText).collect(Collectors.toList())));
        onFx(() -> {
            fields.get(1).setText("Daypart");
            return null;
        });
        // Saving the new name Daypart must both rename the card and rewrite states.tp.
        press(dialog.getScene().getRoot(), ".GlobalEventView_button");
        assertTrue(card("Daypart") != null);
        assertTrue(savedStates().contains("\"Daypart\""));
    }

    @Test
    void removingAsksFirst() throws Exception {
        // The delete button waits in a confirmation dialog. NO must keep temp in the file; YES
        // must remove it, and the file is then polled with eventually rather than read once.
        pressLater(card("Temp"), ".GlobalEventView_redbutton");
        answer(waitForDialog(), ButtonType.NO);
        assertTrue(savedStates().contains("\"temp\""));

        pressLater(card("Temp"), ".GlobalEventView_redbutton");
        answer(waitForDialog(), ButtonType.YES);
        eventually(() -> !savedStates().contains("\"temp\""));
        assertEquals(null, card("Temp"));
        assertEquals(CustomStateManager.getInstance().getStates().size(), cards().size());
    }

    @Test
    void aClosedScreenStopsUpdatingItsCards() throws Exception {
        // A second screen instance, built apart from the main stage. After its cleanup, its Door
        // card keeps the value it showed even though door changes to ajar.
        CustomStatesScreen screen = onFx(CustomStatesScreen::new);
        CustomStateView door = onFx(() -> ((Parent) ((ScrollPane) screen.lookup(".scroll-pane")).getContent())
                .getChildrenUnmodifiable().stream().map(n -> (CustomStateView) n)
                .filter(c -> c.lookupAll(".label").stream().anyMatch(l -> "Door".equals(((Label) l).getText())))
                .findFirst().get());
        String shown = valueOf(door);
        onFx(() -> {
            screen.cleanup();
            return null;
        });
        StateAwarenessManager.getInstance().updateState("door", "ajar");
        onFx(() -> null);
        assertEquals(shown, valueOf(door));
    }

    @Test
    void paletteRecoloursTheCard() throws Exception {
        CustomStateView door = card("Door");
        // The toggle opens a ContextMenu, which is itself a Window, so waitForWindow finds it.
        // Firing its Red item must set #d81717 on the card's first child and save that colour in
        // states.tp.
        press(door, ".GlobalEventViewToggle");
        ContextMenu menu = waitForWindow(ContextMenu.class, m -> true);
        onFx(() -> {
            for (MenuItem item : menu.getItems()) {
                if (item.getText().equals("Red")) item.fire();
            }
            return null;
        });
        onFx(() -> null);
        assertTrue(onFx(() -> door.getChildren().get(0).getStyle()).contains("#d81717"));
        assertTrue(savedStates().contains("#d81717"));
    }
}
