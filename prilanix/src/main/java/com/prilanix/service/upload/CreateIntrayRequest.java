/*
 * Describes a document before its upload: its name, the number of chunks it is split into and its
 * total size, all filled in through the setters.
 */
package com.prilanix.service.upload;

/**
 * Metadata of a document to create in an in-tray.
 */
public class CreateIntrayRequest {

    private String name;

    private int chunksCount;

    /**
     * A long, so a size above the int maximum still fits.
     */
    private long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChunksCount() {
        return chunksCount;
    }

    public void setChunksCount(int chunksCount) {
        this.chunksCount = chunksCount;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
