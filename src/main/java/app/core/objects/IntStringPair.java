package app.core.objects;

/**
 * An entry of a list: a key and the text shown for it. Entries are equal when their keys are.
 */
public class IntStringPair {

    private final int key;
    private final String value;

    public IntStringPair(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Only the key counts: (1, "a") equals (1, "b"), and hashCode agrees.
        return o instanceof IntStringPair && ((IntStringPair) o).key == key;
    }

    @Override
    public int hashCode() {
        return key;
    }

    @Override
    public String toString() {
        // Returns the display text, which list controls show for the entry.
        return value;
    }
}
