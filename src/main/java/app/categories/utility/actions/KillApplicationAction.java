/*
 * Ends a running process by image name using the Windows taskkill command. Two fields are stored:
 * the name text, with state placeholders expanded at run time, and an option where 0 runs plain
 * taskkill /IM and 1 adds /F to force it; any other option is logged and rejected. The layout
 * offers the two options as a list plus a text field, and getPairFromId maps the stored option
 * back to a list entry. doAction starts AsyncStreamProcessing readers on the child's output and
 * error streams, then blocks until the command exits.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.AsyncStreamProcessing;
import app.utils.StateStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class KillApplicationAction extends BaseAction {

	private static final long serialVersionUID = 1497791756478374698L;

	public static final String TYPE = "WIN_CLOSE_APPLICATION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_CONTENT_VALUE = "kTC";
	private static final String KEY_OPTION = "kO";

	public KillApplicationAction() {
		// define data for user interface
		setInfo("kActionType", TYPE);
		setInfo("kName", "Close Application");
		setInfo("kMN", Messages.getString("Action.windows_close_application"));
		setInfo("kCI", 5);
		setInfo("kColorIndex", 1);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);

		// add fields for the json store
		addData(KEY_CONTENT_VALUE, "");
		// The option is stored as an int, and doAction casts it back with (int), so the stored
		// value must unbox as an Integer.
		addData(KEY_OPTION, 0);
	}

	@Override
	public void doAction() {
		String newText = StateStore.formatWithStateReplacement((String) getData(KEY_CONTENT_VALUE));
		int option = (int) getData(KEY_OPTION);

		// ensure we have a valid option
		if (option != 0 && option != 1) {
			// Rejects any option other than 0 or 1 before a process is built.
			Logger.get().logError("Utilities", "Closing application failed because the action does not have a valid close option.");
			return;
		}

		ProcessBuilder pb = null;
		// Each argument is passed to ProcessBuilder separately with no shell, so the name reaches
		// taskkill as a single argument; for example notepad.exe with option 1 runs taskkill /F
		// /IM notepad.exe, and an asterisk goes to taskkill itself as a wildcard.
		if (option == 0) {
			// soft close
			pb = new ProcessBuilder("taskkill", "/IM", newText);
		} else {
			// force close
			pb = new ProcessBuilder("taskkill", "/F", "/IM", newText);
		}

		try {
			Process process = pb.start();

			// Both streams are read before waitFor; a child whose output fills an unread pipe
			// buffer can stall, and waitFor would then never return.
			new AsyncStreamProcessing(process.getInputStream(), "()", "Utilities").start();
			new AsyncStreamProcessing(process.getErrorStream(), "(Error)", "Utilities").start();

			// The exit code is ignored, so a name that matches nothing leaves only what taskkill
			// prints to its streams.
			process.waitFor();
		} catch (IOException e) {
			Logger.get().logError("Utilities", "Could not close the application (1): " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.get().logError("Utilities", "Could not close the application (2): " + e.getMessage());
		} catch (Exception e) {
			Logger.get().logError("Utilities", "Closing application failed: " + e.getMessage());
		}
	}

	@Override
	public javafx.scene.layout.HBox getActionLayout(int radius, int topMargin, int bottomMargin,
			int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("CloseApplication.option.soft_close")));
		options.add(new IntStringPair(1, Messages.getString("CloseApplication.option.force_close")));

		InlineActionContainer container = new InlineActionContainer(this);

		// Selecting a pair stores only its integer key, the value doAction reads.
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairFromId((int) getData(KEY_OPTION)), options,
				newVal -> updateData(KEY_OPTION, ((IntStringPair) newVal).getKey()));

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("KillApplicationAction.label_the_application_with_filename"), true);

		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_CONTENT_VALUE), newValue -> updateData(KEY_CONTENT_VALUE, newValue));

		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("KillApplicationAction.label_use_asterix_as_wildcard"), true);

		return container;
	}

	/**
	 * Maps 1 to the force entry and every other value, invalid ones included, to soft close, so a
	 * bad stored option displays as soft close even though doAction rejects it.
	 */
	private IntStringPair getPairFromId(int data) {
		if (data == 1) {
			return new IntStringPair(1, Messages.getString("CloseApplication.option.force_close"));
		}

		return new IntStringPair(0, Messages.getString("CloseApplication.option.soft_close"));
	}
}
