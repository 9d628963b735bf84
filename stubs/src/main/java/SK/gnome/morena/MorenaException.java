/*
 * Stand-in for the TWAIN library's SK.gnome.morena package, which no registry serves.
 */
package SK.gnome.morena;

public class MorenaException extends Exception {

    private static final long serialVersionUID = 1L;
}
