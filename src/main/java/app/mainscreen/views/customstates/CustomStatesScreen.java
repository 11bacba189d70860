/*
 * Shows every custom state as a card, either in a tile grid or in a row list. The cards are
 * rebuilt whenever a state is added or removed or the layout is switched. The chosen layout is
 * read from and written to Pref, and the content width is recomputed from the main stage width and
 * the number of states. Each rebuild unregisters and discards the old cards before creating new
 * ones from CustomStateManager. The screen listens on the PubSub bus for removals posted by cards
 * and leaves the bus in cleanup.
 */
package app.mainscreen.views.customstates;

import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.mainscreen.views.BaseMainScreenView;
import app.mainscreen.views.customstates.msg.GlobalStateRemovedMsg;
import app.mainscreen.views.customstates.stages.AddCustomStateStage;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * Both containers are built once in the constructor. Only the one matching listStyle is placed in
 * the scroll pane at any time.
 */
public class CustomStatesScreen extends BaseMainScreenView {

    private TilePane stateContainer;
    private VBox stateListContainer;

    private ScrollPane scrollContainer;
    private Label title;

    /**
     * Layout ids shared with CustomStateView. The chosen id is also the int saved in Pref.
     */
    public static final int LIST_TYPE_TILES = 1;
    public static final int LIST_TYPE_LIST = 2;

    private int listStyle = LIST_TYPE_TILES;

    /**
     * Content width, set by recalculateWidth and passed to each card as its row width.
     */
    private double width = 100;

    public CustomStatesScreen() {
        PubSub.get().register(this);

        // The saved layout is read before any views are built, so the first reload uses it.
        listStyle = Pref.get().getGlobalStatesListStyle();

        getStyleClass().add("generalTabBackground");
        setStyle(AppThemeManager.get().getCurrentColorScheme());

        HBox actionsList = new HBox(10);

        // Add custom state button
        Button btnAddState = new Button(Messages.getString("CustomStateScreen.btn_add_custom_state"));
        btnAddState.getStyleClass().add("workspaceButton");
        btnAddState.setStyle(AppThemeManager.get().getCurrentColorScheme());
        JavaFXUtils.setNodeExactHeight(btnAddState, 32);
        btnAddState.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent evt) {
                // A new state can be added only when the upgrade warning returns RESULT_CONTINUE.
                // Success recomputes the width, as the count may cross the threshold, and rebuilds
                // the whole list.
                if (UpgradePopup.showWarning(
                        2,
                        ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForGlobalStates())
                                .setDetailedMessage(Messages.getString("ProUpgrade.msg_global_states_needs_pro")),
                        true, false) == UpgradePopup.RESULT_CONTINUE) {
                    AddCustomStateStage wnd = new AddCustomStateStage(null, new AddCustomStateStage.OnResultListener() {

                        @Override
                        public void onSuccess(CustomState state) {
                            updateVisuals();
                        }

                        @Override
                        public void onCanceled() {
                        }
                    });

                    wnd.initOwner(MainStage.ref);
                    wnd.initModality(Modality.APPLICATION_MODAL);
                    wnd.show();
                }
            }
        });
        actionsList.getChildren().add(btnAddState);
        HBox.setMargin(btnAddState, new Insets(0, 50, 0, 0));

        // Show tiles button
        Button btnTilesList = new Button();
        btnTilesList.getStyleClass().add("btnShowTiles");
        btnTilesList.setStyle(AppThemeManager.get().getCurrentColorScheme());
        btnTilesList.setTooltip(new Tooltip("Switch to Tile-mode"));
        btnTilesList.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent evt) {
                // Switching layout saves the choice and rebuilds using the width already held; the
                // width is not recomputed here.
                listStyle = LIST_TYPE_TILES;
                Pref.get().setGlobalStatesListStyle(listStyle);
                reloadGlobalStatesViews(width);
            }
        });
        actionsList.getChildren().add(btnTilesList);

        // Show list button
        Button btnList = new Button();
        btnList.getStyleClass().add("btnShowList");
        btnList.setStyle(AppThemeManager.get().getCurrentColorScheme());
        btnList.setTooltip(new Tooltip("Switch to Row-mode"));
        btnList.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent evt) {
                listStyle = LIST_TYPE_LIST;
                Pref.get().setGlobalStatesListStyle(listStyle);
                reloadGlobalStatesViews(width);

            }
        });
        actionsList.getChildren().add(btnList);

        VBox.setMargin(actionsList, new Insets(26, 10, 20, 30));
        getChildren().add(actionsList);

        // Container list
        scrollContainer = new ScrollPane();
        VBox.setVgrow(scrollContainer, Priority.ALWAYS);
        getChildren().add(scrollContainer);

        // Needs MainStage.ref to exist, since the width comes from its current width. This must
        // run before the containers below are sized.
        recalculateWidth();

        // Set tiles
        scrollContainer.getStyleClass().add("workspaceObjectListContainer");
        scrollContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
        scrollContainer.setPadding(new Insets(0, 0, 0, 20));

        stateContainer = new TilePane();
        stateContainer.getStyleClass().add("workspaceObjectList");
        stateContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
        stateContainer.setPrefWidth(width);
        stateContainer.setMinWidth(width);
        stateContainer.setMaxWidth(width);
        stateContainer.setHgap(20);
        stateContainer.setVgap(16);

        // Set list
        stateListContainer = new VBox();
        stateListContainer.getStyleClass().add("workspaceObjectList");
        stateListContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
        stateListContainer.setPrefWidth(width);
        stateListContainer.setMinWidth(width);
        stateListContainer.setMaxWidth(width);

        reloadGlobalStatesViews(width);
    }

    @Override
    public void updateVisuals() {
        // The width is recomputed first, then both containers are resized, since either one may be
        // shown after the reload. The row padding is set only here, so the row container has none
        // until the first call.
        recalculateWidth();
        stateContainer.setPrefWidth(width);
        stateContainer.setMinWidth(width);
        stateContainer.setMaxWidth(width);

        stateListContainer.setPrefWidth(width);
        stateListContainer.setMinWidth(width);
        stateListContainer.setMaxWidth(width);
	    stateListContainer.setPadding(new Insets(10, 0, 30, 0));
        reloadGlobalStatesViews(width);
    }

    private void fillList() {
        ArrayList<CustomState> customStates = CustomStateManager.getInstance().getStates();

        for (CustomState state : customStates) {
            // Each row card gets the current listStyle and width. The margin leaves 5 pixels at
            // the top and on both sides of each row.
            CustomStateView view = new CustomStateView(state, listStyle, width);
            VBox.setMargin(view, new Insets(5, 5, 0, 5));
            stateListContainer.getChildren().add(view);
        }
    }

    private void fillTiles() {
        ArrayList<CustomState> customStates = CustomStateManager.getInstance().getStates();

        for (CustomState state : customStates) {
            CustomStateView view = new CustomStateView(state, listStyle, width);
            stateContainer.getChildren().add(view);
        }
    }

    private void reloadGlobalStatesViews(double width) {
        clearList();

        // A saved value matching neither constant falls back to tiles.
        switch (listStyle) {
            case LIST_TYPE_TILES:
                fillTiles();
                scrollContainer.setContent(stateContainer);
                break;
            case LIST_TYPE_LIST:
                fillList();
                scrollContainer.setContent(stateListContainer);
                break;
            default:
                fillTiles();
                scrollContainer.setContent(stateContainer);
                break;
        }
    }

    private void clearList() {
        // TILES
        for (Node n : stateContainer.getChildren()) {
            if (n instanceof CustomStateView) {
                ((CustomStateView) n).clear();
            }
        }
        stateContainer.getChildren().clear();

        // LIST
        for (Node n : stateListContainer.getChildren()) {
            if (n instanceof CustomStateView) {
                ((CustomStateView) n).clear();
            }
        }
        stateListContainer.getChildren().clear();
    }

    /**
     * Posted by a view's remove button. The rebuild runs on the FX thread, and the width and the
     * containers are recomputed first because the state count may have crossed the threshold.
     */
    @Subscribe
    public void onGlobalStateRemovedMsg(GlobalStateRemovedMsg msg) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                updateVisuals();
            }
        });
    }

    @Override
    public void cleanup() {
        // The screen leaves the bus first, then its cards leave it through clearList, before the
        // base class runs its own cleanup.
        PubSub.get().unregister(this);
        clearList();
        getChildren().clear();
        super.cleanup();
    }

    private void recalculateWidth() {
        // Fewer than 9 states take a fixed 372 pixels (270 + 16 + 16 + 70) off the stage width,
        // while 9 or more take only 44. With a 1280-pixel stage, that gives 908 or 1236.
        if (CustomStateManager.getInstance().getStates().size() < 9) {
            width = MainStage.ref.getWidth() - 270 - 16 - 16 - 70;
        } else {
            width = MainStage.ref.getWidth() - 44;
        }
    }
}
