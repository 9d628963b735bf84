package eu.almevik.morena.ica;

import eu.almevik.morena.MorenaException;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TransferDoneListener;
import eu.almevik.morena.TransferListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ICA scanner object.
 *
 */
public class ICAScanner extends ICADevice implements Scanner {

    private int
        initialized = 0;            // Is driver initialized?

    private int
        bitDepth = 0;                // The scanning bit depth

    private ArrayList<Integer>
        supportedBitDepths;          // Modes supported by the device

    private int
        resolution = 0;              // The scanning resolution

    private ArrayList<Integer>
        supportedResolutions;        // Resolutions supported

    private int
        x = -1,                      // The left upper corner of the scanning window
        y = -1,                      // The left upper corner of the scanning window
        width = -1,                  // The scanning area width
        height = -1;                 // The scanning area height

    private int
        duplexSupported = 0,         // Is duplex supported on this scanner?
        duplexEnabled = 0;           // Is duplex enabled on this scanner?

    // Functional units supported by the scanner device
    private int
        flatbedFU = -1,              // -1 means not supported
        feederFU = -1;

    /**
     * Initializes the scanner driver.
     */
    private native void _initialize(long handle);

    /**
     * Starts the actual transferring of the scanned image.
     */
    private native void _transfer(long handle, int mode)
        throws MorenaException;

    /**
     * Gets the progress from the driver, from 0 (started)
     * to 100 (finished).
     */
    private native double _getProgress(long handle);

    private native void _cancelTransfer(long handle);

    /**
     * The scanning object constructor.
     *
     * @param name the symbolic name of the Scanner
     * @param handle the native handle of the device.
     */
    ICAScanner(String name, long handle) {
        // Java requires the super call first. The native handle is then passed to the driver
        // initialization.
        super(name, handle);
        _initialize(handle);
    }

    public void startTransfer(TransferDoneListener transferDoneListener, int format)
        throws Exception	{
        // ProgressReporter reads the inherited transferDoneListener field.
        super.startTransfer(transferDoneListener, format);
        // Transfer errors go to the listener instead of being thrown. Errors that are not
        // MorenaException are reported with code -1.
        try {
            _transfer(handle, format);
        } catch (MorenaException e) {
            transferDoneListener.transferFailed(e.getErrorCode(), e.getMessage());
        } catch (Throwable t) {
            transferDoneListener.transferFailed(-1, t.toString());
        }
        // Progress reporting is still scheduled after a failed transfer. The casts in
        // ProgressReporter depend on this instanceof check.
        if (transferDoneListener instanceof TransferListener) {
            // Report progress to listeners that accept it
            if (timer == null)
            	timer = new Timer(true);
            // Only one reporter polls at a time. Cancelling the old one also sends a final
            // progress of 100.
            if (reporter != null)
                reporter.cancel();
            // First poll after 100 ms, then every 100 ms at a fixed rate.
            timer.scheduleAtFixedRate(reporter = new ProgressReporter(),
                    100, 100);
        }
    }

    /**
     * Sets the bit depth that is used. A negative value selects
     * greyscale scanning of that depth.
     *
     * @param bitDepth an <code>int</code> specifying the bit depth scanned
     * with.
     */
    public void setMode(int bitDepth) {
        // Not checked against getSupportedModes().
        this.bitDepth = bitDepth;
    }

    public int getMode() {
        return bitDepth;
    }

    /**
     * The list stays null until the first add, so getSupportedModes() can return null. Example: 8
     * adds 8 and -8, while 1 adds only 1.
     */
    private void addBitDepth(int mode) {
        if (supportedBitDepths == null)
            supportedBitDepths = new ArrayList<Integer>();
        supportedBitDepths.add(Integer.valueOf(mode));
        // Depths above 1 are also offered as their negative (greyscale) value
        if (mode > 1)
            supportedBitDepths.add(Integer.valueOf(-mode));
    }

    public List<Integer> getSupportedModes() {
        return supportedBitDepths;
    }

    /**
     * Sets the resolution that will be scanned in.
     *
     * @param resolution an <code>int</code> value of the resolution in
     * dpi (dots per inch).
     */
    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getResolution() {
        return resolution;
    }

    /**
     * As with bit depths, getSupportedResolutions() returns null until a resolution is added.
     */
    private void addResolution(int resolution) {
        if (supportedResolutions == null)
            supportedResolutions = new ArrayList<Integer>();
        supportedResolutions.add(Integer.valueOf(resolution));
    }

    public List<Integer> getSupportedResolutions() {
        return supportedResolutions;
    }

    /**
     * Sets the scanning window. The values sets both the initial
     * position of the scanning window and its size.
     *
     * @param x an <code>int</code> horizontal position of the
     * scanning window.
     * @param y an <code>int</code> vertical position of the scanning
     * window.
     * @param width an <code>int</code> width of the scanning window.
     * @param height an <code>int</code> height of the scanning window.
     */
    public void setFrame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The reporter is cancelled first, so the listener sees 100 before the native cancel.
     */
    public void cancelTransfer(){
    	if (reporter != null)
    		reporter.cancel();
        _cancelTransfer(handle);
    }

    public int getFlatbedFunctionalUnit() {
        return flatbedFU;
    }

    public int getFeederFunctionalUnit() {
        return feederFU;
    }

    public boolean isDuplexSupported() {
        return duplexSupported != 0;
    }

    public boolean isDuplexEnabled() {
        return duplexEnabled != 0;
    }

    public void setDuplexEnabled(boolean enabled) {
        this.duplexEnabled = enabled ? 1 : 0;
    }

    /**
     * Transfer progress reporting timer task.
     */
    private class ProgressReporter extends TimerTask {
        private int lastStatus = -1;

        public void run() {
            // The fraction is truncated, e.g. 99.7 is reported as 99.
            int status = (int)_getProgress(handle);
            if (status != lastStatus) {
                // Only report when progress is different
                ((TransferListener)transferDoneListener).transferProgress(status);
                lastStatus = status;
            }
        }

        /**
         * Always reports 100, even after a failure or cancel. The cast only holds because a
         * reporter is created for TransferListener listeners alone.
         */
        public boolean cancel() {
            TransferListener listener = (TransferListener)transferDoneListener;
            // A later poll that also reads 100 is not reported a second time.
            lastStatus = 100;
            listener.transferProgress(100);
            return super.cancel();
        }
    }
}
