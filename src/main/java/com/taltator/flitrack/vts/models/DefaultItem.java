package com.taltator.flitrack.vts.models;

/*
 * Purpose : An id with its name, such as a document type.
 */
public class DefaultItem {

    /**
     * Both fields stay null when the server omits them.
     */
    public String id;
    public String name;
}
