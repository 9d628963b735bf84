/*
 * Starts the upload service, opens the main window with os.name set to a macOS name, runs a pdf
 * Scan&Upload, waits up to 20 s for the no-scanner status, then asserts that closing the window
 * makes the program exit with status 0.
 */
package com.prilanix;

import com.prilanix.view.PrilanixScanUpload;

import org.junit.After;
import org.junit.Test;

import static com.prilanix.TestService.*;
import static org.junit.Assert.assertEquals;

/**
 * macOS without the Image Capture library: no scanner, and the window still closes the program.
 */
public class MacScanWithoutLibraryTest {

    private TestService service;

    @After
    public void tearDown() throws Exception {
        disposeWindows();
        // stop also puts back the os.name that mainWindow set, so later tests see the real
        // platform again.
        service.stop();
    }

    @Test
    public void noScannerIsFoundAndClosingEndsTheProgram() throws Exception {
        service = TestService.start();
        PrilanixScanUpload window = service.mainWindow("Mac OS X");
        scan(window, "pdf");
        await("Scanner was not found.", () -> status(window).getText());
        // closeWindow stops the exit and returns its status, so 0 here is the status the program
        // asked to exit with.
        assertEquals(Integer.valueOf(0), closeWindow(window));
    }
}
