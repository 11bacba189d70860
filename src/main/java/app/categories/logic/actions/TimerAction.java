/*
 * Blocks the running thread for a delay the user sets. The amount is stored as text so it can hold
 * state placeholders; getTimerValue resolves them through StateStore and parses the result,
 * getTimerValueInMs scales it by the chosen unit, and doAction waits that long or logs an error.
 * getDescription, getActionLayout and the timing methods all read the same three data keys, and
 * the layout's editors write back through updateData, so those keys are the only state the methods
 * share.
 */
package app.categories.logic.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class TimerAction extends BaseAction{

	/**
	 * Timer system ids stored under KEY_TIMER_SYSTEM; getDescription labels any other id as an
	 * unknown system.
	 */
	public static final int TIMER_SYSTEM_DEFAULT = 1;
	public static final int TIMER_SYSTEM_EXPERIMENTAL = 2;
	/**
	 * Unit ids stored under KEY_TIMER_TYPE; getDescription, getPairFromId and getTimerValueInMs
	 * treat any id other than SECONDS or MINUTES as milliseconds.
	 */
	public static final int MILLISECONDS = 0;
	public static final int SECONDS = 1;
	public static final int MINUTES = 2;
	
	private static final long serialVersionUID = -6757410736726020433L;

	public final static String TYPE = "TIMER_ACTION";
	
	private static final String KEY_TIMER_VALUE = "KEY_TIMER_VALUE";
	private static final String KEY_TIMER_TYPE = "TT";
	private static final String KEY_TIMER_SYSTEM = "kTS";

	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public TimerAction(){
		super();
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "Wait for");
		setInfo("kColorIndex", 1);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		// Defaults give a 100 millisecond wait on the default system. The value is stored as a
		// String so it may carry state placeholders, though migrateFunctionGetTimerValue also
		// accepts an Integer.
		addData(KEY_TIMER_VALUE, "100");
		addData(KEY_TIMER_TYPE, MILLISECONDS);
		addData(KEY_TIMER_SYSTEM, TIMER_SYSTEM_DEFAULT);
	}
	
	@Override
	public String getDescription(int mode) {
		// For value "5", unit SECONDS and system 1 this builds "Wait for [5 seconds] using the
		// default system "; an unparsable value shows as -1.
		String result = (String) getInfo("kName");
		
		result += " [" + getTimerValue() + " ";
		
		switch((int) getData(KEY_TIMER_TYPE)) {
		case SECONDS:
			result += "seconds] ";
			break;
		case MINUTES:
			result += "minutes] ";
			break;
		default:
			result += "milliseconds] ";
			break;
		}
		
		switch((int) getData(KEY_TIMER_SYSTEM)) {
		case TIMER_SYSTEM_EXPERIMENTAL:
			result += "using the experimental system ";
			break;
		case TIMER_SYSTEM_DEFAULT:
			result += "using the default system ";
			break;
		default:
			result += "unknown system <error> ";
			break;
		}
		
		return result;
	}

	/**
	 * Placeholders are replaced first, then the text is parsed. Any parse failure, such as
	 * non-numeric, empty or out-of-range text, yields -1, which doAction rejects.
	 */
	public int getTimerValue() {
		String rawValue = StateStore.formatWithStateReplacement(migrateFunctionGetTimerValue());
		try {
			return Integer.parseInt(rawValue);
		}catch(Exception e) {
			return -1;
		}
	}
	
	/**
	 * Returns the stored value as a String whether it was saved as an Integer or as text; Integer
	 * 250 becomes "250".
	 */
	public String migrateFunctionGetTimerValue() {
		Object usedObject = this.getData(KEY_TIMER_VALUE);
		
		if(usedObject instanceof Integer) {
			return "" + (int) usedObject;
		}else {
			return (String) usedObject;
		}
	}
	
	@Override
	public void doAction() {
		int total = getTimerValueInMs();
		
		// Only strictly positive totals wait; zero and the -1 parse failure both take the error
		// branch.
		if(total > 0) {
			Tools.waitBlockingFor(total);
		}else {
			Logger.get().logError("Actions", "The timer value is invalid. Failed to wait for given time.");
		}
	}

	public int getTimerSystem() {
		return (int) getData(KEY_TIMER_SYSTEM);
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		ArrayList<IntStringPair> timeOptions = new ArrayList<IntStringPair>();
		timeOptions.add(new IntStringPair(MILLISECONDS, Messages.getString("Time.milliseconds")));
		timeOptions.add(new IntStringPair(SECONDS, Messages.getString("Time.seconds")));
		timeOptions.add(new IntStringPair(MINUTES, Messages.getString("Time.minutes")));
		
		ArrayList<IntStringPair> systemOptions = new ArrayList<>();
		systemOptions.add(new IntStringPair(TIMER_SYSTEM_DEFAULT, Messages.getString("TimerAction.system_item_default")));
		systemOptions.add(new IntStringPair(TIMER_SYSTEM_EXPERIMENTAL, Messages.getString("TimerAction.system_item_experimental")));
		
		// The option lists are rebuilt on each call, but once a container exists it is returned
		// unchanged, so the editors and their listeners are created only once.
		if(container != null) {
			return container;
		}
		
		container = new InlineActionContainer(this);
		
		//build actual layout
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TimerAction.label_wait_for"), true);
		// The editor writes raw text back, so placeholders are kept until getTimerValue resolves
		// them at run time.
		container.addIntAndTag(InlineActionContainer.SECTION_MIDDLE, migrateFunctionGetTimerValue(), newValue -> updateData(KEY_TIMER_VALUE, newValue));
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId((int) getData(KEY_TIMER_TYPE)), timeOptions, newValue -> updateData(KEY_TIMER_TYPE, ((IntStringPair) newValue).getKey()));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TimerAction.label_using_timer_system"), true);
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getSystemOptionsPairFromId((int) getData(KEY_TIMER_SYSTEM)), systemOptions, newValue -> updateData(KEY_TIMER_SYSTEM, ((IntStringPair) newValue).getKey()));
		
		return container;
	}

	/**
	 * Maps a stored unit id to the pair shown as the list's selection; unknown ids fall back to
	 * milliseconds, as getTimerValueInMs does.
	 */
	private IntStringPair getPairFromId(int id) {
		switch(id) {
		case SECONDS:
			return new IntStringPair(SECONDS, Messages.getString("Time.seconds"));
		case MINUTES:
			return new IntStringPair(MINUTES, Messages.getString("Time.minutes"));
		default:
			return new IntStringPair(MILLISECONDS, Messages.getString("Time.milliseconds"));
		}
	}
	
	/**
	 * Unknown system ids appear as the default system in the list, although getDescription reports
	 * them as unknown.
	 */
	private IntStringPair getSystemOptionsPairFromId(int id) {
		switch(id) {
		case TIMER_SYSTEM_EXPERIMENTAL:
			return new IntStringPair(TIMER_SYSTEM_EXPERIMENTAL, Messages.getString("TimerAction.system_item_experimental"));
		default:
			return new IntStringPair(TIMER_SYSTEM_DEFAULT, Messages.getString("TimerAction.system_item_default"));
		}
	}
	
	/**
	 * Scales by the stored unit: 3 with SECONDS gives 3000 and 2 with MINUTES gives 120000, while
	 * milliseconds and unknown units leave the value as is. A -1 from a failed parse becomes -1000
	 * for seconds, which doAction still rejects.
	 */
	public int getTimerValueInMs() {
		int total = getTimerValue();
		
		switch((int) getData(KEY_TIMER_TYPE)) {
		case SECONDS:
			total *= 1000;
			break;
		case MINUTES:
			total *= (1000 * 60);
			break;
		}
		
		return total;
	}
}
