/*
 * Fixed texts for the status label of the login and main windows, set by those windows and by the
 * services that share the label.
 */
package com.prilanix.util;

/**
 * Prilanix status messages.
 */
public class PrilanixStatusMessages {

    public static final String loginEmpty = "Login field is empty";

    public static final String passwordEmpty = "Password field is empty";

    public static final String loginStarted = "Logging in to Prilanix. Please, wait...";

    public static final String scanStarted = "Start scanning image";

    public static final String scanAborted = "Scan process was aborted. Try again...";

    public static final String scanFailed = "Scan process failed. Try again...";

    public static final String scannerNotFound = "Scanner was not found.";

    public static final String feederIsEmpty = "No more sheets in the document feeder";

    public static final String uploadStarted = "Start uploading ...";

    public static final String uploadError = "Upload error.";

    /**
     * UploadService replaces the {documentId} placeholder with the id the server returned for the
     * document.
     */
    public static final String uploadEnded = "Document " + "{documentId}" + " was successfully uploaded";

    public static final String internetOff = "Check internet connection";

}
