package eu.almevik.morena;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

/**
 * Puts pages in the scanner stand-in and drives the library's modal dialogs from a test.
 */
public class TestSupport {

    /** Empties SCANNER_PAGES and writes one png a page, each as wide as given. */
    public static void pages(int... widths) throws IOException {
        // A null path makes new File throw, so SCANNER_PAGES must be set in the environment.
        File folder = new File(System.getenv("SCANNER_PAGES"));
        folder.mkdirs();
        // Old files are removed so pages left by an earlier test are not scanned again.
        for (File old : folder.listFiles())
            old.delete();
        // Pages are one pixel high and told apart by width: pages(3, 5) writes page0.png 3 wide
        // and page1.png 5 wide.
        for (int i = 0; i < widths.length; i++)
            ImageIO.write(new BufferedImage(widths[i], 1, BufferedImage.TYPE_INT_RGB), "png",
                    new File(folder, "page" + i + ".png"));
    }

    /** Runs the call on the event thread, where a modal dialog keeps dispatching events. */
    public static <T> FutureTask<T> open(Callable<T> call) {
        FutureTask<T> task = new FutureTask<T>(call);
        // invokeLater returns at once, leaving the test thread free to find and click the modal
        // dialog; get on the task waits for the result.
        EventQueue.invokeLater(task);
        return task;
    }

    /** The showing dialog with the title, waited for up to 10 s. */
    public static JDialog showing(String title) throws InterruptedException {
        // 100 polls 100 ms apart give the 10 s limit.
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            for (Window window : Window.getWindows())
                if (window.isShowing() && window instanceof JDialog
                        && title.equals(((JDialog) window).getTitle()))
                    return (JDialog) window;
        throw new AssertionError("No dialog " + title);
    }

    /** The first component of the type whose name or button text is the key (any if null). */
    public static <T extends Component> T find(Container container, Class<T> type, String key) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (key == null || key.equals(child.getName())
                    || child instanceof AbstractButton && key.equals(((AbstractButton) child).getText())))
                return type.cast(child);
            // Depth first: a match inside an earlier child wins over a later sibling.
            T found = child instanceof Container ? find((Container) child, type, key) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    public static void onEdt(Runnable runnable) throws Exception {
        EventQueue.invokeAndWait(runnable);
    }

    public static void click(Container container, String text) throws Exception {
        // find returns null for unknown text, so building the method reference throws on the test
        // thread.
        onEdt(find(container, AbstractButton.class, text)::doClick);
    }

    public static List<String> items(JComboBox<?> combo) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < combo.getItemCount(); i++)
            items.add(String.valueOf(combo.getItemAt(i)));
        return items;
    }

    /** Keeps what a transfer reports: the width of each image, or the failure's code and message. */
    public static class Listener implements TransferDoneListener, TransferListener {
        /**
         * A Vector, because transfer callbacks may add entries from a thread other than the
         * asserting one.
         */
        public final List<Object> events = new Vector<Object>();
        /**
         * Stays -1 until the first report; volatile so the polling test thread sees each update.
         */
        public volatile int progress = -1;

        public void transferDone(File file) {
            try {
                events.add(ImageIO.read(file).getWidth());
                file.delete();
            } catch (IOException e) {
                // A read failure is stored as the exception itself, so a width assertion then
                // shows it.
                events.add(e);
            }
        }

        public void transferFailed(int code, String message) {
            events.add(code + " " + message);
        }

        public void transferProgress(int progress) {
            this.progress = progress;
        }
    }
}
