package com.prilanix.service.scan;

import eu.almevik.morena.MorenaException;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TransferDoneListener;
import eu.almevik.morena.TransferListener;
import eu.almevik.morena.ica.ICAConstants;

import java.io.File;

import javax.swing.JLabel;

/**
 * A scan of one or more pages from a functional unit of a scanner, one transfer a page.
 */
public class ScanSession implements TransferDoneListener, TransferListener {

    private JLabel statusMessage;
    private Scanner scanner;
    private int pageCount;
    private boolean emptyFeeder;
    // progress is shown only while the session runs, so it can't hide the message that ends it
    private volatile boolean scanning;

    // outcome of the current transfer, set by the device's callbacks
    private boolean transferDone;
    private File file;
    private int code;
    private String error;

    public ScanSession(JLabel statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void startSession(Scanner scanner, int functionalUnit) throws Exception {
        this.scanner = scanner;
        scanner.setFunctionalUnit(functionalUnit);
        pageCount = 0;
        emptyFeeder = false;
        scanning = true;
    }

    /**
     * Scans the next page.
     *
     * @return the page's file, or null when the feeder has run out after at least one page
     * @throws Exception when no page could be had; isEmptyFeeder() tells whether the feeder was empty
     */
    public File getImageFile() throws Exception {
        // The transfer starts while this lock is held and wait() releases it, so a callback that
        // fires before the wait still sets the flag and cannot be missed.
        synchronized (this) {
            transferDone = false;
            file = null;
            error = null;
            scanner.startTransfer(this);
            // Looping on the flag guards against spurious wakeups.
            while (!transferDone) {
                wait();
            }
        }
        if (error == null && file != null) {
            pageCount++;
            return file;
        }
        // Once a transfer ends without a page, progress updates stop so they cannot overwrite the
        // final message.
        scanning = false;
        if (error == null) {
            return null;
        }
        // An empty feeder after one or more pages is the normal end of the batch; on the first
        // page it is flagged and thrown.
        if (code == ICAConstants.ERROR_FEEDER_EMPTY) {
            if (pageCount > 0) {
                return null;
            }
            emptyFeeder = true;
        }
        throw new MorenaException(error, code);
    }

    public boolean isEmptyFeeder() {
        return emptyFeeder;
    }

    public synchronized void transferDone(File file) {
        this.file = file;
        transferDone = true;
        notifyAll();
    }

    public synchronized void transferFailed(int code, String message) {
        this.code = code;
        this.error = message;
        transferDone = true;
        notifyAll();
    }

    public void transferProgress(int progress) {
        if (scanning) {
            statusMessage.setText(progress + "%");
        }
    }
}
