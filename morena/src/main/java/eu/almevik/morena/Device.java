package eu.almevik.morena;

import java.awt.Component;

/**
 * A device found by a {@link Manager}; its <code>toString()</code> is its name.
 */
public interface Device {

    /**
     * Shows the device's options dialog.
     *
     * @return <code>true</code> if the user accepted the options.
     */
    boolean setupDevice(Component parent) throws Exception;

    /**
     * Starts transferring an image; the listener is told when it is done or failed.
     */
    void startTransfer(TransferDoneListener transferDoneListener) throws Exception;
}
