// Stand-in for the Places client (the app keeps one but calls nothing on it).
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}
