package eu.almevik.morena.ica;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Implementation of the manager of ICA devices.
 *
 */
public class ICAManager extends Manager implements ICAConstants {

    /**
     * Single shared instance. The constructor is private, so this is the only ICAManager.
     */
    public final static
    ICAManager INSTANCE = new ICAManager();

    private boolean
        isInitialized = false;     // Is the ICA sub-system initialized?

    private boolean
        isAvailable = false;       // Is the ICA sub-system available?

    private List<Device>
        devices = new Vector<Device>();        // The list with the detected devices

    /**
     * Initializes the ICA Infrastructure. It may be unavailable on
     * some platforms and/or setups.
     */
    private native void _initialize();

    /**
     * Closes the ICA subsystem.
     */
    private native void _close();

    /**
     * Adds a new device to the list of detected devices.
     */
    private void add(String name, long handle, int type) {
        ICADevice device;

        // Bit 2 of the type flags marks a scanner
        if (Configuration.isScanner(name, (type & 2) != 0))
            device = new ICAScanner(name, handle);
        else
            device = new ICACamera(name, handle);

        devices.add(device);
        fireDeviceConnected(device);
        debug("Adding device 0x" + Long.toHexString(handle) + " " + name);
    }

    /**
     * Removes a device with specified name from the list of detected
     * devices.
     */
    private void remove(String name, long handle) {
        Device device;
        Iterator<Device> iterator = devices.iterator();

        while (iterator.hasNext()) {
            device = iterator.next();
            // Devices are matched by their toString() against the name, not by handle. The handle is
            // only used in the log line.
            if (name.equals(device.toString())) {
                // Removing through the list while iterating is only valid because the loop breaks
                // right after. Another iterator.next() would throw
                // ConcurrentModificationException. Only the first match is removed.
                devices.remove(device);
                fireDeviceDisconnected(device);
                debug("Removing device 0x" + Long.toHexString(handle) + " " + name);
                break;
            }
        }
    }

    /**
     * Private constructor: we don't want people instantiating this
     * from the outside.
     */
    private ICAManager() {

    }

    /**
     * Implementation of the <code>listDevices</code> command. Returns
     * all devices detected so far; the list is empty if none was found.
     *
     * @return list with the detected devices.
     * @see eu.almevik.morena.Manager
     */
    public List<Device> listDevices() {
        // Returns the live Vector, not a copy, so callers see later adds and removes.
        return devices;
    }

    /**
     * Checks if a manager can be used. The ICA sub-system is
     * initialized on the first call.
     *
     * @return <code>true</code> if the device manager can be
     * accessed, <code>false</code> otherwise.
     */
    public boolean available() {
        // Initialization is attempted once. The finally block marks it done even when
        // _initialize() throws, so a failure is never retried and isAvailable stays false.
        if (!isInitialized) {
            try {
                System.loadLibrary(LIBRARY_NAME);
                _initialize();
                isAvailable = true;
                // Wait up to a second after initialization
                synchronized(this) {
                    // wait() needs the monitor held, otherwise IllegalMonitorStateException. It
                    // returns after 1000 ms unless notified earlier.
                    wait(1000);
                }
            } catch (Throwable t) {
                // We just ignore it, sub-system is not available
            } finally {
                isInitialized = true;
            }
        }
        return isAvailable;
    }

    /**
     * Closes the ICA subsystem.
     */
    public void close() {
        // isInitialized is not reset here, so available() keeps returning the earlier result.
        // Without the sub-system there is nothing to close.
        if (isAvailable)
            _close();
    }

    public String toString() {
        return "ICA";
    }
}
