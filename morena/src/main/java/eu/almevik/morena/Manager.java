package eu.almevik.morena;

import eu.almevik.morena.ica.ICAManager;

import java.awt.Component;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Device manager: finds the devices and lets the user pick one.
 */
public abstract class Manager {

    /**
     * Always returns the one shared ICA manager.
     */
    public static Manager getInstance() {
        return ICAManager.INSTANCE;
    }

    /**
     * @return the devices detected so far.
     */
    public abstract List<Device> listDevices();

    /**
     * @return <code>true</code> if the device sub-system can be used.
     */
    public abstract boolean available();

    public abstract void close();

    /**
     * Asks the user to pick one of the detected devices.
     *
     * @return the chosen device, or <code>null</code> when there is none or the user cancels.
     */
    public Device selectDevice(Component parent) {
        if (!available() || listDevices().isEmpty()) {
            return null;
        }
        Object[] devices = listDevices().toArray();
        // JOptionPane returns null on cancel, so the cast passes null through. The first device is
        // preselected.
        return (Device) JOptionPane.showInputDialog(parent, "Select a device", "Devices",
                JOptionPane.QUESTION_MESSAGE, null, devices, devices[0]);
    }

    /**
     * Wakes a thread that waits in <code>available()</code> for devices.
     */
    protected synchronized void fireDeviceConnected(Device device) {
        notifyAll();
    }

    protected synchronized void fireDeviceDisconnected(Device device) {
        // Removals also wake waiters, so any change to the device list ends a wait.
        notifyAll();
    }

    protected void debug(String message) {
        // Logged at FINE, so it is not shown at the default logging level.
        Logger.getLogger(getClass().getName()).fine(message);
    }
}
