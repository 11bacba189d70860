/*
 * Describes one placeholder variable: a code to find in text, a display name, an id, a value type
 * and three flags saying whether it may be used in dynamic text, if statements or events.
 * Replacement itself is done by an attached Formatter, which is called only when the code occurs
 * in the text. Builder, fromState and fromStateObject configure instances, and getMenuItem turns a
 * var into a menu entry that reports a click to a TagOptionListener. For choice-typed vars,
 * choices and choiceClass hold the allowed values.
 */
package app.core.dynamicvar;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;

public class DynamicVar {

    public static final int TYPE_STRING = 0;
    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_CHOICE = 2;

    private String id;
    private String name;
    private String code;
    private int type = TYPE_STRING;

    /**
     * All three uses start enabled; only the Builder's exclude methods or the setters turn them
     * off.
     */
    private boolean useInEvent = true;
    private boolean useInText = true;
    private boolean useInIfStatement = true;
    private Formatter formatter;
    private List<Object> choices = new ArrayList<>();
    private Class<?> choiceClass = null;

    /**
     * Built at class load, so the Messages lookup runs then. Because it is excluded from dynamic
     * text, criteria 1 menus omit it.
     */
    public static DynamicVar ButtonStateVar = new Builder()
            .type(TYPE_CHOICE)
            .id("btnState")
            .name(Messages.getString("States.this_button_state"))
            .choices(Arrays.asList(new Object[]{"On", "Off"}))
            .choiceClass(String.class)
            .excludeFromDynamicText()
            .build();

    public static interface TagOptionListener {

        void onClickedOption(DynamicVar textTag);
    }

    public static interface Formatter {
        /**
         * Receives the var and the whole text and returns the full text with the replacement done,
         * not just the value.
         */
        String format(DynamicVar placeHolder, String currentValue);
    }

    public static class Builder {

        /**
         * Every call mutates this single instance and build returns it as is, so reusing a builder
         * or calling it after build changes the var already built.
         */
        private DynamicVar dynamicVar = new DynamicVar();

        public Builder id(String id) {
            dynamicVar.setId(id);
            return this;
        }

        public Builder name(String name) {
            dynamicVar.setName(name);
            return this;
        }

        public Builder code(String code) {
            dynamicVar.setCode(code);
            return this;
        }

        public Builder type(int type) {
            dynamicVar.setType(type);
            return this;
        }

        public Builder choices(List<Object> list) {
            dynamicVar.setChoices(list);
            return this;
        }

        public Builder choiceClass(Class<?> className) {
            dynamicVar.setChoiceClass(className);
            return this;
        }

        public Builder excludeFromDynamicText() {
            dynamicVar.setUseInText(false);
            return this;
        }

        public Builder excludeFromIfStatements() {
            dynamicVar.setUseInIfStatement(false);
            return this;
        }

        public Builder excludeFromEvents() {
            dynamicVar.setUseInEvent(false);
            return this;
        }

        public Builder setFormatter(Formatter formatter) {
            dynamicVar.setFormatter(formatter);
            return this;
        }

        public DynamicVar build() {
            return dynamicVar;
        }

        /**
         * Unlike fromStateObject, this leaves the event and if-statement flags on.
         */
        public Builder fromState(StateInfo state) {
            dynamicVar.setId(state.id);
            dynamicVar.setName(state.prettyName);
            dynamicVar.setCode(state.code);
            dynamicVar.setFormatter(new SimpleDynamicVarStringStateFormatter(state.code, state.id));
            return this;
        }
    }

    /**
     * These placeholders stay in place until the setters or the Builder replace them.
     */
    public DynamicVar() {
        id = "--error--";
        name = "Not Setup Dynamic Variable";
        code = "--error--";
    }

    public void setChoices(List<Object> list) {
        this.choices = list;
    }

    public List<Object> getChoices() {
        return this.choices;
    }

    public Class<?> getChoicesClass() {
        return choiceClass;
    }

    public void setChoiceClass(Class<?> className) {
        this.choiceClass = className;
    }

    public boolean register() {
        return DynamicVarManager.get().register(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isUseInEvent() {
        return useInEvent;
    }

    public void setUseInEvent(boolean useInEvent) {
        this.useInEvent = useInEvent;
    }

    public boolean isUseInText() {
        return useInText;
    }

    public void setUseInText(boolean useInText) {
        this.useInText = useInText;
    }

    public boolean isUseInIfStatement() {
        return useInIfStatement;
    }

    public void setUseInIfStatement(boolean useInIfStatement) {
        this.useInIfStatement = useInIfStatement;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    public void setFormatter(final Formatter formatter) {
        this.formatter = formatter;
    }

    /**
     * The check is a case-sensitive substring match; for example, with code "$x", "a $x b" goes to
     * the formatter, while "a $X b" is returned unchanged. A matching var with no formatter is
     * logged and the text is also returned unchanged.
     */
    public String format(String retVal) {
        if (retVal.contains(code)) {
            if (formatter != null) {
                retVal = formatter.format(this, retVal);
            } else Logger.get().logError("Replacement object found but no formatter has been attached.");
        }
        return retVal;
    }

    public MenuItem getMenuItem(final TagOptionListener listener) {
        MenuItem menuItem = new MenuItem();
        menuItem.setText(name);
        menuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // DynamicVar.this passes the enclosing var, not the anonymous handler.
                listener.onClickedOption(DynamicVar.this);
            }
        });
        return menuItem;
    }

    public String getColorHex() {
        // The same colour is returned for every var.
        return "#4986e7";
    }

    public boolean meetsCriteria(DynamicVarCriteria criteria) {
        // 1 = dynamic text, 2 = if statements, 3 = events
        switch (criteria.getUsableForType()) {
            case 1: return useInText;
            case 2: return useInIfStatement;
            case 3: return useInEvent;
        }
        return false;
    }

    /**
     * The current value of the state with this variable's id, "" when it has none.
     */
    public Object getCurrentState() {
        return StateAwarenessManager.getInstance().getValue(id, "");
    }

    /**
     * Vars built here can be used only in dynamic text, since the event and if-statement flags are
     * switched off.
     */
    public static DynamicVar fromStateObject(StateInfo state) {
        return new Builder()
                .id(state.id)
                .name(state.prettyName)
                .code(state.code)
                .setFormatter(new SimpleDynamicVarStringStateFormatter(state.code, state.id))
                .excludeFromEvents()
                .excludeFromIfStatements()
                .build();
    }
}
