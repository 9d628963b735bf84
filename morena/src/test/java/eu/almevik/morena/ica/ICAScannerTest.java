/*
 * Checks feeder scanning with two pages of widths 3 and 5. Four transfers must deliver both pages
 * in order, then the empty-feeder failure with its code and message, then the first page again.
 */
package eu.almevik.morena.ica;

import static org.junit.Assert.assertEquals;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TestSupport;
import eu.almevik.morena.TestSupport.Listener;

import java.util.Arrays;

import org.junit.Test;

public class ICAScannerTest {

    @Test
    public void feederScansPagesInOrderThenReportsEmptyFeederThenStartsAgain() throws Exception {
        TestSupport.pages(3, 5);
        Configuration.addDeviceType(".*fficejet.*", true);
        // Called so the devices are detected before listDevices is read.
        Manager.getInstance().available();
        Scanner scanner = (Scanner) Manager.getInstance().listDevices().get(0);
        scanner.setFunctionalUnit(scanner.getFeederFunctionalUnit());
        Listener listener = new Listener();
        for (int i = 0; i < 4; i++)
            scanner.startTransfer(listener);
        assertEquals(Arrays.asList(3, 5, ICAConstants.ERROR_FEEDER_EMPTY
                + " No more sheets in the document feeder", 3), listener.events);
    }
}
