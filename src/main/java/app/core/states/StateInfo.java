package app.core.states;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Describes one state: its id, display name, the code that shows its value in text, its group and
 * the values it may take.
 */
public class StateInfo {

    public String id;
    public String prettyName;
    public String code;
    public int type = 0;
    private String group = "";
    private ArrayList<String> options = new ArrayList<>();

    public StateInfo(String id, String prettyName) {
        this.id = id;
        this.prettyName = prettyName;
        // The code follows the id: id X gives "$state-X". Changing id later leaves the code
        // unchanged.
        this.code = "$state-" + id;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    public void addOptions(String... values) {
        // Duplicates are kept, in the order they were added.
        options.addAll(Arrays.asList(values));
    }
}
