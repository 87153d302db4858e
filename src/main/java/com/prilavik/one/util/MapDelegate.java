package com.prilavik.one.util;

import android.annotation.SuppressLint;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Holds a map view's GoogleMap once it is ready; camera moves and the my-location layer asked for
 * before that are applied when the map arrives.
 */
public class MapDelegate {

    /** A view that owns a MapDelegate. */
    public interface MapDelegateHost {
        MapDelegate getMapDelegate();
    }

    private final MapDelegateHost host;
    private GoogleMap map;
    private LatLng pendingTarget;
    private Boolean pendingLocationEnabled;

    public MapDelegate(MapDelegateHost host) {
        this.host = host;
    }

    public MapDelegateHost getHost() {
        return host;
    }

    public GoogleMap getMap() {
        return map;
    }

    public void onMapReady(GoogleMap map) {
        this.map = map;
        if (pendingTarget != null) {
            moveCamera(pendingTarget);
            pendingTarget = null;
        }
        if (pendingLocationEnabled != null) {
            setLocationEnabled(pendingLocationEnabled);
            pendingLocationEnabled = null;
        }
    }

    public void moveCamera(LatLng target) {
        if (map == null) {
            pendingTarget = target;
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLng(target));
        }
    }

    /** Turns the my-location layer on or off; without the location permission it stays off. */
    @SuppressLint("MissingPermission")
    public void setLocationEnabled(boolean enabled) {
        if (map == null) {
            pendingLocationEnabled = enabled;
            return;
        }
        try {
            map.setMyLocationEnabled(enabled);
        } catch (SecurityException e) {
            Logger.warn("Location permission missing for the map's location layer.", e);
        }
    }
}
