/*
 * Holds the current theme, taken once when the class first loads.
 */
package app.core.themes;

public class ThemeUtil {

    public static AppTheme currentTheme = AppThemeManager.get().getCurrentTheme();
}
