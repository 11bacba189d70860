package app.categories.utility.localmsg;

/**
 * A request to bring the window of the named process to the front.
 */
public class ActivateWindowMsg {

    private final String token;

    /**
     * Stored as given; a null or empty token is not rejected here.
     */
    public ActivateWindowMsg(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
