/*
 * Stand-in for the TWAIN library's SK.gnome.morena package, which no registry serves: only the
 * members WindowsScanService calls. Its scanner's paper is the page images in SCANNER_PAGES.
 */
package SK.gnome.morena;

/**
 * A source of scanned images.
 */
public interface MorenaSource {

    void setColorMode() throws MorenaException;

    void setResolution(double resolution) throws MorenaException;
}
