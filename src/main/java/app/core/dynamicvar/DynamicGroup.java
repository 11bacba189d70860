/*
 * Serves as a node in a tree of placeholder variables: named subgroups plus the vars held
 * directly. Text formatting, menu building and code lookup all walk the tree depth first, visiting
 * subgroups before the node's own vars. Group names are compared without regard to case, both when
 * checking for a name and when removing a group.
 */
package app.core.dynamicvar;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.scene.control.Menu;

public class DynamicGroup {

    private ArrayList<DynamicGroup> groups = new ArrayList<>();
    private ArrayList<DynamicVar> vars = new ArrayList<>();
    private String name = "Unknown Group";

    public DynamicGroup(String name) {
        this.name = name;
    }

    public void add(DynamicVar dynamicVar) {
        // The null check matters because setDynamicVars can store null; in that case the var is
        // silently dropped.
        if (vars != null) {
            vars.add(dynamicVar);
        }
    }

    public void add(DynamicGroup dynamicGroup) {
        if (groups != null) {
            groups.add(dynamicGroup);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<DynamicVar> getDynamicVars() {
        return vars;
    }

    public void setDynamicVars(ArrayList<DynamicVar> dynamicVars) {
        this.vars = dynamicVars;
    }

    public ArrayList<DynamicGroup> getDynamicGroups() {
        return groups;
    }

    public void setDynamicGroups(ArrayList<DynamicGroup> dynamicGroups) {
        this.groups = dynamicGroups;
    }

    public boolean hasGroupWithName(String groupName) {
        for (DynamicGroup group : groups) {
            if (group.getName().equalsIgnoreCase(groupName)) {
                return true;
            }
        }
        return false;
    }

    public void removeGroup(String nameOfGroup) {
        for (Iterator<DynamicGroup> it = groups.iterator(); it.hasNext(); ) {
            DynamicGroup dyngroup = it.next();
            if (dyngroup.getName().equalsIgnoreCase(nameOfGroup)) {
                it.remove();
                // Only the first group matching the name is removed, so a second same-named group
                // added directly through add stays in place.
                return;
            }
        }
    }

    /**
     * Each step works on the output of the previous one: subgroups recurse first, then own vars.
     * As a result, text produced by an earlier replacement can be matched again by a later var.
     */
    public String format(String text) {
        String retVal = text;
        for (DynamicGroup group : groups) {
            retVal = group.format(retVal);
        }
        for (DynamicVar var : vars) {
            retVal = var.format(retVal);
        }
        return retVal;
    }

    public boolean addToMenu(Menu parent,
                             DynamicVar.TagOptionListener listener, DynamicVarCriteria criteria) {
        for (DynamicGroup group : groups) {
            Menu subMenu = new Menu(group.getName());
            // A submenu is attached only if something was added to it, so branches with no var
            // meeting the criteria disappear at every depth.
            if (group.addToMenu(subMenu, listener, criteria)) {
                parent.getItems().add(subMenu);
            }
        }
        for (DynamicVar var : vars) {
            if (var.meetsCriteria(criteria)) {
                parent.getItems().add(var.getMenuItem(listener));
            }
        }
        return parent.getItems().size() > 0;
    }

    /**
     * Returns the first var whose code matches regardless of case, searching subgroups before own
     * vars, or null when none matches.
     */
    public DynamicVar findDynamicVarByCode(String dynamicVarCode) {
        DynamicVar result = null;
        for (DynamicGroup group : getDynamicGroups()) {
            result = group.findDynamicVarByCode(dynamicVarCode);
            if (result != null) return result;
        }
        for (DynamicVar var : getDynamicVars()) {
            if (var.getCode().equalsIgnoreCase(dynamicVarCode)) {
                return var;
            }
        }
        return result;
    }

    /**
     * Empties the lists in place, so a list handed in through a setter or taken from a getter is
     * emptied as well.
     */
    public void clear() {
        groups.clear();
        vars.clear();
    }
}
