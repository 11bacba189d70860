/*
 * Composes one image by stacking rows from top to bottom on a canvas. Each add method records a
 * Row with its type, content and height, adds that height to a running total, and may widen the
 * canvas, then returns the builder so calls can be chained. getSnapShotImage sizes a canvas from
 * those totals, fills a dark background, and draws the rows in the order they were added, each at
 * a running vertical position and in a style chosen by its type, before snapshotting the canvas.
 * renderPaneInMemory is a separate static helper that snapshots a pane off screen.
 */
package app.core.utilities;

import java.util.ArrayList;

import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Pair;

/**
 * This is a wrapper class to build a complex image and return it.
 */
public class SnapShotBuilder {

	/**
	 * The title and subtitle row height and the descriptor row height; both the height total and
	 * the text baselines in getSnapShotImage derive from these, so changing one moves text and
	 * layout together.
	 */
	private static final int DEFAULT_TITLE_HEIGHT = 50;
	private static final int DEFAULT_DESCRIPTOR_HEIGHT = 30;

	/**
	 * Rows in draw order; height is the sum of row heights plus any y offsets, and width starts at
	 * 600 and only ever grows.
	 */
	private ArrayList<Row> rows = new ArrayList<Row>();
	private int height;
	private int width = 600;

	/**
	 * Header images add height but never widen the canvas, so a header wider than the current
	 * width is clipped at the right edge.
	 */
	public SnapShotBuilder addHeader(Image image) {
		Row newRow = new Row(Row.TYPE_IMAGE, image, (int) image.getHeight(), false);
		rows.add(newRow);
		height += image.getHeight();
		return this;
	}

	public SnapShotBuilder addImage(WritableImage image) {
		Row newRow = new Row(Row.TYPE_WRITABLE_IMAGE, image, (int) image.getHeight(), true);
		rows.add(newRow);
		height += image.getHeight();
		// Widening keeps a 10-pixel margin: a 700-wide image gives a width of 710, while an image
		// narrower than 590 leaves the width at 600.
		width = (int) Math.max(width, image.getWidth() + 10);
		return this;
	}

	public SnapShotBuilder addImage(WritableImage image, int x, int y) {
		Row newRow = new Row(Row.TYPE_WRITABLE_IMAGE, image, (int) image.getHeight(), true);
		// The offset moves the image during drawing, and offsetY also pushes every later row down
		// by that amount, so height counts it too.
		newRow.setOffset(x, y);
		rows.add(newRow);
		height += image.getHeight() + y;
		width = (int) Math.max(width, image.getWidth() + 10 + x);
		return this;
	}

	public SnapShotBuilder addImage(Image image) {
		return addImage(image, true);	
	}
	
	/**
	 * Passing false keeps the current width, so a wider image is drawn at x 0 and cut off at the
	 * right edge.
	 */
	public SnapShotBuilder addImage(Image image, boolean shouldWidenImageIfNecessary) {
		Row newRow = new Row(Row.TYPE_IMAGE, image, (int) image.getHeight(), true);
		rows.add(newRow);
		height += image.getHeight();
		
		if (shouldWidenImageIfNecessary) {
			width = (int) Math.max(width, image.getWidth() + 10);
		}
		return this;
	}

	/**
	 * Title and subtitle rows both reserve 50 pixels and differ only in the font size used when
	 * they are drawn.
	 */
	public SnapShotBuilder addTitle(final String title) {
		Row newRow = new Row(Row.TYPE_TITLE, title, DEFAULT_TITLE_HEIGHT, true);
		rows.add(newRow);
		this.height += DEFAULT_TITLE_HEIGHT;
		return this;
	}

	public SnapShotBuilder addSubTitle(String subTitle) {
		Row newRow = new Row(Row.TYPE_SUB_TITLE, subTitle, DEFAULT_TITLE_HEIGHT, true);
		rows.add(newRow);
		this.height += DEFAULT_TITLE_HEIGHT;
		return this;
	}

	/**
	 * Key and value are stored as a Pair and drawn at x 24 and x 300 in the same 30-pixel band.
	 */
	public SnapShotBuilder addDescriptor(String key, String value) {
		Row newRow = new Row(Row.TYPE_DESCRIPTOR, new Pair<String, String>(key, value), DEFAULT_DESCRIPTOR_HEIGHT,
				true);
		rows.add(newRow);
		this.height += DEFAULT_DESCRIPTOR_HEIGHT;
		return this;
	}

	/**
	 * A spacer draws nothing; it only advances the vertical position by space pixels.
	 */
	public SnapShotBuilder addSpace(int space) {
		Row newRow = new Row(Row.TYPE_SPACER, null, space, false);
		rows.add(newRow);
		this.height += space;
		return this;
	}

	public SnapShotBuilder addButtonPreview(Image image, int buttonWidth, int buttonHeight) {
		int imgWidth = (int) image.getWidth();
		int imgHeight = (int) image.getHeight();
		// The image's own width and height go into the row's x and y, which getSnapShotImage uses
		// to centre the image and to size its background band.
		Row newRow = new Row(Row.TYPE_CENTERED_IMAGE, image, imgHeight, true, imgWidth, imgHeight);
		rows.add(newRow);
		this.height += imgHeight;
		this.width = (int) Math.max(this.width, image.getWidth());
		return this;
	}

	public WritableImage getSnapShotImage() {
		SnapshotParameters sp = new SnapshotParameters();
		sp.setFill(Color.web("#313131"));
		int currentHeight = 0;

		// The canvas is 50 pixels taller than the summed row heights, and the background fill
		// covers that extra strip too.
		Canvas canvas = new Canvas(width, height + 50);
		GraphicsContext gc = canvas.getGraphicsContext2D();
		gc.setFill(Color.web("#313131"));
		gc.fillRect(0, 0, width, height + 50);

		// White is the default text fill; it is reset after every row because descriptor and
		// centred-image rows change the fill.
		gc.setFill(Color.web("#ffffff"));
		gc.setFont(new Font("Roboto", 32));

		for (Row row : rows) {
			switch (row.type) {
			case Row.TYPE_TITLE:
				gc.setFont(new Font("Roboto", 32));
				// The baseline sits 10 pixels above the bottom of the 50-pixel row: a row starting
				// at y 100 draws its text at y 140.
				gc.fillText((String) row.item, 22, currentHeight + DEFAULT_TITLE_HEIGHT - 10);
				break;
			case Row.TYPE_SUB_TITLE:
				gc.setFont(new Font("Roboto", 22));
				gc.fillText((String) row.item, 22, currentHeight + DEFAULT_TITLE_HEIGHT - 10);
				break;
			case Row.TYPE_DESCRIPTOR: {
				gc.setFill(Color.web("#4b4b4b"));
				gc.fillRect(0, currentHeight, width, DEFAULT_DESCRIPTOR_HEIGHT);

				Pair<String, String> item = (Pair<String, String>) row.item;
				gc.setFill(Color.web("#b4b4b4"));
				gc.setFont(new Font("Roboto", 16));
				// The baseline is 5 pixels above the bottom of the 30-pixel band, so descenders
				// stay inside the grey background.
				gc.fillText(item.getKey(), 24, currentHeight + DEFAULT_DESCRIPTOR_HEIGHT - 5);

				gc.setFill(Color.web("#ffffff"));
				gc.setFont(new Font("Roboto", 16));
				gc.fillText(item.getValue(), 300, currentHeight + DEFAULT_DESCRIPTOR_HEIGHT - 5);

				break;
			}
			case Row.TYPE_IMAGE:
				gc.drawImage((Image) row.item, 0, currentHeight);
				break;
			case Row.TYPE_WRITABLE_IMAGE:
				System.out.println("Writable Image widht: " + ((WritableImage) row.item).getWidth());
				gc.drawImage((WritableImage) row.item, row.offsetX, currentHeight + row.offsetY);
				break;
			case Row.TYPE_CENTERED_IMAGE:
				gc.setFill(Color.web("#4b4b4b"));
				gc.fillRect(0, currentHeight, width, row.y);

				int w = row.x;
				// Centres horizontally: a canvas 600 wide and an image 200 wide give an offset of
				// 200.
				int offset = (int) ((width - w) * 0.5f);
				gc.drawImage((Image) row.item, offset, currentHeight);
				break;
			}
			gc.setFill(Color.web("#ffffff"));
			System.out.println("H: " + currentHeight);
			// Advances by the row height plus offsetY, matching the extra height that addImage
			// with offsets added to the total.
			currentHeight += row.height + row.offsetY;
		}

		// The snapshot uses the same grey fill as the canvas background, and passing null makes
		// JavaFX allocate a new image.
		return canvas.snapshot(sp, null);
	}

	/**
	 * This class is used to represent generic values, since everything is drawn as
	 * an Image in the end this makes it easier to compose them.
	 */
	class Row {
		/**
		 * Type codes used by the switch in getSnapShotImage; TYPE_SPACER has no case there, so a
		 * spacer row only advances the position.
		 */
		public static final int TYPE_TITLE = 1;
		public static final int TYPE_IMAGE = 2;
		public static final int TYPE_WRITABLE_IMAGE = 3;
		public static final int TYPE_CENTERED_IMAGE = 4;
		public static final int TYPE_SUB_TITLE = 5;
		public static final int TYPE_SPACER = 6;
		public static final int TYPE_DESCRIPTOR = 7;

		public int type;
		public Object item;
		public boolean includeForWidthCalculation;
		public int height;

		/**
		 * Set only by the six-argument constructor, which receives the centred image's width and
		 * height; for other rows they remain 0.
		 */
		public int x;
		public int y;

		/**
		 * Non-zero only when set through addImage with offsets, where they shift that image and
		 * push later rows down.
		 */
		public int offsetX = 0;
		public int offsetY = 0;

		public Row(int type, Object item, int height, boolean includeForWidthCalculation) {
			this.type = type;
			this.item = item;
			this.height = height;
			this.includeForWidthCalculation = includeForWidthCalculation;
		}

		public Row(int type, Object item, int height, boolean includeForWidthCalculation, int x, int y) {
			this.type = type;
			this.item = item;
			this.height = height;
			this.includeForWidthCalculation = includeForWidthCalculation;
			this.x = x;
			this.y = y;
		}

		public void setOffset(int x, int y) {
			this.offsetX = x;
			this.offsetY = y;
		}
	}

	public static WritableImage renderPaneInMemory(Pane view) {
		SnapshotParameters sp = new SnapshotParameters();
		// The fill shows through transparent areas of the pane in the snapshot.
		sp.setFill(Color.web("#2a2a2a"));

		HBox holder = new HBox();
		// Adding the pane here removes it from any parent it already had, because a JavaFX node
		// can have only one parent.
		holder.getChildren().add(view);

		VBox actionBox = new VBox();
		actionBox.getChildren().add(holder);

		// Attaching the layout to a scene lets it be styled and laid out before the snapshot
		Scene tempScene = new Scene(actionBox, 2000, 500);

		WritableImage result = view.snapshot(sp, null);
		// Clearing the outer box detaches holder from it after the image has been captured.
		actionBox.getChildren().clear();
		return result;
	}

}
