/*
 * Builds one card for a custom state and keeps its current-value label in step with state changes.
 * The card is laid out either as a fixed-width tile or as a row that spans the given width,
 * depending on the style passed in. The constructor registers the card on the PubSub bus and picks
 * a layout builder. Each builder creates the title, the value label, and the delete, edit and
 * palette buttons. Color choices go through setColor, which saves the color through
 * CustomStateManager and restyles the colored node of the active layout. Whoever discards the card
 * must call clear so it leaves the bus.
 */
package app.mainscreen.views.customstates;

import app.core.alert.MessageUtil;
import app.core.states.StateAwareChangeEvent;
import app.core.states.StateAwarenessManager;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.mainscreen.views.customstates.msg.GlobalStateRemovedMsg;
import app.mainscreen.views.customstates.stages.AddCustomStateStage;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.util.Duration;

/**
 * The layout builders set header, colorTag and title. Which of header or colorTag carries the
 * state color depends on listStyle, and setColor relies on that same pairing.
 */
public class CustomStateView extends VBox {

    /**
     * Tile width in pixels. The title gets this minus 32 so the 32-pixel palette button fits
     * beside it: 200 - 32 = 168.
     */
    private static final int VIEW_WIDTH = 200;
    /**
     * Height of the tile header, shared by the title label and the palette button so the two line
     * up.
     */
    private static final int TITLE_HEIGHT = 40;

    private HBox header;
    private HBox colorTag;
    private Label title;
    private Label stateDefaultValue;
    private Label stateId;
    private Label stateCurrentValue;
    private CustomState state = null;
    private int listStyle = CustomStatesScreen.LIST_TYPE_TILES;
    /**
     * Width handed in by the screen. Only the row layout reads it, to split the space among its
     * columns.
     */
    private double maxWidth = 100;

    public CustomStateView(CustomState state, int listStyle, double width) {
        this.state = state;
        this.listStyle = listStyle;
        this.maxWidth = width;
        // Registering here lets onStateAwareChangeEvent receive events posted on the bus. The card
        // stays registered until clear is called.
        PubSub.get().register(this);

        // A listStyle matching neither constant hits no case, so the card is left with no
        // children.
        switch (listStyle) {
            case CustomStatesScreen.LIST_TYPE_TILES:
                setupAsTile();
                break;
            case CustomStatesScreen.LIST_TYPE_LIST:
                setupAsListItem();
                break;
        }
    }

    private void setupAsListItem() {
        setStyle("-fx-background-radius: 10 10 10 10;");

        double btnSize = 32;
        double widthValuePrefix = 130;
        double widthHeader = maxWidth * 0.3;
        // The value column gets what remains of maxWidth after three 32-pixel buttons, a 30%
        // header and a fixed 130 for the value prefix. With maxWidth 1000 the header is 300 and
        // the value column is 1000 - 96 - 300 - 130 = 474.
        double widthSummary = maxWidth - (btnSize * 3) - widthHeader - widthValuePrefix;

        HBox listBox = new HBox();
        getChildren().add(listBox);
        listBox.setStyle("-fx-background-color: " + AppThemeManager.get().getCurrentTheme().getPanelColor() + "; -fx-background-radius: 10 10 10 10;");

        colorTag = new HBox();
        JavaFXUtils.setNodeExactWidth(colorTag,  35);
        // In row mode this tag is the colored strip, rounded only on the left to match the row's
        // left edge. setColor rewrites this same style string.
        colorTag.setStyle("-fx-background-color: " + state.getColor() + ";" +
                          "-fx-background-radius: 10 0 0 10;");
        listBox.getChildren().add(colorTag);

        header = new HBox();
        JavaFXUtils.setNodeExactWidth(header, (int) widthHeader);
        title = new Label(state.getPrettyName());
        title.setStyle("-fx-padding: 5 10 5 10;" +
                       "-fx-font-size: 14px;");
        title.setWrapText(true);
        header.getChildren().add(title);
        title.setAlignment(Pos.CENTER_LEFT);
        listBox.getChildren().add(header);

        Label currentValDesc = new Label(Messages.getString("CustomStateView.summary_current_value"));
        currentValDesc.getStyleClass().add("GlobalEventView_item_desc");
        listBox.getChildren().add(currentValDesc);

        // A state the awareness manager does not know yet is shown with an empty value.
        String stateValue = "";
        if (StateAwarenessManager.getInstance().getStateById(state.getId()) != null) {
            stateValue = StateAwarenessManager.getInstance().getStateById(state.getId()).get();
        }

        stateCurrentValue = new Label(stateValue);
        stateCurrentValue.getStyleClass().add("GlobalEventView_item_value_big");
        stateCurrentValue.setWrapText(true);
        // Fixing the value column to the computed remainder keeps the trailing buttons at the same
        // position in every row built with the same width.
        JavaFXUtils.setNodeExactWidth(stateCurrentValue, (int) widthSummary);
        listBox.getChildren().add(stateCurrentValue);

        HBox buttonContainer = new HBox();
        buttonContainer.setStyle("-fx-background-color: " + AppThemeManager.get().getCurrentTheme().getPanelColor() + ";");

        final Button btnRemove = new Button();
        btnRemove.getStyleClass().add("GlobalEventView_redbutton_list");
        btnRemove.setStyle(AppThemeManager.get().getCurrentColorScheme());
        JavaFXUtils.setNodeExactWidth(btnRemove, (int) btnSize);
        btnRemove.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // Nothing is removed unless the user confirms. After removal, the
                // GlobalStateRemovedMsg makes the screen rebuild every card, which replaces this
                // one, so the card itself is not changed here.
                if (MessageUtil.showYesNoMessage(Messages.getString("AddCustomStateStage.delete_are_you_sure"))) {
                    CustomStateManager.getInstance().removeStateById(state.getId());
                    PubSub.get().post(new GlobalStateRemovedMsg());
                }
            }
        });
        listBox.getChildren().add(btnRemove);

        final Button btnEdit = new Button();
        btnEdit.getStyleClass().add("GlobalEventView_button_list");
        btnEdit.setStyle(AppThemeManager.get().getCurrentColorScheme());
        JavaFXUtils.setNodeExactWidth(btnEdit, (int) btnSize);
        btnEdit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // The edit dialog is the same stage used for adding a state. It is seeded with
                // this card's state through setData before it is shown.
                AddCustomStateStage wnd = new AddCustomStateStage(null, new AddCustomStateStage.OnResultListener() {

                    @Override
                    public void onSuccess(CustomState state) {
                        // Only labels that exist are updated, from the state the dialog returns.
                        // The card's color and current value are left as they are.
                        if (stateId != null) {
                            stateId.setText(state.getId());
                        }

                        if (stateDefaultValue != null) {
                            stateDefaultValue.setText(state.getDefaultValue());
                        }

                        if (title != null) {
                            title.setText(state.getPrettyName());
                        }
                    }

                    @Override
                    public void onCanceled() {
                    }
                });

                // The dialog is owned by the main stage and modal to the whole application, so no
                // other window takes input until it closes.
                wnd.initOwner(MainStage.ref);
                wnd.initModality(Modality.APPLICATION_MODAL);
                wnd.setData(state);
                wnd.show();
            }
        });
        listBox.getChildren().add(btnEdit);

        final Button btnChangeColor = new Button();
        ImageView iv = new ImageView(CustomStateManager.getInstance().getPaletteImage());
        iv.setOpacity(0.8);
        btnChangeColor.setGraphic(iv);
        btnChangeColor.getStyleClass().add("GlobalEventViewToggle");
        JavaFXUtils.setNodeExactWidth(btnChangeColor, (int) btnSize);
        btnChangeColor.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                ContextMenu menu = new ContextMenu();
                // There is one menu item per color name. The final copy in index lets each item's
                // handler read colorValues at its own position, which requires colorValues to be
                // at least as long as colorNames.
                for (int i = 0; i < CustomStateManager.colorNames.length; i++) {
                    final int index = i;
                    MenuItem item = new MenuItem(CustomStateManager.colorNames[index]);
                    item.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent t) {
                            setColor(CustomStateManager.colorValues[index]);
                        }
                    });

                    menu.getItems().add(item);
                }
                // The menu opens below the button (the AWT pointer is unknown without a display).
                menu.show(btnChangeColor, Side.BOTTOM, 0, 0);
            }
        });
        listBox.getChildren().add(btnChangeColor);
    }

    private void setupAsTile() {
        // Tiles use the fixed 200-pixel width rather than maxWidth.
        JavaFXUtils.setNodeExactWidth(this, VIEW_WIDTH);
        setStyle("-fx-background-radius: 10 10 0 0;");
        header = new HBox();
        JavaFXUtils.setNodeExactWidth(header, VIEW_WIDTH);
        header.setPrefHeight(TITLE_HEIGHT);
        // In tile mode the header carries the state color, with only its top corners rounded.
        // setColor later rewrites this same style string.
        header.setStyle("-fx-background-color: " + state.getColor() + ";" +
                        "-fx-background-radius: 10 10 0 0;");
        title = new Label(state.getPrettyName());
        title.setStyle("-fx-padding: 5 10 5 10;" + 
                       "-fx-font-size: 14px;");
        JavaFXUtils.setNodeExactWidth(title, VIEW_WIDTH - 32);
        JavaFXUtils.setNodeExactHeight(title, TITLE_HEIGHT);
        title.setWrapText(true);
        header.getChildren().add(title);
        title.setAlignment(Pos.CENTER_LEFT);

        final Button btnChangeColor = new Button();
        ImageView iv = new ImageView(CustomStateManager.getInstance().getPaletteImage());
        iv.setOpacity(0.8);
        btnChangeColor.setGraphic(iv);
        btnChangeColor.getStyleClass().add("GlobalEventViewToggle");
        JavaFXUtils.setNodeExactWidth(btnChangeColor, 32);
        JavaFXUtils.setNodeExactHeight(btnChangeColor, TITLE_HEIGHT);
        btnChangeColor.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                ContextMenu menu = new ContextMenu();
                for (int i = 0; i < CustomStateManager.colorNames.length; i++) {
                    final int index = i;
                    MenuItem item = new MenuItem(CustomStateManager.colorNames[index]);
                    item.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent t) {
                            setColor(CustomStateManager.colorValues[index]);
                        }
                    });

                    menu.getItems().add(item);
                }
                // This builds the same color menu as the row layout and opens it below the palette
                // button.
                menu.show(btnChangeColor, Side.BOTTOM, 0, 0);
            }
        });
        header.getChildren().add(btnChangeColor);

        getChildren().add(header);

        VBox summary = new VBox();
        summary.setStyle("-fx-background-color: " + AppThemeManager.get().getCurrentTheme().getPanelColor() + ";");
        Label currentValDesc = new Label(Messages.getString("CustomStateView.summary_current_value"));
        currentValDesc.getStyleClass().add("GlobalEventView_item_desc");
        summary.getChildren().add(currentValDesc);

        // As in the row layout, a state the awareness manager does not know shows an empty value.
        String stateValue = "";
        if (StateAwarenessManager.getInstance().getStateById(state.getId()) != null) {
            stateValue = StateAwarenessManager.getInstance().getStateById(state.getId()).get();
        }

        stateCurrentValue = new Label(stateValue);
        stateCurrentValue.getStyleClass().add("GlobalEventView_item_value_big");
        stateCurrentValue.setWrapText(true);
        summary.getChildren().add(stateCurrentValue);

        getChildren().add(summary);

        HBox buttonContainer = new HBox();
        buttonContainer.setStyle("-fx-background-color: transparent;");

        // Tile buttons carry text and have fixed 100 by 28 sizes, whereas the row buttons have no
        // text and are sized to 32 pixels wide.
        final Button btnRemove = new Button(Messages.getString("GlobalEventView.btn_delete"));
        JavaFXUtils.setNodeExactWidth(btnRemove, 100);
        JavaFXUtils.setNodeExactHeight(btnRemove, 28);
        btnRemove.getStyleClass().add("GlobalEventView_redbutton");
        btnRemove.setStyle(AppThemeManager.get().getCurrentColorScheme());
        btnRemove.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // Same confirm-then-remove flow as the row layout. The rebuild triggered by the
                // message replaces this tile.
                if (MessageUtil.showYesNoMessage(Messages.getString("AddCustomStateStage.delete_are_you_sure"))) {
                    CustomStateManager.getInstance().removeStateById(state.getId());
                    PubSub.get().post(new GlobalStateRemovedMsg());
                }
            }
        });
        buttonContainer.getChildren().add(btnRemove);

        final Button btnEdit = new Button(Messages.getString("GlobalEventView.btn_edit"));
        JavaFXUtils.setNodeExactWidth(btnEdit, 100);
        JavaFXUtils.setNodeExactHeight(btnEdit, 28);
        btnEdit.getStyleClass().add("GlobalEventView_button");
        btnEdit.setStyle(AppThemeManager.get().getCurrentColorScheme());
        btnEdit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // Same edit dialog and the same label updates as the row layout.
                AddCustomStateStage wnd = new AddCustomStateStage(null, new AddCustomStateStage.OnResultListener() {

                    @Override
                    public void onSuccess(CustomState state) {
                        if (stateId != null) {
                            stateId.setText(state.getId());
                        }

                        if (stateDefaultValue != null) {
                            stateDefaultValue.setText(state.getDefaultValue());
                        }

                        if (title != null) {
                            title.setText(state.getPrettyName());
                        }
                    }

                    @Override
                    public void onCanceled() {
                    }
                });

                wnd.initOwner(MainStage.ref);
                wnd.initModality(Modality.APPLICATION_MODAL);
                wnd.setData(state);
                wnd.show();
            }
        });
        buttonContainer.getChildren().add(btnEdit);
        getChildren().add(buttonContainer);
    }

    /**
     * The color is stored on the state and saved through the manager before the restyle, so a
     * later rebuild reads the new color. Nothing happens when no state is held.
     */
    private void setColor(String color) {
        if (state != null) {
            state.setColor(color);
            CustomStateManager.getInstance().updateColorAndSave(state.getId(), state.getColor());

            // The restyle is queued on the JavaFX thread. Because setStyle replaces the whole
            // inline style, the radius is written again along with the color. Row mode restyles
            // colorTag and tile mode restyles header, matching the nodes each builder colored.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
			        if(listStyle == CustomStatesScreen.LIST_TYPE_LIST) {
                        colorTag.setStyle("-fx-background-color: " + state.getColor() + ";" +
                                "-fx-background-radius: 10 0 0 10;");
                    }else {
			            header.setStyle("-fx-background-color: " + state.getColor() + ";" +
                                "-fx-background-radius: 10 10 0 0;");
                    }
                }
            });
        }
    }

    @Subscribe
    public void onStateAwareChangeEvent(final StateAwareChangeEvent msg) {
        // Ids are compared ignoring case, and events for other states are ignored. The label
        // update and the glow are queued with Platform.runLater so they run on the JavaFX thread
        // whichever thread posted the event.
        if (state.getId().equalsIgnoreCase(msg.getId())) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    stateCurrentValue.setText(msg.getStringValue());
                    // The white glow flashes the card to signal that the value changed.
                    startTriggeredAnimation(Color.WHITE);
                }
            });
        }
    }

    /**
     * Sets a centered 50-pixel drop shadow on the whole card, then shrinks its height and width to
     * 0 over 1000 ms with ease-in-out. The second key frame, also at 1000 ms, removes the effect
     * so the spent shadow does not stay. Each call replaces the effect with a new shadow and
     * starts its own timeline.
     */
    private void startTriggeredAnimation(Color color) {
        int depth = 50;
        DropShadow borderGlow = new DropShadow(); // Glow around the whole view
        borderGlow.setOffsetY(0f);
        borderGlow.setOffsetX(0f);
        borderGlow.setColor(color);
        borderGlow.setWidth(depth);
        borderGlow.setHeight(depth);
        setEffect(borderGlow);

        Timeline timeline = new Timeline();
        KeyValue kv;

        kv = new KeyValue(borderGlow.heightProperty(), 0, Interpolator.EASE_BOTH); // Animate the size of the highlight - shrink from current value down to 0 over 1000mS
        KeyFrame kf = new KeyFrame(Duration.millis(1000), kv);
        timeline.getKeyFrames().add(kf);
        kv = new KeyValue(borderGlow.widthProperty(), 0,
                Interpolator.EASE_BOTH);
        kf = new KeyFrame(Duration.millis(1000), new EventHandler<ActionEvent>() { // When animation completes reset the effect back to null
            public void handle(ActionEvent ae) {
                setEffect(null);
            }
        }, kv);
        timeline.getKeyFrames().add(kf);
        timeline.play();
    }

    /**
     * The screen calls this before dropping a card, so discarded cards stop receiving change
     * events.
     */
    public void clear() {
        PubSub.get().unregister(this);
    }
}
