package com.prilanix;

import com.prilanix.stubs.UploadServiceStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;

/**
 * The upload service stand-in on stubs/users.json and a temporary documents folder, the known user of
 * that file, and helpers to drive the program's windows.
 */
public class TestService {

    public static final String LOGIN = "anna";
    public static final String PASSWORD = "scan2026";
    public static final String FIRST_INTRAY_ID = "7";
    public static final String FIRST_INTRAY_NAME = "Anna's in-tray";

    private final UploadServiceStandIn standIn;
    private final File documents;

    private TestService(UploadServiceStandIn standIn, File documents) {
        this.standIn = standIn;
        this.documents = documents;
    }

    public static TestService start() throws Exception {
        File documents = Files.createTempDirectory("documents").toFile();
        return new TestService(UploadServiceStandIn.start(new File("../stubs/users.json"), documents), documents);
    }

    /**
     * Where the service keeps uploaded documents: in-tray id / document id / file name.
     */
    public File documents() {
        return documents;
    }

    public void stop() {
        standIn.stop();
    }

    /**
     * The components of the given type inside a window or panel, in tree order.
     */
    public static <T extends Component> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(components((Container) child, type));
            }
        }
        return found;
    }

    public static JButton button(Container container, String text) {
        for (JButton button : components(container, JButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("No button " + text);
    }

    public static void click(Container container, String buttonText) throws Exception {
        SwingUtilities.invokeAndWait(button(container, buttonText)::doClick);
    }

    /**
     * Waits up to 20 s for a value to become the expected one, then asserts it.
     */
    public static <T> void await(T expected, Supplier<T> actual) throws InterruptedException {
        for (int i = 0; i < 400 && !expected.equals(actual.get()); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, actual.get());
    }

    /**
     * Waits for a shown window of the given type other than the given one.
     */
    public static <T extends Window> T awaitWindow(Class<T> type, Window other) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window != other && window.isDisplayable()) {
                    return type.cast(window);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No " + type.getSimpleName() + " window");
    }

    /**
     * Closes every window the test left open.
     */
    public static void disposeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }
}
