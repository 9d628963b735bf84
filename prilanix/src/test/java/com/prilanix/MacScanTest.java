/*
 * Runs Scan&Upload in a main window opened as on macOS, with pages prepared in the scanner's page
 * folder before each scan. Each scan picks a format, confirms the first device, chooses flatbed or
 * feeder in the options dialog, and confirms or cancels. The uploads the service receives, or the
 * status text, are then checked. A flatbed scan gives one page, and a feeder scan takes every
 * page, into one PDF or one image each. A jam keeps the earlier pages, unreadable data ends in an
 * upload error, and an empty feeder or cancelled options upload nothing.
 */
package com.prilanix;

import com.itextpdf.text.pdf.PdfReader;
import com.prilanix.view.PrilanixScanUpload;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.prilanix.TestService.*;
import static org.junit.Assert.*;

/**
 * Scan&Upload on macOS, through the Image Capture stand-in.
 */
public class MacScanTest {

    private TestService service;
    private PrilanixScanUpload window;

    @Before
    public void setUp() throws Exception {
        service = TestService.start();
        window = service.mainWindow("Mac OS X");
    }

    @After
    public void tearDown() throws Exception {
        disposeWindows();
        service.stop();
    }

    @Test
    public void flatbedScansOnePage() throws Exception {
        pages(3);
        scanFrom("pdf", "flatbed", "OK");
        // Flatbed takes one page even though three are waiting.
        assertEquals(1, new PdfReader(service.awaitUploads(1, window).get(0).getPath()).getNumberOfPages());
    }

    @Test
    public void feederScansAllPagesIntoOnePdfOrAnImageEach() throws Exception {
        pages(3);
        scanFrom("pdf", "feeder", "OK");
        assertEquals(3, new PdfReader(service.awaitUploads(1, window).get(0).getPath()).getNumberOfPages());
        scanFrom("png", "feeder", "OK");
        // The three images from the png scan plus the earlier PDF make four uploads.
        List<File> uploads = service.awaitUploads(4, window);
        for (File upload : uploads) {
            assertTrue(upload.getName().endsWith(".pdf") || ImageIO.read(upload) != null);
        }
    }

    @Test
    public void feederJamKeepsThePagesBeforeIt() throws Exception {
        // A link to a file that does not exist is added after the readable pages, so one sheet
        // fails to load.
        Files.createSymbolicLink(new File(pages(2), "page3.png").toPath(), new File("missing").toPath());
        scanFrom("pdf", "feeder", "OK");
        assertEquals(2, new PdfReader(service.awaitUploads(1, window).get(0).getPath()).getNumberOfPages());
        // the jammed sheet was the last, so the feeder is empty now, as the next test expects
        scanFrom("pdf", "feeder", "OK");
        await("No more sheets in the document feeder", () -> status(window).getText());
    }

    @Test
    public void unreadablePageShowsAnError() throws Exception {
        // A feeder holding only three bytes that are not an image must end in the upload error
        // message.
        Files.write(new File(pages(0), "page.png").toPath(), new byte[] {1, 2, 3});
        scanFrom("pdf", "feeder", "OK");
        await("Upload error.", () -> status(window).getText());
    }

    @Test
    public void emptyFeederScansNothing() throws Exception {
        pages(0);
        scanFrom("pdf", "feeder", "OK");
        await("No more sheets in the document feeder", () -> status(window).getText());
        // Waits so that a late progress update would have time to overwrite the message; it must
        // not.
        Thread.sleep(500);
        assertEquals("No more sheets in the document feeder", status(window).getText());
        // File.list returns null when the in-tray folder does not exist, so no document was
        // stored.
        assertNull(new File(service.documents(), FIRST_INTRAY_ID).list());
    }

    @Test
    public void cancelledOptionsScanNothing() throws Exception {
        pages(3);
        scanFrom("pdf", "flatbed", "Cancel");
        // No scan should start, so after a second the status still shows its first prompt.
        Thread.sleep(1000);
        assertEquals("Start scanning image", status(window).getText());
        assertNull(new File(service.documents(), FIRST_INTRAY_ID).list());
    }

    // picks the Officejet, the first device, and the unit in its options dialog
    private void scanFrom(String format, String unit, String button) throws Exception {
        scan(window, format);
        click(awaitDialog("Devices"), "OK");
        JDialog options = awaitDialog("Scanning options");
        // The first combo box in the options dialog is the functional unit, whose items are the
        // unit names.
        SwingUtilities.invokeAndWait(() -> components(options, JComboBox.class).get(0).setSelectedItem(unit));
        click(options, button);
    }
}
