package app.core.dynamicvar;

/**
 * Which pickers a variable is listed in: 1 = dynamic text, 2 = if statements, 3 = events.
 */
public class DynamicVarCriteria {

    private final int usableForType;

    /**
     * No range check: values other than 1, 2 and 3 are stored as given.
     */
    public DynamicVarCriteria(int usableForType) {
        this.usableForType = usableForType;
    }

    public int getUsableForType() {
        return usableForType;
    }
}
