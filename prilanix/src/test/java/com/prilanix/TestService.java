package com.prilanix;

import com.prilanix.service.login.LoginService;
import com.prilanix.stubs.UploadServiceStandIn;
import com.prilanix.view.PrilanixScanUpload;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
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
    /**
     * Read at construction, before mainWindow overwrites os.name, so stop() can put it back for
     * later tests.
     */
    private final String osName = System.getProperty("os.name");
    private HttpsServer failing;
    /**
     * Public so tests can read it; incremented by the failing server's handler.
     */
    public int chunkPosts;

    private TestService(UploadServiceStandIn standIn, File documents) {
        this.standIn = standIn;
        this.documents = documents;
    }

    public static TestService start() throws Exception {
        File documents = Files.createTempDirectory("documents").toFile();
        // The paths are relative to the working directory, which must sit one level below stubs.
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
        if (failing != null) {
            failing.stop(0);
        }
        System.setProperty("os.name", osName);
    }

    /**
     * Serves, in the stand-in's place, a service that takes any document and answers its chunk posts
     * with the given status, or with none at all: 0 drops the connection.
     */
    public void failChunks(int status) throws Exception {
        standIn.stop();
        failing = UploadServiceStandIn.server();
        failing.createContext("/", exchange -> {
            // The request body is read in full before any answer.
            exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().endsWith("/documents")) {
                // Any document creation succeeds with id 1, so the upload reaches its chunk posts.
                byte[] document = "{\"id\": \"1\"}".getBytes();
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, document.length);
                exchange.getResponseBody().write(document);
            } else {
                chunkPosts++;
                // With status 0 no headers are sent, and close() below drops the connection
                // unanswered; -1 means an empty body.
                if (status > 0) {
                    exchange.sendResponseHeaders(status, -1);
                }
            }
            exchange.close();
        });
        failing.start();
    }

    /**
     * Logs the known user in and shows the main window, then presents the platform: AWT and
     * networking are up by then, as their set-up reads os.name.
     */
    public PrilanixScanUpload mainWindow(String platform) throws Exception {
        PrilanixScanUpload window = new PrilanixScanUpload(new LoginService(null).login(LOGIN, PASSWORD), LOGIN);
        SwingUtilities.invokeAndWait(() -> window.setVisible(true));
        // Set only after the window is visible, as the Javadoc above explains.
        System.setProperty("os.name", platform);
        return window;
    }

    /**
     * The documents in the first in-tray, once there are as many as expected and the main window's
     * status label tells of the last one.
     */
    public List<File> awaitUploads(int expected, PrilanixScanUpload window) throws Exception {
        File intray = new File(documents, FIRST_INTRAY_ID);
        // list() is null until the in-tray folder exists; that counts as 0.
        await(expected, () -> intray.list() == null ? 0 : intray.list().length);
        // The file count alone could be reached before the last upload finishes, so the status
        // label is awaited too.
        await(true, () -> status(window).getText().matches("Document .+ was successfully uploaded"));
        List<File> uploads = new ArrayList<>();
        for (File document : intray.listFiles()) {
            // Flattens the document folders; listFiles gives no guaranteed order.
            uploads.addAll(Arrays.asList(document.listFiles()));
        }
        return uploads;
    }

    /**
     * Puts the first count pages of stubs/pages into the scanners' SCANNER_PAGES folder.
     */
    public static File pages(int count) throws Exception {
        // SCANNER_PAGES must be set; new File(null) throws NullPointerException.
        File folder = new File(System.getenv("SCANNER_PAGES"));
        folder.mkdirs();
        // Earlier pages are removed so the folder holds exactly count pages.
        for (File old : folder.listFiles()) {
            old.delete();
        }
        for (int i = 1; i <= count; i++) {
            // Copies page1.png to pageN.png; the copy fails if stubs/pages has fewer.
            Files.copy(new File("../stubs/pages/page" + i + ".png").toPath(), new File(folder, "page" + i + ".png").toPath());
        }
        return folder;
    }

    /**
     * Chooses the upload file format and clicks Scan&Upload.
     */
    public static void scan(PrilanixScanUpload window, String format) throws Exception {
        SwingUtilities.invokeAndWait(() -> components(window, JComboBox.class).get(0).setSelectedItem(format));
        click(window, "Scan&Upload");
    }

    public static JLabel status(Window window) {
        List<JLabel> labels = components(window, JLabel.class);
        // The status label is the last JLabel in tree order.
        return labels.get(labels.size() - 1);
    }

    /**
     * Waits for the showing dialog with the title.
     */
    public static JDialog awaitDialog(String title) throws InterruptedException {
        return (JDialog) awaitWindow("dialog " + title,
                window -> window.isShowing() && window instanceof JDialog && title.equals(((JDialog) window).getTitle()));
    }

    /**
     * Closes the window as its close button does.
     *
     * @return the status the program then exits with, or null if it doesn't exit
     */
    public static Integer closeWindow(Window window) throws Exception {
        Integer[] exit = new Integer[1];
        // Every other permission is allowed, so setting the manager back to null in finally is not
        // refused.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                exit[0] = status;
                // Throwing stops System.exit, so the JVM keeps running the tests.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The stopped exit surfaces from invokeAndWait as InvocationTargetException.
            SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        } catch (InvocationTargetException e) {
            // the exit, stopped
        } finally {
            System.setSecurityManager(null);
        }
        // Null when the close never called System.exit.
        return exit[0];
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
            // A matching component that is a container is searched as well.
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
        // The click runs on the event thread; work it starts may still finish later.
        SwingUtilities.invokeAndWait(button(container, buttonText)::doClick);
    }

    /**
     * Waits up to 20 s for a value to become the expected one, then asserts it.
     */
    public static <T> void await(T expected, Supplier<T> actual) throws InterruptedException {
        // 400 tries of 50 ms give the 20 s limit. expected must not be null, and the final assert
        // reports the last value.
        for (int i = 0; i < 400 && !expected.equals(actual.get()); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, actual.get());
    }

    /**
     * Waits for a shown window of the given type other than the given one.
     */
    public static <T extends Window> T awaitWindow(Class<T> type, Window other) throws InterruptedException {
        return type.cast(awaitWindow(type.getSimpleName() + " window",
                window -> type.isInstance(window) && window != other && window.isDisplayable()));
    }

    /**
     * Waits up to 20 s for a window the test wants.
     */
    private static Window awaitWindow(String what, Predicate<Window> wanted) throws InterruptedException {
        // Each pass checks first and sleeps after; 400 × 50 ms is 20 s.
        for (int i = 0; i < 400; i++, Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                if (wanted.test(window)) {
                    return window;
                }
            }
        }
        throw new AssertionError("No " + what);
    }

    /**
     * Closes every window the test left open.
     */
    public static void disposeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // getWindows also lists windows already disposed; disposing them again has no effect.
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }
}
