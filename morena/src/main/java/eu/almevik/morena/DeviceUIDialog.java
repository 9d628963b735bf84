package eu.almevik.morena;

/**
 * A device's options dialog.
 */
public interface DeviceUIDialog {

    /**
     * @return <code>true</code> if the options were accepted.
     */
    boolean display();
}
