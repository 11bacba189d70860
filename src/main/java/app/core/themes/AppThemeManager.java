/*
 * Keeps one shared theme for the application and fills it with a fixed set of named hex colors the
 * first time get is called. Callers read single colors by key through getColor, or the whole
 * scheme as one string through getCurrentColorScheme, which passes the call to the theme.
 */
package app.core.themes;

public class AppThemeManager {

    private static AppThemeManager instance;

    private AppThemeManager() {

    }

    /**
     * Created and loaded under the class lock, so the colors are added once and other threads wait
     * until they are.
     */
    public static synchronized AppThemeManager get() {
        if (instance == null) {
            instance = new AppThemeManager();
            instance.load();
        }
        return instance;
    }

    /**
     * This is set when the manager is constructed, so it already exists when get calls load right
     * afterwards.
     */
    private AppTheme currentTheme = new AppTheme(1, "Default");
    
    private void load() {
    	currentTheme.addColor("appBgColor", "#1e1e1e");
        currentTheme.addColor("appStageBgColor", "#000000");
        currentTheme.addColor("workspaceBgColor", "#444444");
        currentTheme.addColor("workspaceBgColorDisabled", "#2f2f2f");
        currentTheme.addColor("workspaceBgColorDisabledHighlight", "#373737");
        currentTheme.addColor("workspaceButton", "#666666");
        currentTheme.addColor("accentColor", "#708090");
        currentTheme.addColor("panelBg", "#313131");
        currentTheme.addColor("panelBgDarker", "#252525");
        currentTheme.addColor("panelTitleColor", "#b7d1eb");
        currentTheme.addColor("panelControlColor", "#444444");
        currentTheme.addColor("actionColor", "#2278d5");
        currentTheme.addColor("actionColorHighlight", "#3582d5");
    }
    
    public String getCurrentColorScheme() {
    	return currentTheme.getCssString();
    }
    
    public String getColor(String key) {
    	String color = currentTheme.getColor(key);
    	// An unknown key gives white; for example, getColor("missing") returns "#ffffff" rather
    	// than null.
    	return color != null ? color : "#ffffff";
    }
    
    public AppTheme getCurrentTheme() {
    	return currentTheme;
    }
}
