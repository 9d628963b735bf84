package eu.almevik.morena;

import java.io.File;

/**
 * Told when a transfer started with {@link Device#startTransfer} ends.
 */
public interface TransferDoneListener {

    void transferDone(File file);

    /**
     * Gets the MorenaException error code. Other failures arrive as -1.
     */
    void transferFailed(int code, String message);
}
