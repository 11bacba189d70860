package app.integrations.obs.pluginv5;

import app.core.logging.Logger;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsMessage;
import app.integrations.obs.v2.ObsScene;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Scene for the v5 plugin protocol; requests are built as ObsV5Message and queued on the shared
 * Obs instance.
 */
public class ObsSceneV5 extends ObsScene {

	private ArrayList<ObsSceneItem> sceneItems = new ArrayList<ObsSceneItem>();
	
	

	/**
	 * @param sources the sceneItems to set
	 */
	public void setSceneItems(ArrayList<ObsSceneItem> sources) {
		// Stores the given list itself, so later changes made by the caller show up in lookups
		// here; each item is told that it is in this scene.
		this.sceneItems = sources;
		for (ObsSceneItem item : sources) {
			item.setSceneName(getName());
		}
	}


	/**
	 * Set this scene as the active scene to the OBS plugin.
	 * NOTE: This scene must already be initialized by the OBS plugin so no scene/filter requests are queued up for this scene.
	 */
	@Override
	public void setActive() {
		// An unknown scene only logs, so no SetCurrentProgramScene request is queued for it.
		if( isValid() ) {
			JSONObject data = new JSONObject();
			data.put("sceneName", getName());
			//queue up the new active scene request
			Obs.get().addMessageToQueue(new ObsV5Message("SetCurrentProgramScene",data));
		} else {
			Logger.get().logError("OBS", "Failed to set current active scene. Scene is not known to Touch Portal. Maybe the scene is just new and you should restart Touch Portal to retrieve the latest changes. Maybe the scene has been renamed. (scene name: " + getName() + ")");
		}
		
	}

	/**
	 * Request the info on the sources for this scene
	 * NOTE: if this scene is not configured yet do nothing!
	 */
	public void requestSources() {
		if( isValid() ) {
			JSONObject data = new JSONObject();
			data.put("sceneName", getName());
			final ObsV5Message getSourceMessage = new ObsV5Message("GetSceneItemList",data);
			
			//Keep track of the last request id for this scene.
			setTemporaryRequestId(getSourceMessage.getId());
			//Request the scene items during the Init
			Obs.get().addMessageToQueueDuringInit(getSourceMessage);
			
		} else {
			Logger.get().logError("OBS", "Could not retrieve filters for this source. The source is empty.");
		}
	}

	/**
	 * Request the info on all filters from a source
	 * NOTE: if this scene is not configured yet do nothing!
	 * @param isDuringInit true if this message should be send during init.
	 */
	public void requestFilters(boolean isDuringInit) {
		if( isValid() ) {
			JSONObject data = new JSONObject();
			// Filters are requested with the scene name as sourceName.
			data.put("sourceName", getName());
			//Send the command to OBS
			final ObsV5Message getSourceFiltersMessage = new ObsV5Message("GetSourceFilterList",data);
			//Keep track of the last request id for this scene.
			setTemporaryRequestId(getSourceFiltersMessage.getId());
			if( isDuringInit ) {
				//This is done during the Init()
				Obs.get().addMessageToQueueDuringInit(getSourceFiltersMessage);
			} else {
				Obs.get().addMessageToQueue(getSourceFiltersMessage);
			}
		} else {
			Logger.get().logError("OBS", "Could not retrieve filters for this scene. The scene is not a valid scene.");
		}
	}
	
	/**
	 * Request the info on all filters from a source
	 * NOTE: if this scene is not configured yet do nothing!
	 */
	@Override
	public void requestFilters() {
		// Runtime callers use the normal queue; only explicit callers pass true to use the init
		// queue.
		requestFilters(false);
	}


	/**
	 * Always null in v5; callers must not expect a prebuilt message.
	 */
	@Override
	public ObsMessage getRequestFilters() {
		// not implemented (used by v4 implementation)
		return null;
	}

	@Override
	public ObsSceneItem getSceneItemByName(String sourceName) {
		for(ObsSceneItem item: this.sceneItems ) {
			// Match is case-insensitive and returns the first hit, so items whose names differ
			// only in case cannot be told apart.
			if( item.getName().equalsIgnoreCase(sourceName) ) {
				return item;
			}
		}
		//Unknown scene item: return a placeholder item
		return new ObsSceneItem("Unexisting sceneitem","unknown", 0 , 0);
	}
	
	public void removeSceneItem(String sceneItemName) {
		
	}
	
}
