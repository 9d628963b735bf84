/*
 * Stand-in for the TWAIN library's SK.gnome.twain package, which no registry serves.
 */
package SK.gnome.twain;

public class TwainException extends Exception {

    private static final long serialVersionUID = 1L;
}
