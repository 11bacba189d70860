package app.integrations.obs.pluginv5;

import app.integrations.obs.v2.Obs;

import org.json.JSONObject;

/**
 * SceneSource is almost identical to an ObsSource.
 * BUT, the SceneSource is a source that is part of the current scene
 * and has a sceneItemId and index.
 */
public class ObsSceneItem {

	//Visible attributes
	private String type;
	private String name;
	
	private int sceneItemId;
	private int sceneItemIndex;
	
	private boolean isVisible;
	/**
	 * Starts false, which routes toggleVisibility to the query branch until setVisible gives the
	 * studio's state.
	 */
	private boolean isSynced = false;
	/**
	 * The scene that holds this item, named in every request on it.
	 */
	private String sceneName;
	
	/**
	 * Argument order is name, type, id, index, which differs from the field order above.
	 */
	public ObsSceneItem(String name, String type, int id, int index) {
		this.name = name;
		this.type = type;
		this.sceneItemId = id;
		this.sceneItemIndex = index;
	}

	/**
	 * The type of the scene item (basically the source type)
	 * @return The type of scene item
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * @param type The type of scene item to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return The name of the scene item (should be equal to its source name)
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * @param name The name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	

	/**
	 * The id of the scene item (useful in OBS plugin protocol)
	 * @return The scene item id
	 */
	public int getSceneItemId() {
		return sceneItemId;
	}

	/**
	 * @param sceneItemId the sceneItemId to set
	 */
	public void setSceneItemId(int sceneItemId) {
		this.sceneItemId = sceneItemId;
	}

	/**
	 * The index of the scene item (where in the scene hierarchy it is at)
	 * @return The index of this scene item
	 */
	public int getSceneItemIndex() {
		return sceneItemIndex;
	}

	/**
	 * @param sceneItemIndex the sceneItemIndex to set
	 */
	public void setSceneItemIndex(int sceneItemIndex) {
		this.sceneItemIndex = sceneItemIndex;
	}

	/**
	 * @param sceneName The name of the scene that holds this item
	 */
	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	/**
	 * Stores the visible state the studio reported, so a toggle flips it from there.
	 */
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
		this.isSynced = true;
	}
	
	/**
	 * Toggle the visibility of the scene item
	 */
	public void toggleVisibility() {
		// While unsynced (the scene item list gave no visible state), only a GetSceneItemEnabled
		// request is queued and the visible state is not flipped.
		if( ! this.isSynced ) {
			//sync the visible state of the scene item
			JSONObject data = new JSONObject();
			data.put("sceneName", this.sceneName);
			data.put("sceneItemId", this.sceneItemId);
			
			//Send the command to OBS
			Obs.get().addMessageToQueue(new ObsV5Message("GetSceneItemEnabled",data));
		} else {
			//Scene Item is synced already
			this.isVisible = !this.isVisible; //toggle the state because its synced.
			
			JSONObject data = new JSONObject();
			data.put("sceneName", this.sceneName);
			data.put("sceneItemId", this.sceneItemId);
			data.put("sceneItemEnabled", isVisible);
			//Send the command to OBS
			Obs.get().addMessageToQueue(new ObsV5Message("SetSceneItemEnabled",data));
		}
	}
	
	/**
	 * Hide the scene item
	 */
	public void hide() {
		// hide and show send an explicit state and keep it in isVisible, so a later toggle flips
		// from it; isSynced stays untouched.
		this.isVisible = false;
		JSONObject data = new JSONObject();
		data.put("sceneName", this.sceneName);
		data.put("sceneItemId", this.sceneItemId);
		data.put("sceneItemEnabled", false);
		//Send the command to OBS
		Obs.get().addMessageToQueue(new ObsV5Message("SetSceneItemEnabled",data));
	}
	
	/**
	 * Show the scene item
	 */
	public void show() {
		this.isVisible = true;
		JSONObject data = new JSONObject();
		data.put("sceneName", this.sceneName);
		data.put("sceneItemId", this.sceneItemId);
		data.put("sceneItemEnabled", true);
		//Send the command to OBS
		Obs.get().addMessageToQueue(new ObsV5Message("SetSceneItemEnabled",data));
	}
	
	
}
