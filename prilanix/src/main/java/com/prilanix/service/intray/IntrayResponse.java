package com.prilanix.service.intray;

/**
 * One in-tray of the user.
 */
public class IntrayResponse {

    /**
     * Set only when a response entity is read into this type; the class has no setters.
     */
    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
