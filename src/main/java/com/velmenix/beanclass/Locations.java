package com.velmenix.beanclass;

import java.io.Serializable;

// A saved place of the user (home or a favourite location): its name, area and coordinates
public class Locations implements Serializable {
    /**
     * Every field is a String or a double, which keeps the class serializable for extras and
     * bundles.
     */
    private String name, area;
    private double latitude, longitude;

    public Locations(String name, String area, double latitude, double longitude) {
        this.name = name;
        this.area = area;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getArea() {
        return area;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
