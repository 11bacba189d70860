/*
 * Builds v5 JSON requests for one OBS source and places them on the shared Obs message queue.
 * Every method that sends something first checks isValid() and logs an error instead of sending
 * when it fails. Before queueing, each query stores its message id through setTemporaryRequestId.
 * Methods that take isDuringInit pick the init queue or the normal queue.
 */
package app.integrations.obs.pluginv5;

import app.core.logging.Logger;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsMessage;
import app.integrations.obs.v2.ObsSource;
import app.utils.Tools;

import org.json.JSONObject;

public class ObsSourceV5 extends ObsSource {

	
	public ObsSourceV5(String name) {
		super(name);
	}
	
	public ObsSourceV5(String name, String type, String typeId) {
		super(name, type, typeId);
	}


	/**
	 * Request the info on all filters from this source.
	 * NOTE: if this source is not configured yet do nothing!
	 */
	@Override
	public void requestFilters() { 
		if( isValid() ) {
			
			JSONObject data = new JSONObject();
			data.put("sourceName", getName());
			//Send the command to OBS
			final ObsV5Message getSourceFiltersMessage = new ObsV5Message("GetSourceFilterList",data);
			// The id is read from the built message and stored before the message is queued.
			setTemporaryRequestId(getSourceFiltersMessage.getId());
			Obs.get().addMessageToQueue(getSourceFiltersMessage);
		} else {
			Logger.get().logError("OBS", "Failed to request filters for source. Source is not valid");
		}
	} 


	/**
	 * Only logs an error. The overload that takes a boolean is the one that sends GetInputMute.
	 */
	public void requestMuteState() { 
		Logger.get().logError("OBS", "Not implemented for v5 plugin. (Request Source Mute states)");
	}


	/**
	 * Returns null because requestAudioState builds and queues the v5 request itself.
	 */
	@Override
	protected ObsMessage getRequestAudioState() {
		return null;
	}


	@Override
	protected void requestAudioState(boolean isDuringInit) { 
		if( isValid() ) {
			JSONObject data = new JSONObject();
			// Input requests name the source under inputName, while the filter request uses
			// sourceName.
			data.put("inputName", getName());
			final ObsV5Message getSourceMessage = new ObsV5Message("GetInputVolume",data);
			setTemporaryRequestId(getSourceMessage.getId());
			// True sends through addMessageToQueueDuringInit, and false sends through the normal
			// queue.
			if( isDuringInit ) {
				Obs.get().addMessageToQueueDuringInit(getSourceMessage);
			} else {
				Obs.get().addMessageToQueue(getSourceMessage);
			}
		} else {
			Logger.get().logError("OBS", "Failed to set volume of source. Source is not known to Touch Portal");
		}
	}


	/**
	 * Returns null because requestFilters builds and queues the v5 request directly.
	 */
	@Override
	protected ObsMessage getRequestFilters() { 
		// not needed for v5
		return null;
	}


	@Override
	protected void requestMuteState(boolean isDuringInit) { 		
		if( isValid() ) {
			JSONObject data = new JSONObject();
			data.put("inputName", getName());
			final ObsV5Message getSourceMessage = new ObsV5Message("GetInputMute",data);
			setTemporaryRequestId(getSourceMessage.getId());
			if( isDuringInit ) {
				Obs.get().addMessageToQueueDuringInit(getSourceMessage);
			} else {
				Obs.get().addMessageToQueue(getSourceMessage);
			}
		} else {
			Logger.get().logError("OBS", "Failed to request mute state for source. Source is not valid");
		}
	}


	@Override
	public void toggleVisibility(String sceneName) { 		
		// An invalid source, or a null or empty scene name, only produces the logged error.
		if( ! isValid() || Tools.isNullOrEmpty(sceneName) ) {
			Logger.get().logError("OBS", "Could not toggle visibility of this source. (Scene name: " + sceneName + ") (Source name: " + getName()+")");
		}
	}


	@Override
	public void setVisible(String sceneName, boolean isVisible) {	
		// Same check as toggleVisibility. Only when it passes is a SetSceneItemEnabled request
		// queued with the given state.
		if( ! isValid() || Tools.isNullOrEmpty(sceneName) ) {
			Logger.get().logError("OBS", "Could not set visibility of this source. (Scene name: " + sceneName + ") (Source name: " + getName() + ") (State: " + isVisible + ")");
		} else {
			JSONObject data = new JSONObject();
			data.put("sceneName", sceneName);
			data.put("sceneItemId", getName());
			data.put("sceneItemEnabled", isVisible);
			//Send the command to OBS
			Obs.get().addMessageToQueue(new ObsV5Message("SetSceneItemEnabled",data));
		}
	}


	/**
	 * Only logs an error, so no request is sent to OBS.
	 */
	@Override
	protected void addFilter(String filterName) {
		Logger.get().logError("OBS", "Not implemented for v5 plugin. (Add new filter)");
	}


	/**
	 * Only logs an error, so no request is sent to OBS.
	 */
	@Override
	protected void removeFilter(String filterName) { 
		Logger.get().logError("OBS", "Not implemented for v5 plugin. (RRemove existing filter)");
	}

	
}
