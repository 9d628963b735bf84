package eu.almevik.morena;

/**
 * A camera device.
 */
public interface Camera extends Device {
}
