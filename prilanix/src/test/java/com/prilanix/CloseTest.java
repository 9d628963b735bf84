/*
 * Closes the main window, opened as on macOS, and then a new Login window, expecting closeWindow
 * to give 0 for each. The manager must still list two devices after the first close and none after
 * the second.
 */
package com.prilanix;

import com.prilanix.view.Login;

import eu.almevik.morena.Manager;

import javax.swing.SwingUtilities;

import org.junit.Test;

import static com.prilanix.TestService.*;
import static org.junit.Assert.*;

/**
 * Closing a window releases the scanner manager and ends the program.
 */
public class CloseTest {

    @Test
    public void closingEitherWindowReleasesTheManagerAndEndsTheProgram() throws Exception {
        TestService service = TestService.start();
        try {
            assertEquals(Integer.valueOf(0), closeWindow(service.mainWindow("Mac OS X")));
            assertTrue(Manager.getInstance().available());
            assertEquals(2, Manager.getInstance().listDevices().size());
            // A one-element array lets the lambda hand back the window it builds on the event
            // thread.
            Login[] login = new Login[1];
            SwingUtilities.invokeAndWait(() -> login[0] = new Login());
            assertEquals(Integer.valueOf(0), closeWindow(login[0]));
            assertTrue(Manager.getInstance().listDevices().isEmpty());
        } finally {
            disposeWindows();
            service.stop();
        }
    }
}
