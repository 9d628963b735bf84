/*
 * Drives ScanSession on the first device the Morena Manager lists once Configuration accepts names
 * matching .*fficejet.*. Two pages from the feeder give two image files and then null. With
 * SCANNER_PAGES emptied, a feeder session fails with isEmptyFeeder true, while a flatbed session
 * fails with it false.
 */
package com.prilanix.service.scan;

import com.prilanix.TestService;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Scanner;

import javax.swing.JLabel;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A session's pages, its end, and its failures, on the Image Capture stand-in's scanner.
 */
public class ScanSessionTest {

    @Test
    public void sessionEndsWithTheFeederOrFails() throws Exception {
        Configuration.addDeviceType(".*fficejet.*", true);
        Manager.getInstance().available();
        Scanner scanner = (Scanner) Manager.getInstance().listDevices().get(0);
        ScanSession session = new ScanSession(new JLabel());

        TestService.pages(2);
        session.startSession(scanner, scanner.getFeederFunctionalUnit());
        assertNotNull(session.getImageFile());
        assertNotNull(session.getImageFile());
        assertNull(session.getImageFile());

        TestService.pages(0);
        assertFails(session, scanner, scanner.getFeederFunctionalUnit(), true);
        assertFails(session, scanner, scanner.getFlatbedFunctionalUnit(), false);
    }

    /**
     * Starts a session on the given unit and requires getImageFile to throw; the empty-feeder flag
     * read after that failure must equal the expected one.
     */
    private void assertFails(ScanSession session, Scanner scanner, int unit, boolean emptyFeeder) throws Exception {
        session.startSession(scanner, unit);
        try {
            session.getImageFile();
            fail();
        } catch (Exception e) {
            assertEquals(emptyFeeder, session.isEmptyFeeder());
        }
    }
}
