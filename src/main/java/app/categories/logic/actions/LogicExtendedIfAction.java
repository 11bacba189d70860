/*
 * Holds an advanced if statement as an ordered list of condition lines, each pairing a dynamic
 * variable with a comparator, a value and a connector to the next line. getActionLayout creates
 * the container, and reCreateLines renders lines up to the first one whose connector is 0. Picking
 * a variable, a choice or a connector edits the shared line models and renders again. evaluate is
 * called from outside instead of doAction: it evaluates every line, then folds the results left to
 * right through the connectors.
 */
package app.categories.logic.actions;

import app.categories.logic.actions.models.IfActionLineModel;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarCriteria;
import app.core.dynamicvar.DynamicVarManager;
import app.core.objects.IntStringPair;
import app.core.views.DropDownMultiLevel;
import app.core.views.MaxSizedContextMenu;
import app.frames.Messages;
import app.integrations.photoshop.PhotoshopTool;

import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.stream.Collectors;

import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Action class for a more advanced if statement, allowing conditions
 *
 */
public class LogicExtendedIfAction extends BaseAction {

	private static final long serialVersionUID = -3805037935388898611L;

	public static final String TYPE = "EXTENDED_IF_STATEMENT";
	
	/**
	 * Public static and mutable, so every instance and caller sees the same set, filled once by
	 * the static block below.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	// var tags 
	private static final String KEY_COMPARATOR = "kCmp";
	private static final String KEY_LINE_CONNECTOR = "kLc";
	
	/**
	 * Condition lines in display and evaluation order; entries after the first line with connector
	 * 0 are kept but are neither shown nor combined.
	 */
	private ArrayList<IfActionLineModel> lines = new ArrayList<IfActionLineModel>();

	/**
	 * Comparator ids 0 to 11 for non-choice variables; it starts with the same two pair objects as
	 * comparatorsChoice.
	 */
	private ArrayList<IntStringPair> comparatorsFull = new ArrayList<IntStringPair>();
	/**
	 * Only equality and inequality, offered when the line's variable is of choice type.
	 */
	private ArrayList<IntStringPair> comparatorsChoice = new ArrayList<IntStringPair>();
	/**
	 * Id 0, with a blank label, ends the statement; ids 1 to 6 join a line with the next one.
	 */
	private ArrayList<IntStringPair> lineConnectors = new ArrayList<IntStringPair>();
	
	/**
	 * Set by getActionLayout; reCreateLines clears and refills it, so the layout must exist before
	 * any re-render.
	 */
	private VBox actionContainer;
	private DropDownMultiLevel stateChooser;


	public LogicExtendedIfAction() {
		setInfo("kActionType",TYPE);
		setInfo("kName","If Statement (Advanced)");
		setInfo("kMN","If Statement (Advanced)");
		setInfo("kCI",12);
		setInfo("kColorIndex",0);
		setInfo("kIsEvent",false);
		setInfo("kIsEdit",false);
		
		setInfo("kIsOnHoldReady",false);
		
		
		// setup comparators
		comparatorsChoice.add(new IntStringPair(0,Messages.getString("Compare.is_equal")));
		comparatorsChoice.add(new IntStringPair(1,Messages.getString("Compare.is_not_equal")));
		
		// addAll copies the references, so ids 0 and 1 carry the same labels in both lists.
		comparatorsFull.addAll(comparatorsChoice);
		comparatorsFull.add(new IntStringPair(2,Messages.getString("Compare.is_greater_than")));
		comparatorsFull.add(new IntStringPair(3,Messages.getString("Compare.is_less_than")));
		comparatorsFull.add(new IntStringPair(4,Messages.getString("Compare.contains")));
		comparatorsFull.add(new IntStringPair(5,Messages.getString("Compare.does_not_contain")));
		comparatorsFull.add(new IntStringPair(6,Messages.getString("Compare.begins_with")));
		comparatorsFull.add(new IntStringPair(7,Messages.getString("Compare.ends_with")));
		comparatorsFull.add(new IntStringPair(8,Messages.getString("Compare.size_is")));
		comparatorsFull.add(new IntStringPair(9,Messages.getString("Compare.size_is_not")));
		comparatorsFull.add(new IntStringPair(10,Messages.getString("Compare.size_less_than")));
		comparatorsFull.add(new IntStringPair(11,Messages.getString("Compare.size_greater_than")));
		
		// setup line conditionals
		lineConnectors.add(new IntStringPair(0,""));
		lineConnectors.add(new IntStringPair(1,"AND"));
		lineConnectors.add(new IntStringPair(2,"OR"));
		lineConnectors.add(new IntStringPair(3,"XOR"));
		lineConnectors.add(new IntStringPair(4,"NAND"));
		lineConnectors.add(new IntStringPair(5,"NOR"));
		lineConnectors.add(new IntStringPair(6,"XNOR"));
	}
	
	@Override
	public String getDescription(int variant) {
		return (String) getInfo("kName");
	}

	@Override
	public void doAction() {
		// Nothing matters here - check needs to use evaluate() externally
	}
	
	/**
	 * Return whether this logic action is true, evaluating all lines
	 */
	public boolean evaluate() {
		// first evaluate all lines
		ArrayList<Boolean> lineStatementResults = new ArrayList<Boolean>();
		// Every line is evaluated, including any after the terminating connector, so results line
		// up by index with lines.
		for(IfActionLineModel line : lines) {
			lineStatementResults.add( line.evaluate() );
			
		}
		// No lines gives false; a single line returns its own result without looking at its
		// connector.
		if(lineStatementResults.size()<1) return false;
		if(lineStatementResults.size()==1) return lineStatementResults.get(0);
		
		// siblings
		boolean currentEvaluation = lineStatementResults.get(0);
		// The connector on line i joins the running result with line i+1's result. For [true AND,
		// false OR, true 0]: true&&false is false, then false||true is true, then connector 0
		// returns true.
		for(int i=0; i<lines.size(); i++) {
			IfActionLineModel line = lines.get(i);
			if(line==null) continue;
			switch(line.getLineConnectorId()) {
				case 0:
					return currentEvaluation;
				case 1:
					currentEvaluation = currentEvaluation && (lineStatementResults.get(i+1));
					break;
				case 2:
					currentEvaluation = currentEvaluation || (lineStatementResults.get(i+1));
					break;
				case 3:
					currentEvaluation = (currentEvaluation ^ (lineStatementResults.get(i+1)));
					break;
				case 4:
					// NAND: true unless both sides are true.
					currentEvaluation = !currentEvaluation || !(lineStatementResults.get(i+1));
					break;
				case 5:
					// NOR: true only when both sides are false.
					currentEvaluation = !currentEvaluation && !(lineStatementResults.get(i+1));
					break;
				case 6:
					// XNOR: true when both sides match.
					currentEvaluation = (currentEvaluation == (lineStatementResults.get(i+1)));
					break;
				// Unknown connector ids leave the running result unchanged.
				default:
					break;
			}
		}

		// Reached only when no line carries connector 0, so such a chain yields false whatever its
		// results.
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		HBox mainContainer = new HBox();
		// A new container is built on every call and becomes the one reCreateLines writes into;
		// the size and radius arguments are not used here.
		actionContainer = new VBox();
		mainContainer.getChildren().add(actionContainer);
		reCreateLines();

		return mainContainer;
	}

	/**
	 * Initialize empty lines and set up layouts
	 */
	private void reCreateLines() {
		actionContainer.getChildren().clear();
		
		// add default if needed
		if(lines.size()==0) lines.add(new IfActionLineModel());
		
		// check if we have a proper last element
		int size = lines.size()-1; // find the lowest amount of lines to show
		int earlyStop = 0;
		// scan forward and find the first line without a connector
		for(IfActionLineModel line : lines) {
			if(line.getLineConnectorId()==0) {
				size = earlyStop;
				break;
			}
			earlyStop++;
		}
		
		int count = 0;
		for(IfActionLineModel line : lines) {
			boolean isFirst = count==0;
			boolean isLast = count==size;
			actionContainer.getChildren().add(renderLine(count, line, isFirst, isLast) );
		
			// Stop after the last visible line so the trailing models stay hidden.
			if(count==size) break;
			count++;
		}
		
	}

	/**
	 * Add elements to a line
	 */
	private InlineActionContainer renderLine(int index, IfActionLineModel lineModel, boolean isFirst, boolean isLast) {
		
		// A single visible line is both first and last and stays normal; otherwise the first line
		// is top, the last is bottom and the rest are middle.
		int type = InlineActionContainer.LINE_TYPE_NORMAL;
		if(isFirst && !isLast)
			type = InlineActionContainer.LINE_TYPE_TOP;
		if(!isFirst && isLast)
			type = InlineActionContainer.LINE_TYPE_BOTTOM;
		if(!isFirst && !isLast)
			type = InlineActionContainer.LINE_TYPE_MIDDLE;
		
		InlineActionContainer line = new InlineActionContainer(this, type);
		
		// Only the first line shows the IF label; the others get a 46-pixel space in its place.
		if(isFirst)
			line.addLabel(InlineActionContainer.SECTION_START, "IF", true);
		else
			line.addSpace(InlineActionContainer.SECTION_START, 46);

		// variable selector, opens the list of dynamic vars when clicked
		line.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, 
				lineModel!=null && lineModel.getDynamicVar()!=null ? lineModel.getDynamicVar().getName() : "", 
				e -> {
					showComparablesList(e, lineModel);
				});
		
		// comparator list - choice variables only allow equality checks
		if(lineModel.getDynamicVar()!=null && lineModel.getDynamicVar().getType()==DynamicVar.TYPE_CHOICE)
			line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId(comparatorsChoice, lineModel.getCompareId()), comparatorsChoice, (newValue)->{
				// Both the shared data key and this line's model receive the new comparator id,
				// with no re-render. If the stored id is missing from this shorter list, for
				// example 4, getPairFromId shows is equal while the model keeps 4 until the user
				// picks again.
				updateData(KEY_COMPARATOR, ((IntStringPair)newValue).getKey());
				lineModel.setCompareId(((IntStringPair)newValue).getKey());
			});
		else
			line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId(comparatorsFull, lineModel.getCompareId()), comparatorsFull, (newValue)->{
				updateData(KEY_COMPARATOR, ((IntStringPair)newValue).getKey());
				lineModel.setCompareId(((IntStringPair)newValue).getKey());
			});

		// show more fields depending on variable type
		// - string/int input
		// - select from list
		if(lineModel.getDynamicVar() != null) {
			// Number variables add no value field, choice variables get a list of their choices,
			// and every other type gets a free text field. With no variable chosen, only the
			// selector, comparator and connector appear.
			switch(lineModel.getDynamicVar().getType()) {
			// Nothing
			case DynamicVar.TYPE_NUMBER:
				break;
				
			// Choice list
			case DynamicVar.TYPE_CHOICE:
				addChoice(line, lineModel);
				break;
		
			// Free field
			default:
				addText(line,lineModel);
				break;
			}
		}
		
		// add line connectors to add new lines
		line.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId(lineConnectors, lineModel.getLineConnectorId()), lineConnectors, (newValue)->{
			// -- changing a connector value
			int connectorId = ((IntStringPair)newValue).getKey();
			// The id goes both to this line's model and to the shared data key.
			lineModel.setLineConnectorId(connectorId);
			// update data value
			updateData(KEY_LINE_CONNECTOR, connectorId);

			// Choosing a connector on the last model appends a blank line for it to join; an
			// earlier line reuses the model after it. Re-rendering then shows or hides lines,
			// since connector 0 cuts the visible chain there.
			if(index == lines.size()-1) {
				lines.add(new IfActionLineModel());
			} 
			
			// render again
			reCreateLines();
		});
		
		
		return line;
	}

	private void addText(InlineActionContainer line, IfActionLineModel lineModel) {
		// Each text change writes straight to the model without re-rendering.
		line.addText(InlineActionContainer.SECTION_MIDDLE, lineModel.getValue(), (newVal)->{
			lineModel.setValue((String)newVal);
		});
	}

	private void addChoice(InlineActionContainer line, IfActionLineModel lineModel) {
		// photoshop tool selector
		if(lineModel.getDynamicVar().getChoicesClass() == PhotoshopTool.class) {
			// Photoshop tool choices use their own tool list and look up the selection by the
			// stored name; the picked tool is stored as its toString text.
			line.addList(InlineActionContainer.SECTION_MIDDLE, PhotoshopTool.class, PhotoshopTool.getToolByName(lineModel.getValue()), PhotoshopTool.toolsList,(newValue)->{
				lineModel.setValue(newValue.toString());
				reCreateLines();
			});
		} else {
		// normal string array
			@SuppressWarnings("unchecked")
			ArrayList<String> list = (ArrayList<String>)lineModel.getDynamicVar().getChoices().stream().map(Object::toString)
			.collect(Collectors.toList());
			
			// Other choice variables offer their choices as strings, with the stored value as the
			// selection.
			line.addList(InlineActionContainer.SECTION_MIDDLE, String.class, lineModel.getValue(), list ,(newValue)->{
				lineModel.setValue(newValue.toString());
				reCreateLines();
			});
		}
		
	}

	/**
	 * Get an IntString Pair from list by id, falling back to the first entry
	 */
	private IntStringPair getPairFromId(ArrayList<IntStringPair> list, int id) {
		// Returns the first pair whose key matches, else the first entry, which is id 0 in all
		// three lists built by the constructor.
		for(IntStringPair pair : list) {
			if(pair.getKey()==id) return pair;
		}
		return list.get(0);
	}

	
	private void showComparablesList(DropDownMultiLevel chooser, IfActionLineModel el) {
		// A fresh popup is built per click, with a disabled IF header followed by three menu
		// sections; every entry's handler assigns the picked variable to this line.
		final MaxSizedContextMenu popup = new MaxSizedContextMenu();
		popup.setMaxHeight(500);
		MenuItem internalTagTitle = new MenuItem();
		internalTagTitle.setText("IF");
		internalTagTitle.setDisable(true);
		popup.getItems().add(internalTagTitle);
		
		// custom button state vars
		DynamicVarManager.get().getMenuCustom(popup, (state)->{ handleSelectedDynamicVar(state, el, chooser); }, DynamicVar.ButtonStateVar);
		
		// button states
		DynamicVarManager.get().getMenuStates(new DynamicVarCriteria(2),popup, (state)->{ handleSelectedDynamicVar(state, el, chooser); });
		
		// plugin states
		DynamicVarManager.get().getMenuPluginStates(new DynamicVarCriteria(2),popup, (state)->{ handleSelectedDynamicVar(state, el, chooser);} );
		
		// show at x - width of textfield
		popup.show(chooser.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x-chooser.getTextFieldPart().getWidth(), MouseInfo.getPointerInfo().getLocation().y);
	}

	/**
	 * Pick a dynamic var and assign to line
	 */
	private void handleSelectedDynamicVar(DynamicVar dynamicVar, IfActionLineModel el, DropDownMultiLevel chooser) {
		// A new variable clears the value so text or a choice from the previous variable does not
		// carry over; the comparator id is kept and the chooser argument is not used.
		el.setDynamicVar(dynamicVar);
		el.setValue("");
		
		// Re-render so the comparator list and the value field match the new variable's type.
		reCreateLines();
	}
	
}
