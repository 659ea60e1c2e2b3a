package com.velmenix.beanclass;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;

// A route the driver saved: its id, name, source and destination names and, when known, its path
// (the route's coordinates, kept as JSON text so the bean stays Serializable)
public class Routes implements Serializable {
    private String id, name, source, destination;
    /**
     * This is null when the four-argument constructor was used or a null path was given.
     */
    private String polygon;

    public Routes(String id, String name, String source, String destination) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.destination = destination;
    }

    public Routes(String id, String name, String source, String destination, JSONArray polygon) {
        this(id, name, source, destination);
        this.polygon = polygon == null ? null : polygon.toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Each call parses a new array, so changes to the returned array never reach the bean. It
     * gives null when no path is stored or the text does not parse.
     */
    public JSONArray getPolygon() {
        if (polygon == null)
            return null;
        try {
            return new JSONArray(polygon);
        } catch (JSONException e) {
            return null;
        }
    }
}
