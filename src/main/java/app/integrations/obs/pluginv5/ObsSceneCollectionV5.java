/*
 * A scene collection for protocol v5 that adds nothing to its base.
 */
package app.integrations.obs.pluginv5;

import app.integrations.obs.v2.ObsSceneCollection;

public class ObsSceneCollectionV5 extends ObsSceneCollection {

    public ObsSceneCollectionV5(String name) {
        super(name);
    }
}
