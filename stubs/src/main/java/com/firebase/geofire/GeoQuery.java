// Stand-in for GeoFire's query: reports the keys stored within a great-circle radius (km) of a point.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

public class GeoQuery {
    private final DatabaseReference ref;
    private final GeoLocation center;
    private final double radius;
    private boolean removed;

    GeoQuery(DatabaseReference ref, GeoLocation center, double radius) {
        this.ref = ref;
        this.center = center;
        this.radius = radius;
    }

    public void addGeoQueryEventListener(final GeoQueryEventListener listener) {
        // Reads the data once, so unlike GeoFire no later entries, exits or moves are ever
        // reported, and every stored key is scanned by distance instead of by geohash range.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (removed) return;
                for (DataSnapshot c : dataSnapshot.getChildren()) {
                    Object l = c.child("l").getValue();
                    if (!(l instanceof List) || ((List<?>) l).size() != 2) continue;
                    GeoLocation at = new GeoLocation(((Number) ((List<?>) l).get(0)).doubleValue(), ((Number) ((List<?>) l).get(1)).doubleValue());
                    if (distanceKm(center, at) <= radius) listener.onKeyEntered(c.getKey(), at);
                }
                listener.onGeoQueryReady();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onGeoQueryError(databaseError);
            }
        });
    }

    /** Stops reporting to the listeners added so far. */
    public void removeAllListeners() {
        removed = true;
    }

    static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
