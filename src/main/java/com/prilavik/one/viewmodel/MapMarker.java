/*
 * Holds one map marker with an icon, a position and a name, all set through plain setters after a
 * no-argument constructor. Two markers count as equal when their names and positions match.
 */
package com.prilavik.one.viewmodel;

import com.google.android.gms.maps.model.LatLng;

public class MapMarker {

    private com.google.android.gms.maps.model.BitmapDescriptor icon;
    private LatLng position;
    private String name;

    public MapMarker() {}

    public com.google.android.gms.maps.model.BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(com.google.android.gms.maps.model.BitmapDescriptor icon) {
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MapMarker)) {
            return false;
        }
        MapMarker that = (MapMarker)o;
        // The icon does not take part in equality. Two markers with different icons but the same
        // name and position are equal.
        return that.getName().equals(this.name) && that.getPosition().equals(this.position);
    }
}
