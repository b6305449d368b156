package com.ralnoro.event.model;

import java.util.LinkedHashMap;

/**
 * The headers (meta-data) of an event, by name.
 */
public class EventHeaders extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public boolean containsHeader(String name) {
        return containsKey(name);
    }

    /**
     * Setting an existing name replaces its value but keeps its place in the iteration order.
     */
    public void set(String name, Object value) {
        put(name, value);
    }
}
