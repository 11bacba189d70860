package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.frames.Messages;
import app.utils.StateStore;
import app.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;

/**
 * Action that loads an image file and places it on the system clipboard, blocking until the copy
 * has been done.
 */
public class CopyImageToClipboardAction extends BaseAction {

	private static final long serialVersionUID = -6747413436726026631L;

	/** The type identifier for this action. */
	public static final String TYPE = "COPY_IMAGE_CLIPBOARD";

	/** The set of allowed contexts for this action. */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/** The data key for the image path. */
	private static final String KEY_IMAGE_PATH = "KEY_IP";

	/** A flag used to wait for the asynchronous clipboard operation to complete. */
	private AtomicBoolean waitForFinish = new AtomicBoolean(false);

	/**
	 * Constructs a new CopyImageToClipboardAction and initializes its default
	 * configuration.
	 */
	public CopyImageToClipboardAction() {
		// define data for user interface
		setInfo("kActionType", TYPE);
		setInfo("kName", "Copy image to clipboard");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_image_to_clipboard"));
		setInfo("kCI", 5);
		setInfo("kColorIndex", 1);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// add fields for the json store
		addData(KEY_IMAGE_PATH, "");
	}

	/**
	 * Generates a description of this action.
	 *
	 * @param type the type of description
	 * @return a string containing the formatted description
	 */
	@Override
	public String getDescription(int type) {
		// The description shows the expanded path, so it reflects the current state values rather
		// than the raw stored text.
		String imagePath = StateStore.formatWithStateReplacement((String) getData(KEY_IMAGE_PATH));

		return "(" + getInfo("kName") + ") " + imagePath;
	}

	/**
	 * Executes the action by copying the specified image file to the system
	 * clipboard.
	 * <p>
	 * The method checks if the image file exists. If it does, it loads the image,
	 * places it into the system clipboard, and waits until the operation finishes.
	 * </p>
	 */
	@Override
	public void doAction() {
		// get settings to execute action properly
		String imagePath = StateStore.formatWithStateReplacement((String) getData(KEY_IMAGE_PATH));

		// The path is taken after placeholder expansion. A file that does not exist is only
		// logged; the clipboard is left unchanged.
		File file = new File(imagePath);
		if (file.exists()) {
			// only copy if the image exists
			waitForFinish.set(false);

			// The clipboard is accessed through Platform.runLater, so the image load and the copy
			// run on the JavaFX application thread.
			Platform.runLater(() -> {
				Image img = new Image(file.toURI().toString());

				Clipboard clipboard = Clipboard.getSystemClipboard();
				ClipboardContent content = new ClipboardContent();
				content.putImage(img);
				clipboard.setContent(content);

				waitForFinish.set(true);
			});

			// wait for the event to finish
			while (!waitForFinish.get()) {
				Tools.sleep(10);
			}
		} else {
			Logger.get().logError("Actions", "File does not exist. Cannot copy image to the clipboard.");
		}
	}

	/**
	 * Creates and returns the layout for configuring this action in the user
	 * interface.
	 *
	 * @param radius                  the radius for the layout
	 * @param topMargin               the top margin in pixels
	 * @param bottomMargin            the bottom margin in pixels
	 * @param overrideRadiusLeftTop   the radius override for left-top
	 * @param overrideRadiusLeftBottom the radius override for left-bottom
	 * @return a Pane containing the UI components for the action
	 */
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// These patterns limit the file picker offered in the editor; doAction itself accepts any
		// existing file path.
		ArrayList<String> extensions = new ArrayList<String>();
		extensions.add("*.jpg");
		extensions.add("*.png");
		extensions.add("*.gif");

		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("CopyImageToClipboardAction.prefix_copy_image"));

		container.addFileValueEnabled(InlineActionContainer.SECTION_END, (String) getData(KEY_IMAGE_PATH), extensions,
				newValue -> updateData(KEY_IMAGE_PATH, newValue), 1);

		return container;
	}

	/**
	 * Retrieves the image path stored in this action.
	 *
	 * @return the image path as a string
	 */
	public String getImagePath() {
		return (String) getData(KEY_IMAGE_PATH);
	}

	/**
	 * Sets the image path for this action.
	 *
	 * @param imagePath the image path to store
	 */
	public void setImagePath(String imagePath) {
		updateData(KEY_IMAGE_PATH, imagePath);
	}
}
