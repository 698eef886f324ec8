package com.taltator.flitrack.vts.models;

import java.util.ArrayList;

/*
 * Purpose : The map types a map provider offers, as stored with the provider's data.
 */
public class MapTypeBean {

    public String provider;
    /**
     * Starts empty, so a provider without types gives no rows.
     */
    public ArrayList<TypesEntity> types = new ArrayList<>();

    public static class TypesEntity {
        public int typeId;
        public String typeName;
    }
}
