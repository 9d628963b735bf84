package eu.almevik.morena.ica;

/**
 * Constants of the ICA sub-system.
 */
public interface ICAConstants {

    /**
     * Name of the native library with the ICA natives.
     */
    String LIBRARY_NAME = "morenaica";

    /**
     * The device's default image file format.
     */
    int FORMAT_DEFAULT = 0;

    /**
     * Error code of a transfer from an empty document feeder.
     */
    int ERROR_FEEDER_EMPTY = -9960;
}
