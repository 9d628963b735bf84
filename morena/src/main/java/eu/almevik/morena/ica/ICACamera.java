/*
 * A camera found through ICA; it behaves exactly as its ICADevice base.
 */
package eu.almevik.morena.ica;

import eu.almevik.morena.Camera;

/**
 * ICA camera object.
 */
public class ICACamera extends ICADevice implements Camera {

    ICACamera(String name, long handle) {
        super(name, handle);
    }
}
