/*
 * Copies one field of the current Twitch stream info, either the title or the game/category name,
 * into a custom value that the user picks. The picked value is kept as CustomState JSON text under
 * KEY_STATE, and the field choice is kept as an int under KEY_GAME_INFO_SELECTION; both live in
 * the base action's data map, and the constructor seeds them with an empty string and 0. doAction
 * reads both back, fetches the stream info through TwitchApi and writes the chosen field through
 * StateAwarenessManager by the state's id. getActionLayout builds the editor once, and the user's
 * picks go back into the same two keys.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitchGameInfoToValue extends BaseAction {
	public static String TYPE = "TWITCH_GAME_INFO_TO_VALUE_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN;
	
	private static final String KEY_STATE = "kS";
	private static final String KEY_GAME_INFO_SELECTION = "kG";
	
	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public TwitchGameInfoToValue() {
		super();
		
		// set info
		setInfo("kActionType", TYPE);
		setInfo("kName", "Stream Info to Value");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_game_info_to_value"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		// add default data
		addData(KEY_STATE, "");
		// 0 selects the stream title and 1 selects the game/category, matching the option keys
		// built in getActionLayout and getPairFromId.
		addData(KEY_GAME_INFO_SELECTION, 0);
	}

	@Override
	public void doAction() {
		// find state object
		CustomState state = null;
		try {
			// A parse exception or a null result stops the action before the stream info is
			// requested, so no value is written.
			state = CustomState.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			Logger.get().logError("State System", "Cannot write Stream Info to an not existing Value (01)");
			return;
		}
		
		if (state == null) {
			Logger.get().logError("State System", "Cannot write Stream Info to an not existing Value (02)");
			return;
		}
		
		int streamInfoChoice = (int) getData(KEY_GAME_INFO_SELECTION);
		
		String result = TwitchApi.getStreamInfo();
		JSONObject response;
		try {
			// Only the first entry of the response's data array is used. A response without a data
			// key is passed over with nothing logged, and an empty array is logged as not being
			// live.
			response = new JSONObject(result);
			if (response.has("data")) {
				JSONArray array = response.getJSONArray("data");
				if (array.length() > 0) {
					JSONObject data = array.getJSONObject(0);
					// Any selection other than 0 or 1 leaves the value untouched and logs nothing.
					if (streamInfoChoice == 0) {
						// get title
						if (data.has("title")) {
							System.err.println("Title: " + data.getString("title"));
							
							// update state
							StateAwarenessManager.getInstance().updateState(state.getId(), data.getString("title"));
						} else {
							Logger.get().logError("Twitch", "Could not retrieve stream info. Unexpected data: " + result);
						}
					} else if (streamInfoChoice == 1) {
						// get game / category
						if (data.has("game_name")) {
							System.err.println("Game / Category: " + data.getString("game_name"));
							
							// update state
							StateAwarenessManager.getInstance().updateState(state.getId(), data.getString("game_name"));
						} else {
							Logger.get().logError("Twitch", "Could not retrieve stream info. Unexpected data: " + result);
						}
					}
				} else {
					Logger.get().logError("Twitch", "Could not retrieve stream info. Are you currently live?");
				}
			}
		} catch (JSONException e) {
			// On malformed JSON the chosen value is set to an empty string instead of keeping its
			// previous content. Both branches write the same thing, and other selections are left
			// alone.
			Logger.get().logError("State System", "Cannot write Stream Info because retrieved data is incorrect (03)");
			if (streamInfoChoice == 0) {
				// update state
				StateAwarenessManager.getInstance().updateState(state.getId(), "");
			} else if (streamInfoChoice == 1) {
				// update state
				StateAwarenessManager.getInstance().updateState(state.getId(), "");
			}
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The container is built once per action and then reused. Later edits reach the data map
		// through the list callbacks and updateData, not through a rebuild.
		if (container != null) return container;
		
		// region states
		ArrayList<IntStringPair> streamInfoOptions = new ArrayList<IntStringPair>();
		streamInfoOptions.add(new IntStringPair(0, Messages.getString("StreamInfo.label_stream_title")));
		streamInfoOptions.add(new IntStringPair(1, Messages.getString("StreamInfo.label_stream_category")));
		
		CustomState state = null;
		try {
			// A parse exception is swallowed so the editor still opens. The state then stays null
			// and is handed to the list as its initial selection.
			state = CustomState.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {}
		// endregion

		container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchGameInfoToValue.stream_info_selector_prefix"));
		// The picked option's key is stored, so choosing the category option writes 1 to
		// KEY_GAME_INFO_SELECTION.
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId((int) getData(KEY_GAME_INFO_SELECTION)), streamInfoOptions,
				(newValue) -> updateData(KEY_GAME_INFO_SELECTION, ((IntStringPair) newValue).getKey()));
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchGameInfoToValue.value_selector_prefix"));
		// The whole CustomState is stored as its JSON text, the same form that doAction and
		// hasReferenceToValueId parse back.
		container.addList(InlineActionContainer.SECTION_END, CustomState.class, state, CustomStateManager.getInstance().getStates(),
				(newvalue) -> updateData(KEY_STATE, ((CustomState) newvalue).getJson().toString()));
		
		return container;
	}
	
	/**
	 * Maps a stored selection back to a display pair. 1 gives the category option, and any other
	 * number, such as 7, falls back to the title option, so the list always gets a preselected
	 * entry.
	 */
	private IntStringPair getPairFromId(int id) {
		switch (id) {
			case 1:
				return new IntStringPair(1, Messages.getString("StreamInfo.label_stream_category"));
			case 0:
			default:
				return new IntStringPair(0, Messages.getString("StreamInfo.label_stream_title"));
		}
	}
	
	// checks if the given value is used by this action
	public boolean hasReferenceToValueId(CustomState value) {
		CustomState state = null;
		try {
			state = CustomState.fromJsonString((String) getData(KEY_STATE));
			// Ids are compared ignoring case, so "Abc" and "abc" count as the same value; a
			// different id returns false.
			if (!state.getId().equalsIgnoreCase(value.getId())) {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
		return true;
	}
}
