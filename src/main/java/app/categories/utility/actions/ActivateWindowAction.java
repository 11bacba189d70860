package app.categories.utility.actions;

import app.categories.utility.localmsg.ActivateWindowMsg;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.frames.Messages;
import app.utils.PubSub;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.HBox;

/**
 * This class defines the action that activates a window.
 */
public class ActivateWindowAction extends BaseAction {

	private static final long serialVersionUID = 1497791756478374698L;

	/** The TAG how this action should be stored as JSON */
	public static final String TYPE = "WIN_ACTIVATE_WINDOW";

	/** The json store key for the token identifying the window to activate. */
	private static final String KEY_CONTENT_VALUE = "kTC";

	/** The list of module IDs which are allowed to use this action. */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	// =====================================================================
	// constructor
	// =====================================================================

	public ActivateWindowAction() {
		// define data for user interface
		setInfo("kActionType", TYPE);
		setInfo("kName", "Activate Process");
		setInfo("kMN", Messages.getString("Action.windows_activate_process"));
		setInfo("kCI", 5);
		setInfo("kColorIndex", 1);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);

		// add fields for the json store
		addData(KEY_CONTENT_VALUE, "");
	}

	// =====================================================================
	// methods
	// =====================================================================

	@Override
	public void doAction() {
		// ensure valid state values are loaded
		String newText = StateStore.formatWithStateReplacement((String) getData(KEY_CONTENT_VALUE));

		// isBlank rejects whitespace-only tokens as well as empty ones, so nothing is posted for
		// them.
		if (newText.isBlank()) {
			Logger.get().logError("Utilities", "Cannot activate a Window with an empty token.");
		} else {
			System.err.println("Activate: " + newText);
			PubSub.get().post(new ActivateWindowMsg(newText));
		}
	}

	@Override
	public javafx.scene.layout.HBox getActionLayout(int radius, int topMargin, int bottomMargin,
			int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		// Unlike the state actions, a new container is created on every call instead of being
		// cached.
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ActivateWindowAction.prefix"), true);
		
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_CONTENT_VALUE), newValue -> updateData(KEY_CONTENT_VALUE, newValue));

		return container;
	}
}
