package eu.almevik.morena;

/**
 * Told of a transfer's progress, from 0 to 100.
 */
public interface TransferListener {

    /**
     * ICAScanner skips repeated values, and cancelling its reporter sends 100.
     */
    void transferProgress(int progress);
}
