/*
 * Mutable place holder, text plus optional coordinates, where a 0 coordinate counts as missing.
 */
package com.renvavik.ui.passenger;

public class PlaceValue {
    public String text = "";
    public Double lat;
    public Double lng;

    public boolean hasCoords() {
        return lat != null && lng != null && lat != 0 && lng != 0;
    }
}
