// Stand-in for GeoFire: keeps each key's location as "l": [lat, lng] under its reference in the database stand-in.
package com.firebase.geofire;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.Collections;

public class GeoFire {
    private final DatabaseReference ref;

    public GeoFire(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setLocation(final String key, GeoLocation location, final CompletionListener listener) {
        // Writes only "l", without the "g" geohash that GeoFire also stores, and reports
        // completion without waiting for the write.
        ref.child(key).setValue(Collections.singletonMap("l", Arrays.asList(location.latitude, location.longitude)));
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(key, null));
    }

    public void removeLocation(String key) {
        ref.child(key).removeValue();
    }

    /** Radius in kilometres. */
    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(ref, center, radius);
    }

    public interface CompletionListener {
        void onComplete(String key, DatabaseError error);
    }
}
