/*
 * Acquires images from a TWAIN source chosen by the user, in color at 100 DPI, and collects every
 * page the source delivers into a list of AWT images. Failures are reported on the status label,
 * and TwainManager is closed once the attempt ends, whatever the outcome.
 */
package com.prilanix.service.scan;

import SK.gnome.morena.MorenaException;
import SK.gnome.morena.MorenaImage;
import SK.gnome.morena.MorenaSource;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;
import com.prilanix.util.PrilanixStatusMessages;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageConsumer;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WindowsScanService {

    private Log log = LogFactory.getLog(WindowsScanService.class);
    private JLabel statusMessage;

    public WindowsScanService(JLabel statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Returns an empty list when no source is chosen or the first acquisition aborts or fails. It
     * returns null only when a TwainException or MorenaException is caught; other exceptions
     * propagate after the finally block runs.
     */
    public List<Image> scan(Component parent) {
        try {
            List<Image> scannedImages = new LinkedList<>();
            log.info(PrilanixStatusMessages.scanStarted);

            MorenaSource scannerCamera = TwainManager.selectSource(parent, null);

            if (scannerCamera != null) {
                scannerCamera.setColorMode(); // Yes, scan in color
                scannerCamera.setResolution(100.0); // 100 DPI

                // Each pass builds a new MorenaImage, which acquires one image from the source.
                // The loop repeats only when a completed image came from a TwainSource that
                // reports more images; any other outcome leaves it.
                while (true) {

                    MorenaImage mi = new MorenaImage(scannerCamera);

                    int stat = mi.getStatus();

                    if (stat == ImageConsumer.STATICIMAGEDONE) {
                        log.info("Image was successfully scanned");
                        // MorenaImage is passed as the image producer, so the AWT image is built
                        // from the acquired pixels.
                        Image swingImage = Toolkit.getDefaultToolkit().createImage(mi);
                        scannedImages.add(swingImage);
                        if (scannerCamera instanceof TwainSource twainSource) {
                            if (twainSource.hasMoreImages()) {
                                continue;
                            }
                        }
                        break;
                    } else if (stat == ImageConsumer.IMAGEABORTED) {
                        log.info("Aborted, try again ...");
                        statusMessage.setText(PrilanixStatusMessages.scanAborted);
                        break;
                    } else if (stat == ImageConsumer.IMAGEERROR) {
                        log.info("Failed, try again ...");
                        statusMessage.setText(PrilanixStatusMessages.scanFailed);
                        break;
                    }
                    // A status other than the three checked ends the loop without a message,
                    // keeping the images already collected.
                    break;
                }

            } else {
                log.error("Scanner was not found");
                statusMessage.setText(PrilanixStatusMessages.scannerNotFound);
            }

            return scannedImages;

        } catch (TwainException ex) {
            log.error("Failed. Try again.");
            statusMessage.setText(PrilanixStatusMessages.scanFailed);
            ex.printStackTrace();
        } catch (MorenaException ex) {
            log.error("Failed. Try again.");
            statusMessage.setText(PrilanixStatusMessages.scanFailed);
            ex.printStackTrace();
        } finally {
            // Runs after the return above too, so the TWAIN manager is closed on every path; a
            // failure here still sets the status label.
            try {
                TwainManager.close();
            } catch (Exception ex) {
                log.error("Failed. Try again.");
                statusMessage.setText(PrilanixStatusMessages.scanFailed);
                ex.printStackTrace();
            }
        }
        return null;
    }
}
