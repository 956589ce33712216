package com.example.mappedbytes;

/** Thrown when a file holds no id-keyed block where one is looked for. */
public class BlockNotFoundException extends Exception {
    /**
     * The message names the check that failed, such as missing magic or a size out of range.
     */
    public BlockNotFoundException(String message) {
        super(message);
    }
}
