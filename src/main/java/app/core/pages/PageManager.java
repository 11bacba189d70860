package app.core.pages;

import java.util.HashMap;

/**
 * The pages of the device by path; a page not seen before is created with the last part of its
 * path as title.
 */
public class PageManager {

    private static final PageManager instance = new PageManager();
    private final HashMap<String, Page> pages = new HashMap<>();

    public static class Page {
        private final String title;

        public Page(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    public static PageManager get() {
        return instance;
    }

    public synchronized Page getPage(String pagePath) {
        // The title is the text after the last slash: "/main/sub" gives "sub", and a path without
        // a slash is its own title. A null path throws.
        return pages.computeIfAbsent(pagePath, p -> new Page(p.substring(p.lastIndexOf('/') + 1)));
    }
}
