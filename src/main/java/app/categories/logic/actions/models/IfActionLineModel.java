/*
 * Holds one condition line: a dynamic variable, a numeric compare id, a comparison text and a
 * connector id, and evaluate tests the variable's current state against that text. Compare ids 0
 * and 1 test case-insensitive equality for string and choice variables, and ids 4 to 11 test
 * substrings, prefixes, suffixes and lengths on string variables. lineConnectorId is only stored
 * and returned here; this class never reads it itself.
 */
package app.categories.logic.actions.models;

import app.core.dynamicvar.DynamicVar;

public class IfActionLineModel {
	
	/**
	 * Has to be set with setDynamicVar before evaluate, which dereferences it without a null
	 * check.
	 */
	private DynamicVar var = null;
	private int compareId = 0;
	private int lineConnectorId = 0;
	/**
	 * Starts empty so the String comparisons in evaluate get a non-null argument unless
	 * setValue(null) is called.
	 */
	private String value = "";
	
	public IfActionLineModel() {
		
	}

	public int getCompareId() {
		return compareId;
	}

	public void setCompareId(int compareId) {
		this.compareId = compareId;
	}

	public int getLineConnectorId() {
		return lineConnectorId;
	}

	public void setLineConnectorId(int lineConnectorId) {
		this.lineConnectorId = lineConnectorId;
	}
	
	public void setDynamicVar(DynamicVar value) {
		this.var = value;
	}

	public DynamicVar getDynamicVar() {
		return var;
	}
	
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}



	/**
	 * Requires a non-null var. TYPE_STRING and TYPE_CHOICE are read as String state. TYPE_NUMBER
	 * always compares false, and so do unknown compare ids.
	 */
	public boolean evaluate() {
		// The state is read once and cast to String in each string branch, so a state that is not
		// a String throws ClassCastException there.
		Object state = var.getCurrentState();
		switch(compareId) {
		case 0: //equals to
			switch(var.getType()) {
			case DynamicVar.TYPE_STRING:
			case DynamicVar.TYPE_CHOICE:
				// Ignores case: state "ON" matches value "on".
				return ((String) state).equalsIgnoreCase(value);
			case DynamicVar.TYPE_NUMBER:
				return false;
			}
			break;
		case 1: //not equals to
			switch(var.getType()) {
			case DynamicVar.TYPE_STRING:
			case DynamicVar.TYPE_CHOICE:
				return !((String) state).equalsIgnoreCase(value);
			case DynamicVar.TYPE_NUMBER:
				return false;
			}
			break;
		// Ids 2 and 3 return false for all three known variable types.
		case 2:
			switch(var.getType()) {
			case DynamicVar.TYPE_STRING:
			case DynamicVar.TYPE_CHOICE:
				return false;
			case DynamicVar.TYPE_NUMBER:
				return false;
			}
		case 3:
			switch(var.getType()) {
			case DynamicVar.TYPE_STRING:
			case DynamicVar.TYPE_CHOICE:
				return false;
			case DynamicVar.TYPE_NUMBER:
				return false;
			}
		// contains, startsWith, endsWith and the length checks apply only to TYPE_STRING and are
		// case-sensitive.
		case 4: //contains
			switch(var.getType()) {
			case DynamicVar.TYPE_STRING:
				return ((String) state).contains((value));
			case DynamicVar.TYPE_CHOICE:
			case DynamicVar.TYPE_NUMBER:
				return false;
			}
		case 5: //does not contain
			switch(var.getType()) {
			case DynamicVar.TYPE_STRING:
				return !((String) state).contains((value));
			case DynamicVar.TYPE_CHOICE:
			case DynamicVar.TYPE_NUMBER:
				return false;
			}
		case 6: 
			switch(var.getType()) {
			case DynamicVar.TYPE_STRING:
				return ((String) state).startsWith(value);
			case DynamicVar.TYPE_CHOICE:
			case DynamicVar.TYPE_NUMBER:
				return false;
			}
		case 7: 
			switch(var.getType()) {
			case DynamicVar.TYPE_STRING:
				return ((String) state).endsWith(value);
			case DynamicVar.TYPE_CHOICE:
			case DynamicVar.TYPE_NUMBER:
				return false;
			}
		case 8: 
			switch(var.getType()) {
			case DynamicVar.TYPE_STRING:
				// Only lengths are compared: "abc" against "xyz" gives true for id 8 and false for
				// id 9.
				if(((String) state).length() == value.length()) {
					return true;
				}else {
					return false;
				}
			case DynamicVar.TYPE_CHOICE:
			case DynamicVar.TYPE_NUMBER:
				return false;
			}
		case 9:
			switch(var.getType()) {
			case DynamicVar.TYPE_STRING:
				return ((String) state).length() != (value.length());
			case DynamicVar.TYPE_CHOICE:
			case DynamicVar.TYPE_NUMBER:
				return false;
			}
		case 10:
			switch(var.getType()) {
			case DynamicVar.TYPE_STRING:
				// Id 10 holds when the state is shorter than the value, as with "ab" against
				// "abc"; id 11 when it is longer.
				if(((String) state).length() < (value.length())) {
					return true;
				}else {
					return false;
				}
			case DynamicVar.TYPE_CHOICE:
			case DynamicVar.TYPE_NUMBER:
				return false;
			}
		case 11: 
			switch(var.getType()) {
			case DynamicVar.TYPE_STRING:
				if(((String) state).length() > (value.length())) {
					return true;
				}else {
					return false;
				}
			case DynamicVar.TYPE_CHOICE:
			case DynamicVar.TYPE_NUMBER:
				return false;
			}	
		}
		
		// Reached for compare ids outside 0 to 11, and for ids 0 and 1 when the variable type is
		// none of the three handled.
		return false;
	}
}
