/*
 * Stand-in for the TWAIN library's SK.gnome.twain package, which no registry serves: its one
 * scanner is there when the environment variable SCANNER_PAGES names a folder of page images.
 */
package SK.gnome.twain;

import java.awt.Component;
import java.io.File;

public class TwainManager {

    private static TwainSource source;

    /**
     * @return the scanner, or null when there is none.
     */
    public static TwainSource selectSource(Component parent, String name) throws TwainException {
        String pages = System.getenv("SCANNER_PAGES");
        if (pages == null || !new File(pages).isDirectory()) {
            return null;
        }
        source = new TwainSource(new File(pages));
        return source;
    }

    public static void close() throws TwainException {
        source = null;
    }
}
