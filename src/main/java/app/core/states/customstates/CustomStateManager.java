package app.core.states.customstates;

import app.core.api.Api;
import app.core.dynamictext.DynamicText;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.utils.ImagePool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javafx.scene.image.Image;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

/**
 * Singleton holding all user-defined states, persisted as a JSON array in states.tp under the base
 * data directory.
 */
public class CustomStateManager {

    private static CustomStateManager instance;

    // holds every state defined by user
    private ArrayList<CustomState> states = new ArrayList<>();
    /**
     * Pretty names kept sorted case-insensitively; must be rebuilt whenever states or their names
     * change.
     */
    private ArrayList<String> stateStrings = new ArrayList<>();
    public static final int IMPORT_NORMAL = 1;
    public static final int IMPORT_RENAMED = 2;
    private Image paletteImage;

    /**
     * Parallel to colorNames: the same index gives the hex value and its label.
     */
    public static String[] colorValues = {
            "#4682d4", "#d81717", "#a046d4", "#61ca37", "#ebcf4c", "#7e5019",
            "#ff8a00", "#8fa82a", "#479d9a", "#00aeff", "#f757ea"
    };

    public static String[] colorNames = {
            "Blue", "Red", "Purple", "Green", "Gold", "Brown",
            "Orange", "Olive", "Dark Mint", "Light Blue", "Pink"
    };

    private CustomStateManager() {
        paletteImage = ImagePool.get().getImage("icon_kwast_20.png", 20, 20);
    }

    /**
     * Created and loaded under the class lock, so other threads wait until init has finished; a
     * call made by init itself gets the instance that is loading.
     */
    public static synchronized CustomStateManager getInstance() {
        if (instance == null) {
            instance = new CustomStateManager();
            instance.init();
        }
        return instance;
    }

    // Loads in custom states from the states.tp json file in the base data directory
    private void init() {
        // A missing or unreadable file leaves no states; an entry that does not parse is skipped
        // and the entries after it are still read.
        states.clear();
        stateStrings.clear();

        String statesString;
        File file = new File(Api.getBaseDataDir() + "/states.tp");
        try {
            statesString = FileUtils.readFileToString(file, "UTF-8");
            JSONArray array = new JSONArray(statesString);
            for (int i = 0; i < array.length(); i++) {
                try {
                    CustomState state = CustomState.fromJsonString(array.getJSONObject(i).toString());
                    states.add(state);
                    stateStrings.add(state.getPrettyName());
                } catch (Exception ignored) {
                    //this entry is not a state, the next ones are still read
                }
            }
        } catch (Exception ignored) {
            //failed to read objects from file, or the file does not exist
        }
        // Both lists are sorted by the same case-insensitive rule, so indexes line up.
        Collections.sort(stateStrings, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(states);
        for (CustomState state : states) {
            // register each state with its default value
            StateInfo info = new StateInfo(state.getId(), state.getPrettyName());
            // Registered as type 1, the same type every path in this manager uses for custom
            // states.
            info.type = 1;
            StateAwarenessManager.getInstance().registerState(info, state.getDefaultValue());
        }
    }

    /**
     * Returns the live list; callers' changes skip saving and re-sorting.
     */
    public ArrayList<CustomState> getStates() {
        return states;
    }

    // update a custom state and save to file
    public CustomState updateAndSave(String id, String name, String def) {
        CustomState ret = null;
        boolean found = false;
        for (CustomState state : states) {
            if (state.getId().equalsIgnoreCase(id)) {
                state.setPrettyName(name);
                state.setDefaultValue(def);
                ret = state;
                found = true;
            }
        }

        // id does not exist
        if (!found) {
            ret = addAndSave(id, name, def);
        } else {
            save();
            reloadStateStringsList();
        }
        return ret;
    }

    // add a new state and save to file
    public CustomState addAndSave(String id, String name, String def) {
        CustomState newState = new CustomState(id, name, def);
        states.add(newState);
        reloadStateStringsList();
        StateInfo info = new StateInfo(id, name);
        info.type = 1;
        StateAwarenessManager.getInstance().registerState(info, def);
        save();
        return newState;
    }

    /**
     * Write failures are ignored, so memory and file can silently differ.
     */
    private void save() {
        JSONArray array = new JSONArray();
        for (CustomState state : states) {
            array.put(state.getJson());
        }
        String statesString = array.toString();
        File file = new File(Api.getBaseDataDir() + "/states.tp");
        try {
            FileUtils.writeStringToFile(file, statesString, "UTF-8");
        } catch (IOException ignored) {}
    }

    /**
     * With duplicate ids only the last match is removed.
     */
    public void removeStateById(String id) {
        int indx = -1;
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i).getId().equalsIgnoreCase(id)) {
                indx = i;
            }
        }
        if (indx > -1) {
            states.remove(indx);
            save();
            reloadStateStringsList();
        }
    }

    // update the stateStringsList when there is a change to names
    private void reloadStateStringsList() {
        Collections.sort(states);
        stateStrings.clear();
        for (CustomState state : states) {
            stateStrings.add(state.getPrettyName());
        }
        Collections.sort(stateStrings, String.CASE_INSENSITIVE_ORDER);
    }

    public ArrayList<String> getStateStringList() {
        return stateStrings;
    }

    // convert state pretty name into an id
    public String getIdFromPrettyName(String prettyName) {
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i).getPrettyName().equalsIgnoreCase(prettyName)) {
                return states.get(i).getId();
            }
        }
        return "";
    }

    public String getPrettyNameFromId(String stateId) {
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i).getId().equalsIgnoreCase(stateId)) {
                return states.get(i).getPrettyName();
            }
        }
        return "";
    }

    // used to get all the states and its metadata
    public ArrayList<DynamicText> getStatesAsDynamicTexts() {
        ArrayList<DynamicText> result = new ArrayList<>();
        for (CustomState state : states) {
            // Built from the literal value prefix rather than CustomState.getCode.
            String code = "${value:" + state.getId() + "}";
            result.add(new DynamicText(state.getId(), state.getPrettyName(), code));
        }
        Collections.sort(result);
        return result;
    }

    // will return null if doesnt exist
    public CustomState getStateById(String stateId) {
        for (CustomState s : states) {
            if (s.getId().equalsIgnoreCase(stateId)) {
                return s;
            }
        }
        return null;
    }

    // returns either 1 for imported normally or 2 for renamed
    public int importCustomState(CustomState s) {
        if (getStateById(s.getId()) != null) {
            // redo id
            int counter = 0;
            String id = s.getId();
            while (getStateById(id + counter) != null) {
                counter++;
            }
            s.setId(id + counter);
            states.add(s);
            reloadStateStringsList();
            save();
            StateInfo info = new StateInfo(s.getId(), s.getPrettyName());
            info.type = 1;
            StateAwarenessManager.getInstance().registerState(info, s.getDefaultValue());
            return IMPORT_RENAMED;
        } else {
            states.add(s);
            reloadStateStringsList();
            save();
            StateInfo info = new StateInfo(s.getId(), s.getPrettyName());
            info.type = 1;
            StateAwarenessManager.getInstance().registerState(info, s.getDefaultValue());
            return IMPORT_NORMAL;
        }
    }

    /**
     * Only the first case-insensitive match is recolored; unknown ids change nothing and nothing
     * is saved.
     */
    public void updateColorAndSave(String id, String color) {
        for (CustomState state : states) {
            if (state.getId().equalsIgnoreCase(id)) {
                state.setColor(color);
                save();
                break;
            }
        }
    }

    public Image getPaletteImage() {
        return paletteImage;
    }
}
