package app.integrations.photoshop;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.frames.Messages;

import java.util.ArrayList;

/**
 * Stand-in for the image editor integration: the editor is a host program that is not part of
 * this program, so only its variable group is here, the current tool, a state that the editor's
 * connection would update.
 */
public class Photoshop {

    public static final String STATE_ID_CURRENT_TOOL = "STATE_PHOTOSHOP_CURRENT_TOOL";

    public static void loadDynamicVars() {
        StateInfo info = new StateInfo(STATE_ID_CURRENT_TOOL, Messages.getString("Photoshop.label_current_tool"));
        // Registered with an empty value until something sets the current tool.
        StateAwarenessManager.getInstance().registerState(info, "");
        DynamicGroup group = new DynamicGroup(Messages.getString("Photoshop.cat_main"));
        group.add(new DynamicVar.Builder()
                .type(DynamicVar.TYPE_CHOICE)
                .id(STATE_ID_CURRENT_TOOL)
                .name(info.prettyName)
                .code(info.code)
                .choices(new ArrayList<>(PhotoshopTool.toolsList))
                .choiceClass(PhotoshopTool.class)
                .setFormatter(new SimpleDynamicVarStringStateFormatter(info.code, STATE_ID_CURRENT_TOOL))
                .build());
        // The group is registered only after its variable is added, so it is never seen empty.
        DynamicVarManager.get().register(group);
    }
}
