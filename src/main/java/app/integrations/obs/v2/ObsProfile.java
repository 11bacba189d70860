/*
 * Holds a studio profile's name; toString returns it, so the profile prints as its name.
 */
package app.integrations.obs.v2;

/**
 * A profile of the streaming studio.
 */
public class ObsProfile {

    private final String name;

    public ObsProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
