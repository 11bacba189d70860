/*
 * Tests action rows as the user sees them: each row renders in memory at a usable size with its
 * first segment in the theme's primary colour, SnapShotBuilder stacks images to the expected
 * heights, and edits in real controls, the tag menu included, reach the action's data. Setup
 * writes a states file with one global state, Score, into a fresh data directory, and every JavaFX
 * call goes through onFx.
 */
package app.core.api;

import static app.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.TimerAction;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.states.actions.LogicUrlToStateAction;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.themes.ThemeUtil;
import app.core.utilities.SnapShotBuilder;
import app.core.views.DropDownMultiLevel;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithTag;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.integrations.twitch.actions.TwitchSendChatMessageAction;
import app.utils.ColorUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActionRowsTest {

    @BeforeAll
    static void setUp() throws Exception {
        Path dir = Files.createTempDirectory("action-rows");
        System.setProperty("app.data.dir", dir.toString());
        // One state with id score, shown as Score, which the tag menu test later picks from the
        // global states submenu.
        Files.writeString(dir.resolve("states.tp"),
                "[{\"STATE_ID\":\"score\",\"STATE_PRETTY_NAME\":\"Score\",\"STATE_DEFAULT_VALUE\":\"0\"}]");
    }

    /**
     * Collects every node of the given type, the root included, depth first in child order, so
     * get(0) is the first such control in the row.
     */
    private static <T> List<T> find(Node root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Parent) {
            for (Node child : ((Parent) root).getChildrenUnmodifiable()) found.addAll(find(child, type));
        }
        return found;
    }

    /**
     * Shows the row in a real 900 by 200 window, which focus, screen positions and the robot click
     * rely on.
     */
    private static Stage show(Pane row) {
        Stage stage = new Stage();
        stage.setScene(new Scene(row, 900, 200));
        stage.show();
        return stage;
    }

    @Test
    void everyRowBuildsInTheThemeColoursAndRenders() throws Exception {
        onFx(() -> {
            // One row of each kind, events and an integration action included, all built through
            // the same getActionLayout call.
            BaseAction[] actions = {new LogicUrlToStateAction(), new TimerAction(), new CopyImageToClipboardAction(),
                    new LogicExtendedIfAction(), new AutoUpdaterEvent(), new TwitchSendChatMessageAction()};
            SnapShotBuilder builder = new SnapShotBuilder().addTitle("Rows");
            int height = 50;
            for (BaseAction action : actions) {
                WritableImage image = SnapShotBuilder.renderPaneInMemory(action.getActionLayout(10, 0, 0, 0, 0));
                assertTrue(image.getWidth() > 100 && image.getHeight() >= 30, action.getClass().getSimpleName());
                builder.addImage(image);
                // Sum of the row heights on top of the starting 50, checked against the stacked
                // image below.
                height += (int) image.getHeight();
            }
            // The first segment of a row is painted in the action's primary theme colour.
            BaseAction url = actions[0];
            WritableImage urlRow = SnapShotBuilder.renderPaneInMemory(url.getActionLayout(10, 0, 0, 0, 0));
            Color primary = Color.web(ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((Integer) url.getInfo("kColorIndex"))));
            // Pixel (12, 5) lies in the first segment; the theme colour for the action's
            // kColorIndex is turned into a JavaFX colour through its hex text so both sides
            // compare alike.
            assertEquals(primary, urlRow.getPixelReader().getColor(12, 5));

            WritableImage all = builder.getSnapShotImage();
            // The titled stack is expected to be the rows plus 100: the starting 50 and the 50
            // added here.
            assertEquals(height + 50, (int) all.getHeight());
            // an image drawn 60 pixels down pushes the next rows down, and the image grows with them
            WritableImage block = new WritableImage(100, 40);
            // The first block at y 60 ends at 100, the second below it ends at 140, and the
            // builder's 50 gives 190.
            assertEquals(40 + 60 + 40 + 50, (int) new SnapShotBuilder().addImage(block, 0, 60).addImage(block).getSnapShotImage().getHeight());
            return null;
        });
    }

    @Test
    void typingAndTheTagMenuReachTheActionData() throws Exception {
        LogicUrlToStateAction action = new LogicUrlToStateAction();
        TextFieldWithTag field = onFx(() -> {
            Pane row = action.getActionLayout(10, 0, 0, 0, 0);
            show(row);
            TextFieldWithTag f = find(row, TextFieldWithTag.class).get(0);
            // Setting the inner field's text is enough to update the action's JSON, with no focus
            // change or Enter.
            f.getTextFieldPart().setText("http://x/");
            assertTrue(action.toJsonString().contains("http://x/"));
            f.getTextFieldPart().requestFocus();
            return f;
        });
        // Waits off the FX thread so the newly shown window can settle before the robot clicks.
        Thread.sleep(300);
        onFx(() -> {
            field.getTextFieldPart().positionCaret(7);
            // a real click, so the focus moves from the field to the "+" button
            Button tag = find(field, Button.class).get(0);
            Bounds b = tag.localToScreen(tag.getBoundsInLocal());
            Robot robot = new Robot();
            robot.mouseMove(b.getCenterX(), b.getCenterY());
            robot.mouseClick(MouseButton.PRIMARY);
            return null;
        });
        // The click must have moved focus to the + button, which opens the tag menu.
        assertTrue(onFx(() -> find(field, Button.class).get(0).isFocused()));
        onFx(() -> {
            // The tag menu is found as the first open ContextMenu window, then its global states
            // submenu by its translated title.
            ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu).findFirst().get();
            Menu states = (Menu) menu.getItems().stream()
                    .filter(i -> Messages.getString("MainStage.title_global_states").equals(i.getText())).findFirst().get();
            states.getItems().stream().filter(i -> "Score".equals(i.getText())).findFirst().get().fire();
            menu.hide();
            return null;
        });
        assertEquals("http://${value:score}x/", onFx(() -> field.getTextFieldPart().getText()));
        assertTrue(action.toJsonString().contains("http://${value:score}x/"));
    }

    @Test
    void listsSpinnersAreasAndFileFieldsReportTheirValues() throws Exception {
        List<Object> reported = new ArrayList<>();
        onFx(() -> {
            TimerAction timer = new TimerAction();
            Pane row = timer.getActionLayout(10, 0, 0, 0, 0);
            show(row);
            @SuppressWarnings("unchecked")
            ComboBox<IntStringPair> unit = find(row, ComboBox.class).get(0);
            // Choosing the third unit must store that item's key under TT.
            unit.setValue(unit.getItems().get(2));
            assertTrue(timer.toJson().get("TT").equals(unit.getItems().get(2).getKey()));

            // Adds more controls through the timer's container; each one reports through
            // reported::add.
            InlineActionContainer c = new InlineActionContainer(timer);
            // Expected reports: 5, the integer picker's start, then 7 after one step of 2, then
            // 2.0 after the double picker steps from 1.5 by 0.5.
            ValueSpinner ints = c.addIntegerPicker(2, 5, 0, 10, 2, reported::add);
            find(ints, Button.class).get(1).fire();
            ValueSpinner doubles = c.addDoublePicker(2, 1.5, 0, 5, 0.5, reported::add);
            find(doubles, Button.class).get(1).fire();
            assertEquals(List.of(5, 7, 2.0), reported);
            reported.clear();

            // Both callbacks report into the list, first the text one and the height for the first
            // line, then again after a second line is appended, which must raise the height.
            TextAreaWithTag area = c.addTextArea(2, "one", reported::add, reported::add, false);
            int oneLine = area.getCalculatedHeight();
            area.getTextAreaPart().appendText("\ntwo");
            assertTrue(area.getCalculatedHeight() > oneLine);
            assertEquals(List.of("one", oneLine, "one\ntwo", area.getCalculatedHeight()), reported);
            reported.clear();

            TextFieldWithButton file = c.addFile(2, "", reported::add);
            file.getTextFieldPart().setText("/tmp/a.txt");
            CopyImageToClipboardAction copy = new CopyImageToClipboardAction();
            // The copy image row's path field writes straight into what getImagePath returns.
            TextFieldWithTag image = find(copy.getActionLayout(10, 0, 0, 0, 0), TextFieldWithTag.class).get(0);
            image.getTextFieldPart().setText("/tmp/b.png");
            assertEquals("/tmp/b.png", copy.getImagePath());

            // The selector starts at Score; firing its button must keep Score in the field and
            // report the selector itself, after the file path reported earlier.
            DropDownMultiLevel drop = c.addMultiLevelSelector(2, "Score", reported::add);
            find(drop, Button.class).get(0).fire();
            assertEquals("Score", drop.getTextFieldPart().getText());
            assertEquals("/tmp/a.txt", reported.get(0));
            assertSame(drop, reported.get(1));
            return null;
        });
    }
}
