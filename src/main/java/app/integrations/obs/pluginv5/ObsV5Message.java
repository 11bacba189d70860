package app.integrations.obs.pluginv5;

import app.integrations.obs.v2.ObsProfile;
import app.integrations.obs.v2.ObsScene;
import app.integrations.obs.v2.ObsSceneCollection;
import app.integrations.obs.v2.ObsSource;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the JSONObject so various objects (obs objects) can be put into it to send to OBS
 *
 */
public class ObsV5Message extends JSONObject {

	/**
	 * -1 means no op code was found; getOp returns it unchanged.
	 */
	private int op = -1;
	private String id;

	
	/**
	 * Messages from OBS are send using this constructor
	 * @param message
	 */
	public ObsV5Message(String message) {
		// Parses an incoming text frame and throws if the text is not a JSON object.
		super(message);
		if (has("op")) {
			op = getInt("op");
		}
		//check if we have a RequestId inside this item.
		//If so: keep using this one to callback the right request
		
		if( getRequestId().isBlank() ) {
			//create new random tp id
			Random rnd = new Random(); 
			// Ids are "tp" plus a random signed long, for example "tp-4821..." or "tp77...", so
			// two messages can in rare cases share an id.
			id = "tp" + Long.toString(rnd.nextLong()); 
		} else {
			id = getRequestId();
		}
	}
	
	
	/**
	 * Creates a new ObsV5Message with a predefined opCode
	 * @param opCode The opCode to start the message with.
	 */
	public ObsV5Message(int opCode) {
		// Used for the op 1 reply; rpcVersion 1 is always placed in "d".
		this.op = opCode;
		put("op",opCode);
		put("d",new JSONObject());
		addData("rpcVersion",1);
	}
	

	/**
	 * The main constructor to send requests to OBS using OBS plugin v5
	 * @param requestString The request string.
	 * @param requestData The request data
	 */
	public ObsV5Message(String requestString, JSONObject requestData) {
		// Op 6 is a request; the result comes back as op 7 carrying the same requestId.
		this.op = 6;
		put("op",6);
		put("d",new JSONObject());
		addData("requestType", requestString);
		Random rnd = new Random(); 
		id = "tp" + Long.toString(rnd.nextLong());
		addData("requestId", id);
		addData("requestData", requestData);
	}
	

	/**
	 * Get the op code of this message
	 * @return The op code (-1 if non existing)
	 */
	public int getOp() {
		return this.op;
	}
	

	/**
	 * @param op the op to set
	 */
	public void setOp(int op) {
		this.op = op;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	
	/**
	 * add data to this message
	 * @param key The key
	 * @param value The value
	 */
	public void addData(String key, String value) {
		// Keys are added only inside "d"; without "d" the value is dropped silently.
		if(has("d")) {
			getJSONObject("d").put(key, value);
		}
	}
	
	/**
	 * Add int-data to this message
	 * @param key the key
	 * @param value value
	 */
	public void addData(String key, int value) {
		if(has("d")) {
			getJSONObject("d").put(key, value);
		}
	}

	
	/**
	 * Add JSONObject data to this message
	 * @param key The Key
	 * @param value The JSONObject value
	 */
	private void addData(String key, JSONObject value) {
		if(has("d")) {
			getJSONObject("d").put(key, value);
		}
	}

	
	public boolean requiresAuthentication( ) {
		// optJSONObject gives null when "d" is missing, so a missing "d" means no authentication.
		final JSONObject data = optJSONObject("d");
        if ( data != null ) {
            return data.has("authentication");
        }
		return false;
	}
	
	public String getSalt() {
		final JSONObject data = optJSONObject("d");
        if ( data != null && data.has("authentication") ) {
            // An empty string means there is no salt.
            return data.getJSONObject("authentication").optString("salt");
        }
		return "";
	}
	
	public String getChallenge() {
		final JSONObject data = optJSONObject("d");
        if ( data != null && data.has("authentication") ) {
            return data.getJSONObject("authentication").optString("challenge");
        }
		return "";
	}


	/**
	 * Is this message a request result?
	 * @return true if this message is an op 7, request result.
	 */
	public boolean isValidRequestResult() {
		// Only status code 100 counts as success; any other code, or a missing code (optInt gives
		// 0), is treated as not a valid result.
		if( getOp() == 7 && has("d") && getJSONObject("d").has("requestStatus") &&  getJSONObject("d").getJSONObject("requestStatus").optInt("code") == 100 ) {
			return true;
		} 
		return false;
	}



	public boolean isRequestFor(String key) {
		if( isValidRequestResult() ) {
			JSONObject data = getJSONObject("d");
			// Compared case-insensitively; unsuccessful results never match.
			return data.optString("requestType").equalsIgnoreCase(key);
		}
		return false;
	}


	public boolean isValidEventResult() {
		// Op 5 with an eventType key counts as an event.
		if( getOp() == 5 && has("d") && getJSONObject("d").has("eventType") ) {
			return true;
		}
		return false;
	}

	public boolean isEventFor(String key) {
		if( isValidEventResult() ) {
			JSONObject data = getJSONObject("d");
			return data.optString("eventType").equalsIgnoreCase(key);
		}
		return false;
	}


	public String getRequestId() { 
		// getJSONObject throws when "d" is missing, so the null check below never takes effect.
		JSONObject data = getJSONObject("d");
		if( data != null ) {
			return data.optString("requestId");
		}
		return "";
	}

	private JSONObject getResponseData() {
		JSONObject data = getJSONObject("d");
		if( data != null ) {
			return data.optJSONObject("responseData");
		}
		return null;
	}

	public ArrayList<ObsScene> getScenes() {	
		ArrayList<ObsScene> listOfScenes = new ArrayList<ObsScene>();

		JSONObject data = getJSONObject("d");
		// Missing responseData or scenes throws, and the caller's catch handles it.
		JSONArray scenes = data.getJSONObject("responseData").getJSONArray("scenes");
		for (int i = 0; i < scenes.length(); i++) {
			JSONObject scene = (JSONObject) scenes.get(i);
			ObsSceneV5 newScene = new ObsSceneV5();
			// Scenes only get a name here; their items are filled in by a later GetSceneItemList.
			newScene.setName(scene.getString("sceneName")); //creates new obs scene with name: sceneName
			listOfScenes.add(newScene);
		}

		return listOfScenes;
	}

	public ArrayList<ObsSource> getSources() {	
		ArrayList<ObsSource> listOfSources = new ArrayList<ObsSource>();

		JSONObject data = getJSONObject("d");
		JSONArray sources = data.getJSONObject("responseData").getJSONArray("inputs");
		for (int i = 0; i <sources.length(); i++) {
			JSONObject source = (JSONObject) sources.get(i);
			String name = source.optString("inputName");
			String type = source.optString("inputKind");
			String typeId = source.optString("unversionedInputKind");
			ObsSourceV5 src = new ObsSourceV5(name, type, typeId); //name=inputName, type=inputKind, typeId=unversionedInputKind
			//Add the source to the list.
			listOfSources.add(src);
		}
		
		return listOfSources; 
	}

	public ArrayList<ObsSceneCollection> getSceneCollections() {	
		ArrayList<ObsSceneCollection> listOfSceneCollections  = new ArrayList<ObsSceneCollection>();

		JSONObject data = getJSONObject("d");
		JSONArray scenecollections = data.getJSONObject("responseData").getJSONArray("sceneCollections");
		for (int i = 0; i <scenecollections.length(); i++) {
			// getString throws on a non-string entry, so one bad entry aborts the whole list.
			String name = scenecollections.getString(i);
			if( name != null ) {
				ObsSceneCollection collection = new ObsSceneCollectionV5(name);
				listOfSceneCollections.add(collection);
			}
		}
		
		return listOfSceneCollections; 
	}

	public ArrayList<ObsProfile> getProfiles() {	
		ArrayList<ObsProfile> listOfProfiles  = new ArrayList<ObsProfile>();

		JSONObject data = getJSONObject("d");
		JSONArray profiles = data.getJSONObject("responseData").getJSONArray("profiles");
		for (int i = 0; i <profiles.length(); i++) {
			String name = profiles.getString(i);
			if( name != null ) {
				ObsProfile profile = new ObsProfileV5(name); 
				listOfProfiles.add(profile);
			}
		}
		
		return listOfProfiles; 
	}

	/**
	 * Transitions are not read from v5 messages; callers get null.
	 */
	public ArrayList<String> getTransitions() {	
		return null;
	}


	public boolean isOutputActive() {
		JSONObject data = getJSONObject("d");
		if( data != null ) {
			// getJSONObject throws when responseData is missing, so the check below never sees
			// null.
			JSONObject response = data.getJSONObject("responseData");
			if( response != null ) {
				return response.optBoolean("outputActive",false);
			}
		}

		return false;		
	}



	public String getCurrentScene() {
		JSONObject response = getResponseData();
		if( response != null && response.has("currentProgramSceneName") ) {
			// Defaults to null, not an empty string, when the key holds a null value.
			return response.optString("currentProgramSceneName",null);
		}
		return null;
	}
	
	public String getCurrentPreviewScene() {
		JSONObject response = getResponseData();
		if( response != null && response.has("currentPreviewSceneName") ) {
			return response.optString("currentPreviewSceneName",null);
		}
		return null;
	}

	public boolean isStudioModeActive() {
		JSONObject response = getResponseData();
		if( response != null && response.has("studioModeEnabled") ) {
			return response.optBoolean("studioModeEnabled",false);
		}
		return false;

	}

	
	public ArrayList<ObsSceneItem> getSceneItems() {
		ArrayList<ObsSceneItem> result = new ArrayList<ObsSceneItem>();
		
		JSONObject response = getResponseData();
		if( response != null ) {
			JSONArray sources = response.getJSONArray("sceneItems");
			for (int i = 0; i < sources.length(); i++) {
				JSONObject source = (JSONObject) sources.get(i);
				// Missing names or kinds become "-", and a missing id or index becomes 0.
				String name = source.optString("sourceName","-");
				String type = source.optString("inputKind","-");
				int id = source.optInt("sceneItemId");
				int index = source.optInt("sceneItemIndex");
				ObsSceneItem newSrc = new ObsSceneItem(name, type, id, index); 
				if (source.has("sceneItemEnabled")) {
					newSrc.setVisible(source.getBoolean("sceneItemEnabled"));
				}
				result.add(newSrc);
			}
		}
		
		return result;
	}
	
	
	public double getSourceVolumeInDb() {
		JSONObject response = getResponseData();
		if( response != null && response.has("inputVolumeDb") ) {
			// 0.0 is returned both when the key is missing and when the level really is 0 dB.
			return response.optDouble("inputVolumeDb", 0.0);
		}
		return 0.0;
	}
	
	public boolean getSourceMuteState() {
		JSONObject response = getResponseData();
		if( response != null && response.has("inputMuted") ) {
			return response.optBoolean("inputMuted",false);
		}
		return false;
	}


	private JSONObject getEventData() {
		JSONObject data = getJSONObject("d");
		if( data != null ) {
			return data.optJSONObject("eventData");
		} 
		return null;
	}
	
	public String getSceneChangedName() {
		JSONObject eventData = getEventData();
		if( eventData != null ) {
			return eventData.optString("sceneName");
		}
		return "";
	}
}
