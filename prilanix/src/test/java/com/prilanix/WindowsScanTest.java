/*
 * Runs the main window with os.name set to a Windows name, with the scanner's pages taken from the
 * SCANNER_PAGES folder. It checks what reaches the first in-tray: one pdf holding every page, one
 * jpg per page, or nothing when the scanner folder is missing or a page can't be read. When the
 * service drops chunk posts, the status must read "Upload error.".
 */
package com.prilanix;

import com.itextpdf.text.pdf.PdfReader;
import com.prilanix.view.PrilanixScanUpload;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.prilanix.TestService.*;
import static org.junit.Assert.*;

/**
 * Scan&Upload on Windows, through the TWAIN stand-in.
 */
public class WindowsScanTest {

    private TestService service;
    private PrilanixScanUpload window;

    @Before
    public void setUp() throws Exception {
        service = TestService.start();
        window = service.mainWindow("Windows 10");
    }

    @After
    public void tearDown() throws Exception {
        disposeWindows();
        service.stop();
    }

    @Test
    public void pdfHoldsAPageAScan() throws Exception {
        // Two pages give a single pdf upload, and awaitUploads waits for it and for the success
        // status.
        pages(2);
        scan(window, "pdf");
        assertEquals(2, new PdfReader(service.awaitUploads(1, window).get(0).getPath()).getNumberOfPages());
    }

    @Test
    public void jpgUploadsAnImageAPage() throws Exception {
        pages(2);
        scan(window, "jpg");
        for (File upload : service.awaitUploads(2, window)) {
            assertEquals(620, ImageIO.read(upload).getWidth());
        }
    }

    @Test
    public void missingScannerOrUnreadablePageUploadsNothing() throws Exception {
        File folder = pages(0);
        // pages(0) empties the folder and deleting it leaves SCANNER_PAGES naming no directory, so
        // selectSource finds no scanner.
        folder.delete();
        scan(window, "pdf");
        await("Scanner was not found.", () -> status(window).getText());
        folder.mkdirs();
        // Three bytes that are no image: the scanner is found, but its one page can't be read.
        Files.write(new File(folder, "page.png").toPath(), new byte[] {1, 2, 3});
        scan(window, "pdf");
        await("Scan process failed. Try again...", () -> status(window).getText());
        // list gives null because the in-tray folder was never created, so neither scan uploaded
        // anything.
        assertNull(new File(service.documents(), FIRST_INTRAY_ID).list());
    }

    @Test
    public void droppedUploadShowsAnError() throws Exception {
        pages(1);
        // 0 makes the failing server close each chunk post without sending any status.
        service.failChunks(0);
        scan(window, "pdf");
        await("Upload error.", () -> status(window).getText());
        // the document that did not go up stays where it was written, with its chunk: remove them
        for (File kept : new File(".").listFiles((folder, name) -> name.startsWith("doc_"))) {
            assertTrue(kept.delete());
        }
    }
}
