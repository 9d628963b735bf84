package eu.almevik.morena.ica;

import eu.almevik.morena.Device;
import eu.almevik.morena.TransferDoneListener;
import eu.almevik.morena.ui.ScannerUIDialog;

import java.awt.Component;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ICA device object.
 */
public abstract class ICADevice implements Device, ICAConstants {

    protected String
        name;                        // The symbolic name of the device

    protected long
        handle;                      // The native handle of the device

    /**
     * Replaced by each startTransfer, so only the latest transfer's listener is held.
     */
    protected TransferDoneListener
        transferDoneListener;        // The listener of the current transfer

    protected Timer
        timer;                       // Runs the progress reporter

    protected TimerTask
        reporter;                    // Reports the current transfer's progress

    /**
     * Stored as given. It is not checked against the scanner's flatbed or feeder unit.
     */
    private int
        functionalUnit = 0;          // The functional unit scanned from

    ICADevice(String name, long handle) {
        this.name = name;
        this.handle = handle;
    }

    /**
     * Shows the options dialog; only a scanner has one, for other devices this throws.
     */
    public boolean setupDevice(Component parent) throws Exception {
        return ScannerUIDialog.createDeviceUI(parent, this).display();
    }

    public void startTransfer(TransferDoneListener transferDoneListener) throws Exception {
        // FORMAT_DEFAULT lets the device use its default image file format.
        startTransfer(transferDoneListener, FORMAT_DEFAULT);
    }

    /**
     * Keeps the listener of this transfer.
     */
    public void startTransfer(TransferDoneListener transferDoneListener, int format) throws Exception {
        // ICAScanner calls this before its native transfer, so the field is set before progress
        // polling reads it.
        this.transferDoneListener = transferDoneListener;
    }

    public int getFunctionalUnit() {
        return functionalUnit;
    }

    public void setFunctionalUnit(int functionalUnit) {
        this.functionalUnit = functionalUnit;
    }

    public String toString() {
        // Shown as the device label in Manager.selectDevice, and compared against names in
        // ICAManager.remove.
        return name;
    }
}
