// Stand-in for Facebook's graph "me" request: answers the stand-in account (standin/facebook_account.json), no network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class GraphRequest {
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    /**
     * The access token is ignored here; Facebook's SDK sends it with the request.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** The account's fields named in the "fields" parameter (default id,name), posted to the main looper. */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try (InputStream in = GraphRequest.class.getClassLoader().getResourceAsStream("standin/facebook_account.json")) {
            JSONObject account = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            String fields = parameters.getString("fields", "id,name");
            for (String f : fields.split(",")) {
                if (account.has(f.trim())) me.put(f.trim(), account.get(f.trim()));
            }
        } catch (Exception e) {
            throw new RuntimeException("standin/facebook_account.json", e);
        }
        // Data comes from a local resource, not the network, and the GraphResponse is empty,
        // unlike Facebook's, which carries the raw reply and any error.
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse()));
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
