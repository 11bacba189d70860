/*
 * Fetches a URL's body as UTF-8 text through one shared HttpClient and turns every failure, a
 * malformed URL included, into a logged error and an empty string.
 */
package app.utils;

import app.core.logging.Logger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class HttpUtils {

    /**
     * Shared by all calls; follows redirects except from HTTPS to HTTP and gives up connecting
     * after 10 seconds, while each request allows 20 seconds in all.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Returns the body of the URL as UTF-8 text, or "" when it cannot be fetched.
     */
    public static String doGetRequestUtf8(String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).GET().build();
            // The body is returned whatever the status code, so an error page comes back as its
            // text.
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (Exception e) {
            Logger.get().logError("Http", "GET " + url + " failed: " + e.getMessage());
            return "";
        }
    }
}
