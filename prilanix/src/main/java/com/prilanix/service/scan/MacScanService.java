/*
 * Drives a scan through the Morena device manager and saves the results as PNG files in a temp
 * folder. scan lets the user pick a device, then sends a scanner either to a single-page flatbed
 * transfer or to a multi-page feeder session, depending on the chosen functional unit. The flatbed
 * path blocks the calling thread on ImageTransferHandler until a library callback reports
 * completion or failure. Status and progress go to a shared static label, and closeManager
 * releases the manager when scanning is over.
 */
package com.prilanix.service.scan;

import com.prilanix.util.PrilanixConstants;
import com.prilanix.util.PrilanixStatusMessages;
import eu.almevik.morena.Camera;
import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TransferDoneListener;
import eu.almevik.morena.TransferListener;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MacScanService {

    private Log log = LogFactory.getLog(MacScanService.class);
    private DateFormat dateFormat;
    /**
     * Static so the static nested ImageTransferHandler can post progress to it; each new instance
     * replaces the label for all instances.
     */
    private static JLabel statusMessage;

    /**
     * Fetched on every construction and kept statically so closeManager can release it without an
     * instance.
     */
    private static Manager manager;

    public MacScanService(JLabel statusMessage) {
        this.statusMessage = statusMessage;
        dateFormat = new SimpleDateFormat(PrilanixConstants.dateFormat);
        manager = Manager.getInstance();
    }

    /**
     * Returns an empty list when no device is picked or the device is not a scanner, and null when
     * setup returns false or anything throws. Otherwise it returns the files written by the chosen
     * path.
     */
    public List<File> scan(Component parent) {
        try {
            List<File> scannedFiles = new LinkedList<>();
            log.info(PrilanixStatusMessages.scanStarted);
            Configuration.addDeviceType(".*fficejet.*", true);
            Device device = manager.selectDevice(parent);
            if (device == null) {
                log.error("Scanner was not found");
                statusMessage.setText(PrilanixStatusMessages.scannerNotFound);
                return scannedFiles;
            }

            if (!(device instanceof Scanner)) {
                if (device instanceof Camera) {
                    log.info("This is Camera");
                }
                return scannedFiles;
            }

            log.info("This is scanner");
            Scanner scanner = (Scanner) device;
            if (scanner.setupDevice(parent)) {
                int functionalUnit = scanner.getFunctionalUnit();
                // functional unit 0 is the flatbed
                if (functionalUnit == 0) {
                    scannedFiles = flatbedScan(scanner);
                } else {
                    scannedFiles = feederScan(scanner);
                }
            } else {
                log.info("Scanning is cancelled");
                return null;
            }
            return scannedFiles;

        } catch (Exception e) {
            log.error("Failed. Try again.");
            statusMessage.setText(PrilanixStatusMessages.scanFailed);
            e.printStackTrace();
            return null;
        }
    }

    private List<File> flatbedScan(Scanner scanner) {
        try {
            List<File> scannedFiles = new LinkedList<>();
            ImageTransferHandler imageTransferHandler = new ImageTransferHandler();
            // The handler is locked before startTransfer, so a callback that finishes at once
            // cannot notify before this thread waits, because notifyRequestor needs the same lock.
            // The while loop re-checks transferDone to ride out spurious wakeups.
            synchronized (imageTransferHandler) {
                scanner.startTransfer(imageTransferHandler);
                while (!imageTransferHandler.transferDone) {
                    imageTransferHandler.wait();
                }
            }

            // A reported transfer error yields an empty list with the failure shown; exceptions
            // instead fall through to the null return below. If transferDone got a null file,
            // image stays null and ImageIO.write throws, which also ends in that null return.
            if (imageTransferHandler.error == null) {
                File scannedFile = new File(PrilanixConstants.macPrilanixTempFolder + PrilanixConstants.tempImage
                        + dateFormat.format(new Date()) + ".png");
                ImageIO.write(imageTransferHandler.image, "png", scannedFile);
                scannedFiles.add(scannedFile);
                log.info("Image was saved to file: " + scannedFile.getName());
            } else {
                log.error("Code: " + imageTransferHandler.code + " : " + imageTransferHandler.error);
                statusMessage.setText(PrilanixStatusMessages.scanFailed);
            }
            return scannedFiles;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        statusMessage.setText(PrilanixStatusMessages.scanFailed);
        return null;
    }

    /**
     * Pages are pulled from ScanSession until getImageFile returns null. A negative feeder unit,
     * e.g. -1, is replaced by 0, and duplex is switched on whenever the scanner supports it.
     */
    private List<File> feederScan(Scanner scanner) {
        List<File> scannedFiles = new LinkedList<>();
        int functionalUnit = scanner.getFeederFunctionalUnit();
        if (functionalUnit < 0) {
            functionalUnit = 0;
        }
        if (scanner.isDuplexSupported()) {
            scanner.setDuplexEnabled(true);
        }
        ScanSession session = new ScanSession(statusMessage);
        try {
            session.startSession(scanner, functionalUnit);
            File file;
            while (null != (file = session.getImageFile())) {
                scannedFiles.add(file);
            }
        } catch (Exception ex) {
            // The pages collected before the exception are kept and returned.
            if (session.isEmptyFeeder()) {
                log.info(PrilanixStatusMessages.feederIsEmpty);
                statusMessage.setText(PrilanixStatusMessages.feederIsEmpty);
            } else {
                statusMessage.setText(PrilanixStatusMessages.scanFailed);
                ex.printStackTrace();
            }
        }
        return scannedFiles;
    }

    /**
     * Does nothing if no MacScanService was ever constructed, since manager is only set in the
     * constructor.
     */
    public static void closeManager() {
        if (manager != null) {
            manager.close();
        }
    }


    /**
     * Receives the library's transfer callbacks. Its fields are written before notifyRequestor
     * takes the lock and read by flatbedScan after wait reacquires it, so the waiting thread sees
     * them.
     */
    static class ImageTransferHandler implements TransferDoneListener, TransferListener {
        BufferedImage image;
        int code;
        String error;
        boolean transferDone = false;

        /**
         * An IOException while decoding stores its message as error, which flatbedScan treats as a
         * failed transfer.
         */
        public void transferDone(File file) {
            if (file != null) {
                try {
                    image = ImageIO.read(file);
                } catch (IOException e) {
                    error = e.getLocalizedMessage();
                }
            }
            notifyRequestor();
        }

        public void transferFailed(int code, String message) {
            this.code = code;
            this.error = message;
            notifyRequestor();
        }

        private synchronized void notifyRequestor() {
            transferDone = true;
            notify();
        }

        /**
         * A progress of 40, for example, prints and shows "40%".
         */
        public void transferProgress(int progress) {
            System.out.println(progress + "%");
            statusMessage.setText(progress + "%");
        }

    }
}
