/*
 * Read-only result of creating a document: its id, its name and its creation date kept as a
 * string.
 */
package com.prilanix.service.upload;

/**
 * The document created in an in-tray.
 */
public class CreateIntrayResponse {

    private String id;

    private String name;

    private String creationDate;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreationDate() {
        return creationDate;
    }
}
