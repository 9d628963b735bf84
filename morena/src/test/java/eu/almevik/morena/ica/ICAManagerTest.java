/*
 * Drives device selection end to end. Two pages are prepared and a name pattern makes the first
 * device count as a scanner. The user picks that device in the dialog, and one flatbed transfer
 * must deliver only the first page with progress at 100. Closing the manager must then leave no
 * devices listed.
 */
package eu.almevik.morena.ica;

import static eu.almevik.morena.TestSupport.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import eu.almevik.morena.Camera;
import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TestSupport.Listener;

import java.util.Arrays;
import java.util.concurrent.FutureTask;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.Test;

public class ICAManagerTest {

    @Test
    public void chosenScannerScansFlatbedPageWithProgressAndCloseRemovesDevices() throws Exception {
        pages(3, 5);
        Configuration.addDeviceType(".*fficejet.*", true);
        FutureTask<Device> select = open(() -> Manager.getInstance().selectDevice(new JFrame()));
        JDialog dialog = showing("Devices");
        JComboBox<?> devices = find(dialog, JComboBox.class, null);
        assertEquals(Arrays.asList("Stand-in Officejet", "Stand-in Camera"), items(devices));
        assertTrue(devices.getItemAt(1) instanceof Camera);
        onEdt(() -> devices.setSelectedIndex(0));
        click(dialog, "OK");
        // showInputDialog returns the selected item itself, so the result is the device object.
        Scanner scanner = (Scanner) select.get(10, SECONDS);

        Listener listener = new Listener();
        scanner.startTransfer(listener);
        // Polls for up to 5 s (50 × 100 ms) until progress reaches 100.
        for (int i = 0; i < 50 && listener.progress != 100; i++)
            Thread.sleep(100);
        // Flatbed gives only the first page, of width 3, not the second.
        assertEquals(Arrays.asList(3), listener.events);
        assertEquals(100, listener.progress);

        Manager.getInstance().close();
        assertTrue(Manager.getInstance().listDevices().isEmpty());
    }
}
