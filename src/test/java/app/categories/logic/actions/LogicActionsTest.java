/*
 * Tests logic actions and events: the extended if action evaluated against live state values and
 * edited through its row's comparator list, the repeat and timer actions taking counts and delays
 * from state codes and handling text they cannot read, and JSON round trips of settings. States
 * live in the shared StateAwarenessManager, so each test writes the states it reads before using
 * them.
 */
package app.categories.logic.actions;

import static org.junit.jupiter.api.Assertions.*;

import app.LogCapture;
import app.FxTestSupport;
import app.categories.logic.actions.models.IfActionLineModel;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.logic.events.OnButtonChangeEvent;
import app.core.dynamicvar.DynamicVar;
import app.core.objects.IntStringPair;
import app.core.states.StateAwarenessManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LogicActionsTest {


    /**
     * Reads the action's private lines list by reflection, so tests add lines straight into the
     * list the action evaluates, without building its row.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<IfActionLineModel> lines(LogicExtendedIfAction action) throws Exception {
        Field field = LogicExtendedIfAction.class.getDeclaredField("lines");
        field.setAccessible(true);
        return (ArrayList<IfActionLineModel>) field.get(action);
    }

    private static IfActionLineModel line(String stateId, int compareId, String value, int connector) {
        IfActionLineModel line = new IfActionLineModel();
        // Each line checks one state, wrapped in a dynamic variable whose id and name are the
        // state id and whose code is $ followed by the id.
        line.setDynamicVar(new DynamicVar.Builder().id(stateId).name(stateId).code("$" + stateId).build());
        line.setCompareId(compareId);
        line.setValue(value);
        line.setLineConnectorId(connector);
        return line;
    }

    @Test
    void ifStatementJoinsLinesAgainstCurrentStateValues() throws Exception {
        // The stored value is ON while the first line checks on, and the test counts that line as
        // true, so comparator 0 is expected to match across the case difference.
        StateAwarenessManager.getInstance().updateState("light", "ON");
        StateAwarenessManager.getInstance().updateState("song", "Blue Monday");
        LogicExtendedIfAction action = new LogicExtendedIfAction();
        IfActionLineModel first = line("light", 0, "on", 1);
        lines(action).add(first);
        lines(action).add(line("song", 4, "Monday", 0));

        // For connector c on the first line, expected[0][c] is the result when both lines hold and
        // expected[1][c] when the song line fails; column 0 is never read because the loop starts
        // at 1. For example connector 4 gives false with both lines true but true once the second
        // fails.
        boolean[][] expected = {{true, true, true, false, false, false, true}, {false, false, true, true, true, false, false}};
        for (int connector = 1; connector <= 6; connector++) {
            first.setLineConnectorId(connector);
            // Reset every round, because the previous round left the song at Yellow.
            StateAwarenessManager.getInstance().updateState("song", "Blue Monday");
            assertEquals(expected[0][connector], action.evaluate(), "both true, connector " + connector);
            // Yellow does not contain Monday, so under comparator 4 the second line is false.
            StateAwarenessManager.getInstance().updateState("song", "Yellow");
            assertEquals(expected[1][connector], action.evaluate(), "true and false, connector " + connector);
        }
    }

    @Test
    void chosenComparatorReachesTheLine() throws Exception {
        StateAwarenessManager.getInstance().updateState("song", "Blue Monday");
        LogicExtendedIfAction action = new LogicExtendedIfAction();
        lines(action).add(line("song", 0, "Monday", 0));
        // Building the row and changing its controls happen on the FX thread, and onFx returns
        // only after the job has run, so the checks below see the change.
        FxTestSupport.onFx(() -> {
            Parent row = action.getActionLayout(10, 0, 0, 10, 10);
            new Scene(row).getRoot().applyCss();
            ComboBox<IntStringPair> comparators = findComboWith(row, "contains");
            // Choosing the pair 4, contains is expected to write compare id 4 into the line, after
            // which Blue Monday contains Monday and the action evaluates true.
            comparators.setValue(new IntStringPair(4, "contains"));
            return null;
        });
        assertEquals(4, lines(action).get(0).getCompareId());
        assertTrue(action.evaluate());
    }

    /**
     * Depth-first search for the first combo box whose items, as text, mention the given word;
     * gives null when no combo box does.
     */
    @SuppressWarnings("unchecked")
    private static ComboBox<IntStringPair> findComboWith(Parent parent, String item) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (node instanceof ComboBox && ((ComboBox<?>) node).getItems().toString().contains(item)) {
                return (ComboBox<IntStringPair>) node;
            }
            if (node instanceof Parent) {
                ComboBox<IntStringPair> found = findComboWith((Parent) node, item);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    void repeatCountComesFromTheAmountTextAndSurvivesJson() {
        StateAwarenessManager.getInstance().updateState("loops", "3");
        LogicRepeatAmountAction repeat = new LogicRepeatAmountAction();
        // KEY_AMOUNT_VALUE gives a plain number, while the later kA form holds text that may carry
        // state codes, here ${value:loops}, which is 3.
        repeat.fromJsonString("{\"KEY_AMOUNT_VALUE\": 7}");
        assertEquals(7, repeat.getAmount());
        repeat.fromJsonString("{\"kA\": \"${value:loops}\"}");
        assertEquals(3, repeat.getAmount());

        LogicRepeatAmountAction loaded = new LogicRepeatAmountAction();
        // Reloading the saved JSON must keep the count 3 and the type tag REPEAT_AMOUNT_ACTION.
        loaded.fromJsonString(repeat.toJsonString());
        assertEquals(3, loaded.getAmount());
        assertEquals("REPEAT_AMOUNT_ACTION", loaded.toJson().getString("KEY_TYPE"));

        loaded.fromJsonString("{\"kA\": \"many\"}");
        // Text that is not a number is expected to give 2 and to write repeat value is invalid to
        // standard out, which LogCapture collects.
        String log = LogCapture.capture(() -> assertEquals(2, loaded.getAmount()));
        assertTrue(log.contains("repeat value is invalid"), log);

        LogicRepeatAmountEndAction end = new LogicRepeatAmountEndAction();
        // The end action's only checked setting is its type tag, which must survive the round
        // trip.
        end.fromJsonString(end.toJsonString());
        assertEquals("LOGIC_REPEAT_AMOUNT_END_ACTION", new JSONObject(end.toJsonString()).getString("KEY_TYPE"));
    }

    @Test
    void waitForBlocksForTheValueInItsUnit() {
        StateAwarenessManager.getInstance().updateState("delay", "1");
        TimerAction timer = new TimerAction();
        // The delay comes from the state code, 1, with unit TT 1; the elapsed time must fall
        // between 1 and 3 seconds, which leaves room for a slow machine.
        timer.fromJsonString("{\"KEY_TIMER_VALUE\": \"${value:delay}\", \"TT\": 1}");
        long start = System.nanoTime();
        timer.doAction();
        long ms = (System.nanoTime() - start) / 1_000_000;
        assertTrue(ms >= 1000 && ms < 3000, "waited " + ms);
        // With only TT 2 given, the timer is expected to report 60000 ms.
        timer.fromJsonString("{\"TT\": 2}");
        assertEquals(60000, timer.getTimerValueInMs());

        // An unreadable value with unit 0 must return at once, under 500 ms, and log timer value
        // is invalid.
        timer.fromJsonString("{\"KEY_TIMER_VALUE\": \"soon\", \"TT\": 0}");
        start = System.nanoTime();
        String log = LogCapture.capture(timer::doAction);
        assertTrue((System.nanoTime() - start) / 1_000_000 < 500);
        assertTrue(log.contains("timer value is invalid"), log);
    }

    @Test
    void eventSettingsSurviveJson() {
        AutoUpdaterEvent updater = new AutoUpdaterEvent();
        // The updater must keep its text, state code unexpanded, through save and load.
        updater.fromJsonString("{\"kTxt\": \"Now: ${value:song}\"}");
        AutoUpdaterEvent loadedUpdater = new AutoUpdaterEvent();
        loadedUpdater.fromJsonString(updater.toJsonString());
        assertEquals("Now: ${value:song}", loadedUpdater.getUpdaterText());

        OnButtonChangeEvent change = new OnButtonChangeEvent();
        // A true KEY_STATE_TRUEFALSE must come back true after the round trip.
        change.fromJsonString("{\"KEY_STATE_TRUEFALSE\": true}");
        OnButtonChangeEvent loadedChange = new OnButtonChangeEvent();
        loadedChange.fromJsonString(change.toJsonString());
        assertTrue(loadedChange.toJson().getBoolean("KEY_STATE_TRUEFALSE"));
    }
}
