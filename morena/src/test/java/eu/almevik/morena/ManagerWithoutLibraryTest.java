package eu.almevik.morena;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A machine without Image Capture: no device, no dialog, and closing still works.
 */
public class ManagerWithoutLibraryTest {

    /**
     * The timeout fails the test instead of letting it hang if close blocks.
     */
    @Test(timeout = 10000)
    public void noDeviceIsSelectedAndCloseReturns() {
        assertNull(Manager.getInstance().selectDevice(null));
        Manager.getInstance().close();
    }
}
