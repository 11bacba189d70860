package app.integrations.obs.v2;

/**
 * A scene collection of the streaming studio.
 */
public class ObsSceneCollection {

    private final String name;

    public ObsSceneCollection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Returns the bare name; a null passed to the constructor stays null here.
        return name;
    }
}
