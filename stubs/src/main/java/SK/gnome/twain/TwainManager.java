/*
 * Stand-in for the TWAIN library's SK.gnome.twain package, which no registry serves: its one
 * scanner is there when the environment variable SCANNER_PAGES names a folder of page images.
 */
package SK.gnome.twain;

import java.awt.Component;
import java.io.File;

public class TwainManager {

    /**
     * @return the scanner, or null when there is none.
     */
    public static TwainSource selectSource(Component parent, String name) throws TwainException {
        String pages = System.getenv("SCANNER_PAGES");
        if (pages == null || !new File(pages).isDirectory()) {
            return null;
        }
        return new TwainSource(new File(pages));
    }

    /**
     * Each scan has a source of its own, so nothing is held to release.
     */
    public static void close() throws TwainException {
    }
}
