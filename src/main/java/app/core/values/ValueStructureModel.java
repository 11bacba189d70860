/*
 * Holds a tree of named values in which folders hold child nodes and leaves hold a CustomState.
 * The tree is written to JSON recursively through toJson and rebuilt with loadFromJsonObject,
 * which also registers each loaded leaf state with StateAwarenessManager. updateStateWithId,
 * addState and removeStateById search or edit the tree by state id, comparing ids without regard
 * to case.
 */
package app.core.values;

import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.states.customstates.CustomState;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValueStructureModel {
	private String name;
	private boolean isFolder = false;
	private CustomState stateObject = null;
	private ArrayList<ValueStructureModel> children;
	private int contentCount = 1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	public CustomState getStateObject() {
		return stateObject;
	}

	public void setStateObject(CustomState stateObject) {
		this.stateObject = stateObject;
	}

	public int getContentCount() {
		return contentCount;
	}

	public void setContentCount(int contentCount) {
		this.contentCount = contentCount;
	}

	/**
	 * The first child lazily creates the list and marks this node as a folder, so a node whose
	 * children were later removed still reports itself as a folder.
	 */
	public void addValue(ValueStructureModel valueModel) {
		if (children == null) {
			isFolder = true;
			children = new ArrayList<ValueStructureModel>();
		}

		children.add(valueModel);
	}

	public ArrayList<ValueStructureModel> getChildren() {
		return children;
	}

	public String toJsonString() {
		String output = toJson().toString();
		// The JSON is also printed to standard error before it is returned.
		System.err.println(output);
		return output;
	}

	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		obj.put("name", name);
		obj.put("isFolder", isFolder);

		// A node with no children is written as a leaf; a folder whose children were all removed
		// has no stateObject and writes neither.
		if (children != null && children.size() > 0) {
			JSONArray childArray = new JSONArray();
			for (ValueStructureModel model : children) {
				childArray.put(model.toJson());
			}
			obj.put("children", childArray);
		}else if (getStateObject() != null) {
			obj.put("stateObject", getStateObject().getJson());
		}

		return obj;
	}

	public void loadFromJsonObject(JSONObject obj) {
		// optString yields an empty string when the name is missing; isFolder defaults to false,
		// but addValue sets it to true as soon as children are loaded.
		this.name = obj.optString("name");
		this.isFolder = obj.optBoolean("isFolder", false);

		if (obj.has("stateObject")) {
			// Parses the state, then registers it globally as a type-1 StateInfo with its default
			// value, so loading has an effect beyond this tree.
			this.stateObject = CustomState.fromJsonString(obj.getJSONObject("stateObject").toString());
			
			StateInfo info = new StateInfo(stateObject.getId(), stateObject.getPrettyName());
			info.type = 1;
			
			StateAwarenessManager.getInstance().registerState(info, stateObject.getDefaultValue());
		} else {

			// Assuming that we have a children array
			if (obj.has("children")) {
				JSONArray array = obj.getJSONArray("children");

				// Each child is built recursively from its own object, then appended in array
				// order.
				for (int i = 0; i < array.length(); i++) {
					ValueStructureModel child = new ValueStructureModel();
					child.loadFromJsonObject(array.getJSONObject(i));
					addValue(child);
				}
			}
		}
	}
	
	/**
	 * Searches depth first and returns the first state whose id matches, after updating its pretty
	 * name and default value in place; returns null when nothing matches.
	 */
	public CustomState updateStateWithId(String id, String name, String def) {
		CustomState result = null;
		if(this.getStateObject() == null && children != null) {
			// A node without a stateObject searches its children; one that never had any finds
			// nothing.
			for(ValueStructureModel child : children) {
				result = child.updateStateWithId(id, name, def);
				
				if(result != null) {
					return result;
				}
			}
		}else if(this.getStateObject() != null){
			if(this.getStateObject().getId().equalsIgnoreCase(id)) {
				result = this.getStateObject();
				result.setPrettyName(name);
				result.setDefaultValue(def);
				return result;
			}
		}
		
		return result;
	}
	
	/**
	 * Creates a leaf named with the display name and appends it to this node, which makes this
	 * node a folder.
	 */
	public CustomState addState(String id, String name, String def) {
		ValueStructureModel model = new ValueStructureModel();
		model.name = name;
		model.setStateObject(new CustomState(id, name, def));
		
		addValue(model);
		return model.getStateObject();
	}

	/**
	 * Searches depth first: folders recurse, leaves compare their state id, and only the first
	 * match is removed from its parent's list, through the iterator.
	 */
	public boolean removeStateById(String id) {
		if(this.children != null) {
			Iterator<ValueStructureModel> it = children.iterator();
			while(it.hasNext()) {
				ValueStructureModel model = it.next();
				if(model.isFolder()) {
					if(model.removeStateById(id)) {
						return true;
					}
				}else if(!model.isFolder() && model.getStateObject().getId().equalsIgnoreCase(id)) {
					it.remove();
					return true;
				}
			}
		}
		return false;
	}
	
}
