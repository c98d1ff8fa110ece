// Stand-in for Facebook's graph response (the app only receives it).
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
