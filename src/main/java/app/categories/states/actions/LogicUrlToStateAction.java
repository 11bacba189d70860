/*
 * Downloads the body of a configured URL and stores it as the text of a chosen global state. Two
 * string fields, the target state as JSON and the URL, start empty and are edited through the
 * cached inline layout. doAction parses the state, expands state placeholders in the URL, performs
 * a UTF-8 GET request through HttpUtils and passes the response straight to updateState.
 * hasReferenceToValueId lets callers check whether this action points at a given state.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.frames.Messages;
import app.utils.HttpUtils;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class LogicUrlToStateAction extends BaseAction {

	/** The type identifier for this action. */
	public static String TYPE = "LOGIC_URL_TO_STATE_ACTION";

	/** The set of action contexts in which this action is allowed. */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/** The json store key for the state to target. */
	private static final String KEY_STATE = "kS";

	/** The json store key for the url. */
	private static final String KEY_URL = "kU";

	/**
	 * Constructs a new instance of LogicUrlToStateAction and initializes its
	 * configuration info and default data.
	 */
	public LogicUrlToStateAction() {
		// define data for user interface
		setInfo("kActionType", TYPE);
		setInfo("kName", "Url to State");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_url_to_state"));
		setInfo("kCI", 17);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// add fields for the json store
		addData(KEY_STATE, "");
		addData(KEY_URL, "");
	}

	@Override
	public void doAction() {

		// get settings
		CustomState customState = null;
		try {
			// A parse failure and a null result log distinct suffixes 01 and 02 and return before
			// any request is made.
			customState = CustomState.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			Logger.get().logError("State System", "Cannot write url content to an not existing Global State (01)");
			return;
		}
		if (customState == null) {
			Logger.get().logError("State System", "Cannot write url content to an not existing Global State (02)");
			return;
		}
		// Placeholders are expanded first, so a URL can be built from other states' values; the
		// emptiness check runs on the expanded text, so a URL made only of a placeholder that
		// expands to nothing is skipped.
		String url = StateStore.formatWithStateReplacement((String) getData(KEY_URL));

		if (url == null || url.isEmpty()) {
			Logger.get().logError("Actions", "Cannot write url content to a file when no url has been set, skipping action");
			return;
		}

		// load content
		String result = HttpUtils.doGetRequestUtf8(url);

		// save content to the state
		StateAwarenessManager.getInstance().updateState(customState.getId(), result);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The layout is built once and cached; later calls return the same container regardless of
		// the size arguments.
		if (container != null) {
			return container;
		}

		CustomState customState = null;
		try {
			// On a parse failure customState stays null and the list starts with no selection
			// passed in.
			customState = CustomState.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			// do nothing
		}

		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LogicUrlToStateAction.download_content"));

		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_URL), newvalue -> {
			updateData(KEY_URL, newvalue);
		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LogicUrlToStateAction.prefex_to_state"));

		container.addList(InlineActionContainer.SECTION_END, CustomState.class, customState, CustomStateManager.getInstance().getStates(), newvalue -> {
			// The full state JSON is stored rather than only the id, because doAction and
			// hasReferenceToValueId rebuild the state from it.
			updateData(KEY_STATE, ((CustomState) newvalue).getJson().toString());
		});

		return container;
	}

	/**
	 * Matches ids ignoring case; any exception while parsing or comparing returns true, so an
	 * unreadable state field is reported as referencing the given state.
	 */
	public boolean hasReferenceToValueId(CustomState value) {
		CustomState customState = null;
		try {
			customState = CustomState.fromJsonString((String) getData(KEY_STATE));
			if (customState.getId().equalsIgnoreCase(value.getId())) {
				return true;
			}
		} catch (Exception e) {
			return true;
		}

		return false;
	}
}
