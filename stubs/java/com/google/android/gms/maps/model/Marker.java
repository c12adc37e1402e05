// Stand-in for Google Maps (play-services-maps) model.Marker: a marker the map shows.
package com.google.android.gms.maps.model;

public final class Marker {
    final LatLng position;
    final String title;

    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
