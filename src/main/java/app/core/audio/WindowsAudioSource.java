/*
 * An immutable pair of an audio device's id and display name, both fixed by the constructor.
 */
package app.core.audio;

/**
 * One audio device.
 */
public class WindowsAudioSource {

    private final String id;
    private final String name;

    public WindowsAudioSource(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
