/*
 * Describes a state that can be picked, and turns it into a DynamicVar whose code is replaced by
 * the state's value when text is formatted.
 */
package app.core.dynamictext;

import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;

/**
 * A state offered in a text picker: its id, display name and code; ordered by name ignoring case.
 */
public class DynamicText implements Comparable<DynamicText> {

    private final String id;
    private final String prettyName;
    private final String code;

    public DynamicText(String id, String prettyName, String code) {
        this.id = id;
        this.prettyName = prettyName;
        this.code = code;
    }

    public String getPrettyName() {
        return prettyName;
    }

    public DynamicVar toDynamicVar() {
        // The id is passed as the state id, so the code shows that state's value, or nothing when
        // no state has that id (ignoring case).
        return new DynamicVar.Builder()
                .id(id)
                .name(prettyName)
                .code(code)
                .setFormatter(new SimpleDynamicVarStringStateFormatter(code, id))
                .build();
    }

    @Override
    public int compareTo(DynamicText o) {
        // "apple" sorts before "Banana"; names differing only in case compare as equal.
        return prettyName.compareToIgnoreCase(o.prettyName);
    }
}
