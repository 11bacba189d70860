/*
 * Feeds output and input device lists as JSON into the shared WindowsAudioApi, then checks the
 * resulting states, the default-volume connector and the text codes built from them. Both lists
 * are parsed first, and loadDynamicVars, a volume change and the text check follow in that order.
 */
package app.core.audio;

import static org.junit.jupiter.api.Assertions.*;

import app.core.api.Api;
import app.core.states.StateAwarenessManager;
import app.utils.StateStore;

import org.junit.jupiter.api.Test;

class WindowsAudioApiTest {

    private static String value(String id) {
        return StateAwarenessManager.getInstance().getStateById(id).get();
    }

    @Test
    void deviceListsBecomeStatesConnectorsAndVariables() {
        WindowsAudioApi audio = WindowsAudioApi.get();
        // The second output entry has no deviceId and is expected to be dropped, which leaves one
        // output.
        audio.parseWindowsAudioSourcesOut("[{\"deviceId\":\"o1\",\"deviceName\":\"Speakers\",\"vol\":0.57,\"ismuted\":false,\"isDefaultDevice\":true},"
                + "{\"deviceName\":\"no id\"}]");
        audio.parseWindowsAudioSourcesIn("[{\"deviceId\":\"i1\",\"deviceName\":\"Mic\",\"vol\":0.999,\"ismuted\":true}]");

        assertEquals(1, audio.getSourcesOut().size());
        assertEquals("57", value(WindowsAudioApi.STATE_ID_AUDIO_OUT + "Speakers"));
        assertEquals("Unmuted", value(WindowsAudioApi.STATE_ID_AUDIO_OUT_MUTE_STATE_DEF));
        // A vol of 0.999 is expected as 99, so the fraction is cut off rather than rounded, just
        // as 0.57 gives 57.
        assertEquals("99", value(WindowsAudioApi.STATE_ID_AUDIO_IN + "Mic"));
        assertEquals("Muted", value(WindowsAudioApi.STATE_ID_AUDIO_IN_MUTE_STATE + "Mic"));
        // Connector index 0 goes with the output marked isDefaultDevice, which reads 57.0.
        assertEquals(57.0, Api.deviceConnected.getConnectorValue(WindowsAudioApi.CONNECTOR_ID_DEFAULT_VOLUME + "0"), 0.001);

        audio.loadDynamicVars();
        // The id is passed as O1 while the parse gave o1, and the text below expects 29, so the id
        // match ignores case.
        audio.updateAudioVolumeBySourceId("O1", 0.29);
        assertEquals("Speakers at 29, Mic Muted", StateStore.formatWithStateReplacement("Speakers at $wasout-Speakers, Mic $wasin-mutestate-Mic"));
    }
}
