/*
 * Runs CustomStateManager and ValueStructureModel against a states file in a temporary data dir.
 * The file is written and app.data.dir is set in @BeforeAll, before the manager singleton is first
 * fetched, so the manager loads that file. Each later change is checked both in the manager and by
 * rereading the file. The second test builds a tree of folders and states, round-trips it through
 * JSON and edits its states by id.
 */
package app.core.states.customstates;

import static org.junit.jupiter.api.Assertions.*;

import app.core.states.StateAwarenessManager;
import app.core.values.ValueStructureModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomStateManagerTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void writeStatesFile() throws Exception {
        System.setProperty("app.data.dir", dataDir.toString());
        JSONArray states = new JSONArray()
                .put(new CustomState("mode", "Mode", "day").getJson())
                // an entry saved without a default value is skipped, the ones after it still load
                .put(new JSONObject().put("STATE_ID", "broken").put("STATE_PRETTY_NAME", "Broken"))
                .put(new CustomState("count", "Count", "0").getJson());
        Files.writeString(dataDir.resolve("states.tp"), states.toString());
    }

    private static JSONArray savedStates() throws Exception {
        return new JSONArray(Files.readString(dataDir.resolve("states.tp"), StandardCharsets.UTF_8));
    }

    private static String value(String id) {
        return StateAwarenessManager.getInstance().getStateById(id).get();
    }

    @Test
    void globalStatesLoadAndEveryChangeIsSaved() throws Exception {
        CustomStateManager manager = CustomStateManager.getInstance();
        // The pretty names come back sorted, and the entry without a default value is absent.
        assertEquals("[Count, Mode]", manager.getStateStringList().toString());
        assertEquals("day", value("mode"));

        manager.addAndSave("level", "Level", "1");
        assertEquals("1", value("level"));
        // Changes both the pretty name and the saved default value of mode.
        manager.updateAndSave("mode", "Day mode", "night");
        manager.removeStateById("count");
        JSONArray saved = savedStates();
        // Two entries remain, mode and the added level, because count was removed.
        assertEquals(2, saved.length());
        assertEquals("Day mode", manager.getPrettyNameFromId("mode"));
        assertTrue(saved.toString().contains("\"STATE_DEFAULT_VALUE\":\"night\""));
        assertFalse(saved.toString().contains("\"count\""));

        // count was removed above, so it imports under its own id.
        assertEquals(CustomStateManager.IMPORT_NORMAL, manager.importCustomState(new CustomState("count", "Count", "5")));
        // The id level is taken, so the import is stored as level0 and reports IMPORT_RENAMED.
        assertEquals(CustomStateManager.IMPORT_RENAMED, manager.importCustomState(new CustomState("level", "Level copy", "9")));
        assertEquals("level0", manager.getIdFromPrettyName("Level copy"));
        assertEquals("9", value("level0"));
        assertEquals("[Count, Day mode, Level, Level copy]", manager.getStateStringList().toString());
        // Both imports are written to the file, giving mode, level, count and level0.
        assertEquals(4, savedStates().length());
    }

    @Test
    void valueTreeRoundTripsAndChangesItsStates() {
        ValueStructureModel root = new ValueStructureModel();
        root.setName("root");
        ValueStructureModel folder = new ValueStructureModel();
        folder.setName("Scores");
        folder.addState("home", "Home", "0");
        root.addValue(folder);
        root.addState("title", "Title", "Match");

        ValueStructureModel loaded = new ValueStructureModel();
        loaded.loadFromJsonObject(new JSONObject(root.toJsonString()));
        assertEquals(root.toJson().toString(), loaded.toJson().toString());
        assertEquals("Match", value("title"));

        // The id is given as HOME while the state was added as home, and the test expects it to
        // match and to return the updated model.
        assertEquals("Home team", loaded.updateStateWithId("HOME", "Home team", "1").getPrettyName());
        loaded.getChildren().get(0).addState("away", "Away", "0");
        // A second removal of the same id returns false, since nothing is left to remove.
        assertTrue(loaded.removeStateById("title"));
        assertFalse(loaded.removeStateById("title"));
        // The updated state keeps its place, and the state added afterwards is appended after it.
        assertEquals("[Home team, Away]", loaded.getChildren().get(0).getChildren().stream()
                .map(child -> child.getStateObject().getPrettyName()).toList().toString());

        // a folder whose states were all removed is still saved, and loads as an empty folder
        assertTrue(loaded.removeStateById("home") && loaded.removeStateById("away"));
        ValueStructureModel emptied = new ValueStructureModel();
        emptied.loadFromJsonObject(new JSONObject(loaded.toJsonString()));
        assertTrue(emptied.getChildren().get(0).isFolder());
        assertEquals(loaded.toJson().toString(), emptied.toJson().toString());
    }
}
