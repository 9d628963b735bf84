/*
 * Stand-in for the TWAIN library's SK.gnome.twain package, which no registry serves: a scanner
 * whose paper is the page images in a folder, taken in file-name order.
 */
package SK.gnome.twain;

import SK.gnome.morena.MorenaSource;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

public class TwainSource implements MorenaSource {

    private final LinkedList<File> pages;

    TwainSource(File folder) {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        pages = new LinkedList<>(Arrays.asList(files));
    }

    /**
     * Pages are scanned as their images are: colour and resolution stay theirs.
     */
    public void setColorMode() {
    }

    public void setResolution(double resolution) {
    }

    /**
     * @return whether pages are left in this scan.
     */
    public boolean hasMoreImages() {
        return !pages.isEmpty();
    }

    /**
     * @return the next page, or null when none is left.
     */
    public File nextPage() {
        return pages.poll();
    }
}
