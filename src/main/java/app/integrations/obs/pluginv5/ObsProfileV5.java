/*
 * A profile for protocol v5 that adds nothing to its base.
 */
package app.integrations.obs.pluginv5;

import app.integrations.obs.v2.ObsProfile;

public class ObsProfileV5 extends ObsProfile {

    public ObsProfileV5(String name) {
        super(name);
    }
}
