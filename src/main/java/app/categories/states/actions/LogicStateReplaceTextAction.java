/*
 * Configures and runs an action that rewrites the text of a chosen global state by
 * regular-expression replacement. The constructor registers display info and three empty string
 * fields: the target state as JSON, the pattern and the replacement. The inline layout edits those
 * fields through callbacks. doAction later reads them back, expands state placeholders in the
 * pattern and replacement, reads the state's current text, applies replaceAll and writes the
 * result back under the same id. writeLogLine and hasReferenceToValueId each parse the stored
 * state JSON on their own.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.frames.Messages;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class LogicStateReplaceTextAction extends BaseAction {

	/** The type identifier for this action. */
	public static String TYPE = "LOGIC_REPLACE_IN_STATE_ACTION";

	/** The set of action contexts in which this action is allowed. */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		// Context ids live in a HashSet, so adding 5 before 4 has no effect on lookups.
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/** The key used to store the target state. */
	private static final String KEY_STATE = "kS";

	/** The key used to store the regular expression. */
	private static final String KEY_REGEX = "kR";

	/** The key used to store the value to replace with. */
	private static final String KEY_VAL = "kV";

	/**
	 * Constructs a new instance of LogicStateReplaceTextAction and initializes its
	 * configuration info and default data.
	 */
	public LogicStateReplaceTextAction() {
		// define data for user interface
		setInfo("kActionType", TYPE);
		setInfo("kName", "Replace In Global State");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_replace_in_state"));
		setInfo("kCI", 17);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// add fields for the json store
		addData(KEY_STATE, "");
		// All three fields start empty; doAction guards the state field with both a catch and a
		// null check, while the pattern and replacement are used as they are.
		addData(KEY_REGEX, "");
		addData(KEY_VAL, "");
	}

	@Override
	public String writeLogLine() {
		// Placeholder kept when parsing the state JSON or reading its pretty name throws.
		String state = "[Value?]";
		CustomState customState = null;
		try {
			customState = CustomState.fromJsonString((String) getData(KEY_STATE));
			state = customState.getPrettyName();
		} catch (Exception e) {
			// just do nothing
		}

		String reg = (String) getData(KEY_REGEX);
		String val = (String) getData(KEY_VAL);

		// With pattern 'a+', replacement 'b' and a state named Counter this yields "[Replace In
		// Global State] 'a+' with 'b' in Counter"; pattern and replacement appear raw, before
		// placeholder expansion.
		return "[" + getInfo("kName") + "] '" + reg + "' with '" + val + "' in " + state;
	}

	@Override
	public void doAction() {
		// get all settings
		CustomState customState = null;
		try {
			// A parse exception logs variant 01 and a null result logs variant 02; both return
			// before the state is read or changed.
			customState = CustomState.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			Logger.get().logError("State System", "Cannot write url content to an not existing Value (01)");
			return;
		}
		if (customState == null) {
			Logger.get().logError("State System", "Cannot write url content to an not existing Value (02)");
			return;
		}
		// Placeholders are expanded before the pattern is compiled, so a substituted value
		// containing regex metacharacters changes what the pattern matches.
		String regex = StateStore.formatWithStateReplacement((String) getData(KEY_REGEX));
		String val = StateStore.formatWithStateReplacement((String) getData(KEY_VAL));

		// The {tpnewline} token is swapped for the platform line separator after expansion, so a
		// substituted value can also supply the token; it is applied to the replacement only, not
		// the pattern.
		val = val.replace("{tpnewline}", System.lineSeparator());

		// load content and replace everything
		try {
			// Any exception from the lookup, the get() call or the replacement lands in the catch
			// below, and updateState is then skipped.
			String stateText = StateAwarenessManager.getInstance().getStateById(customState.getId()).get();
			// replaceAll replaces every match; in the replacement "$1" refers to a capture group
			// and a backslash escapes, so a literal dollar sign needs "\$". An invalid pattern
			// throws into the catch.
			String result = stateText.replaceAll(regex, val);

			// save result
			StateAwarenessManager.getInstance().updateState(customState.getId(), result);
		} catch (Exception e) {
			Logger.get().logError("State System",
					"Could not find and replace in the state with ID : " + customState.getId());
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The layout is built once and cached in container; later calls return that instance and
		// ignore the size arguments.
		if (container != null) {
			return container;
		}

		CustomState customState = null;
		try {
			// A parse failure leaves customState null, which becomes the list's initial selection.
			customState = CustomState.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			// do nothing
		}

		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LogicStateReplaceTextAction.replace_using_regex"));

		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_REGEX), newvalue -> {
			updateData(KEY_REGEX, newvalue);
		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LogicStateReplaceTextAction.prefex_value"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_VAL), newvalue -> {
			updateData(KEY_VAL, newvalue);
		});

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LogicStateReplaceTextAction.prefex_state"));
		// The chosen state is stored as its full JSON text, the form fromJsonString reads back.
		container.addList(InlineActionContainer.SECTION_END, CustomState.class, customState, CustomStateManager.getInstance().getStates(), newvalue -> {
			updateData(KEY_STATE, ((CustomState) newvalue).getJson().toString());
		});

		return container;
	}

	/**
	 * Returns true when the stored state's id matches the given one ignoring case; any exception,
	 * including a null parsed state or null argument, also returns true, so an unreadable entry
	 * counts as referencing every state.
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
