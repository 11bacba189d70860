/*
 * A placeholder action whose doAction does nothing and which holds no state.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;

public class LogicIfAndElseAction extends BaseAction{

	@Override
	public void doAction() {
		// dont do anything
	}
	

}
