/*
 * Exercises the scanner options dialog from the test thread. Each dialog is opened on the event
 * thread through open, found by its title, driven through its named components and closed with OK
 * or Cancel. The scanner's settings are then read back. The scanner and the camera are picked once
 * for the whole class, so all tests share the scanner's state. A proxy WIA scanner checks that an
 * out-of-range brightness keeps the dialog open.
 */
package eu.almevik.morena.ui;

import static eu.almevik.morena.TestSupport.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.wia.SupportedPropertyValues;
import eu.almevik.morena.wia.WIAScanner;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScannerUIDialogTest {

    /**
     * Shared by every test, so a setting written by one test stays for the next;
     * cancelWritesNothing therefore compares against the values read at its own start.
     */
    private static Scanner scanner;
    private static Device camera;
    private final JFrame frame = new JFrame();

    /**
     * The last Scanner in the list becomes scanner and the last other device becomes camera.
     */
    @BeforeClass
    public static void devices() {
        Configuration.addDeviceType(".*fficejet.*", true);
        Manager.getInstance().available();
        for (Device device : Manager.getInstance().listDevices())
            if (device instanceof Scanner)
                scanner = (Scanner) device;
            else
                camera = device;
    }

    /**
     * Reads the four values the dialog writes in a fixed order, so two readings compare with
     * equals.
     */
    private List<Object> settings() {
        return Arrays.asList(scanner.getFunctionalUnit(), scanner.isDuplexEnabled(), scanner.getMode(),
                scanner.getResolution());
    }

    @Test
    public void okWritesSourceDuplexModeAndResolution() throws Exception {
        FutureTask<Boolean> display = open(() -> scanner.setupDevice(frame));
        JDialog dialog = showing("Scanning options");
        JComboBox<?> unit = find(dialog, JComboBox.class, "fu"), mode = find(dialog, JComboBox.class, "mode"),
                resolution = find(dialog, JComboBox.class, "resolution");
        JCheckBox duplex = find(dialog, JCheckBox.class, "duplex");
        // Checks the offered units, that duplex can be switched, and the mode and resolution lists
        // before anything is changed.
        assertEquals("[flatbed, feeder] true [Black & White (1 bit), Color (8 bit), Grayscale (8 bit)]"
                + " [75, 150, 300, 600]", items(unit) + " " + duplex.isEnabled() + " " + items(mode)
                + " " + items(resolution));
        onEdt(() -> {
            unit.setSelectedItem("feeder");
            duplex.setSelected(true);
            // Index 2 is the 8-bit greyscale entry, which the scanner stores as -8 because
            // negative modes mean greyscale.
            mode.setSelectedIndex(2);
            resolution.setSelectedItem(300);
        });
        click(dialog, "OK");
        // The FutureTask yields display's result once the modal dialog closes: true for OK.
        assertTrue(display.get(10, SECONDS));
        assertEquals(Arrays.asList(scanner.getFeederFunctionalUnit(), true, -8, 300), settings());
    }

    @Test
    public void cancelWritesNothing() throws Exception {
        List<Object> before = settings();
        FutureTask<Boolean> display = open(() -> scanner.setupDevice(frame));
        JDialog dialog = showing("Scanning options");
        // An edit made before Cancel must not reach the scanner.
        onEdt(() -> find(dialog, JComboBox.class, "resolution").setSelectedItem(600));
        click(dialog, "Cancel");
        assertFalse(display.get(10, SECONDS));
        assertEquals(before, settings());
    }

    /**
     * ICADevice.setupDevice builds a scanner dialog for any device; for a camera that must throw.
     */
    @Test(expected = Exception.class)
    public void cameraHasNoOptionsDialog() throws Exception {
        camera.setupDevice(frame);
    }

    @Test
    public void wiaBrightnessOutsideItsRangeKeepsTheDialogOpen() throws Exception {
        // Brightness may go from -100 to 100, so 101 lies outside and -100 is at the minimum.
        SupportedPropertyValues range = new SupportedPropertyValues() {
            public boolean isRange() { return true; }
            public int getMinValue() { return -100; }
            public int getMaxValue() { return 100; }
        };
        // Records each setter call by method name with its argument, so the test sees what the
        // dialog wrote.
        Map<String, Object> set = new HashMap<String, Object>();
        WIAScanner wia = (WIAScanner) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WIAScanner.class }, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("set"))
                        set.put(name, args[0]);
                    // Any other call gets a neutral answer: the range for property queries, a
                    // single entry 8 for supported lists, false for is-methods and 0 otherwise.
                    return name.equals("getPropertyValues") ? range
                            : name.startsWith("getSupported") ? Arrays.asList(8)
                            : name.startsWith("is") ? (Object) false : (Object) 0;
                });
        // createDeviceUI is called directly with the proxy as the device.
        FutureTask<Boolean> display = open(() -> ScannerUIDialog.createDeviceUI(frame, wia).display());
        JDialog dialog = showing("Scanning options");
        JTextField brightness = find(dialog, JTextField.class, "brightness");
        JButton ok = find(dialog, JButton.class, "OK");
        // the user types a value and clicks OK, which takes the focus: the field's verifier runs
        onEdt(brightness::requestFocusInWindow);
        Runnable clickOk = () -> {
            ok.requestFocusInWindow();
            ok.doClick();
        };
        onEdt(() -> brightness.setText("101"));
        onEdt(clickOk);
        // Rejected value: the dialog stays showing, the field turns pink and no setter has been
        // called.
        assertEquals(Arrays.asList(true, Color.PINK, "{}"),
                Arrays.asList(dialog.isShowing(), brightness.getBackground(), set.toString()));
        onEdt(() -> brightness.setText("-100"));
        onEdt(clickOk);
        // -100 is at the minimum, so OK now closes the dialog with true and writes the value.
        assertTrue(display.get(10, SECONDS));
        assertEquals(-100, set.get("setBrightness"));
    }
}
