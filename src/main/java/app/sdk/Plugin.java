package app.sdk;

/**
 * StateStore matches ${value:<id>} codes by CODE_PREFIX alone, so a changed prefix stops older
 * texts from expanding.
 */
public class Plugin {

    /**
     * Start of the code that shows a state's value in text: ${value:<id>}.
     */
    public static final String CODE_PREFIX = "${value:";
}
