package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.widget.PlacePickerActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import dk.elvotia.Searches.SearchCargoActivity;
import dk.elvotia.helper.Global;

/** Steps the booking screens share: ticking packages, picking places and dates, reading GeoFire. */
abstract class FlowBase extends AppTest {

    /** Home: taps "send something" or "make a delivery" and the dialog's OK; returns the packages screen. */
    static PostTypeActivity home(boolean send) {
        DefaultActivity home = start(DefaultActivity.class);
        home.findViewById(send ? R.id.sendsomething : R.id.makeadelivery).performClick();
        ok();
        return (PostTypeActivity) next(home);
    }

    static void ok() {
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Row view of a RecyclerView once it is laid out. */
    static View row(Activity a, int list, int position) {
        RecyclerView rv = a.findViewById(list);
        RecyclerView.ViewHolder[] h = new RecyclerView.ViewHolder[1];
        waitFor(() -> (h[0] = rv.findViewHolderForAdapterPosition(position)) != null);
        return h[0].itemView;
    }

    static void tick(PostTypeActivity a, int position) {
        row(a, R.id.packageslists, position).findViewById(R.id.checkbox).performClick();
    }

    /** Taps a place field, types the town into the Places picker, taps the first match, hands the result back. */
    static void pick(SearchCargoActivity s, int field, String town) {
        s.findViewById(field).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(s).getNextStartedActivityForResult();
        shadowOf(s).getNextStartedActivity();
        PlacePickerActivity picker = start(PlacePickerActivity.class, asked.intent);
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(town);
        ListView list = (ListView) root.getChildAt(1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(picker.isFinishing());
        shadowOf(s).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static void pickDate(SearchCargoActivity s, int year, int month, int day) {
        s.findViewById(R.id.to_label3).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The route a user picks: from, to and one date; then taps search. */
    static void route(SearchCargoActivity s, String from, String to) {
        pick(s, R.id.search_text, from);
        pick(s, R.id.search_text2, to);
        pickDate(s, 2030, 4, 17);
        s.findViewById(R.id.search_textbtn).performClick();
    }

    /** From home: the smallest package, then continue to the route screen. */
    static SearchCargoActivity routeScreen(boolean send) {
        PostTypeActivity packages = home(send);
        tick(packages, 0);
        packages.findViewById(R.id.continueBtn).performClick();
        return (SearchCargoActivity) next(packages);
    }

    /** From home: the smallest package, then a route from Aarhus to Odense on 17-05-2030, then search. */
    static SearchCargoActivity search(boolean send) {
        SearchCargoActivity route = routeScreen(send);
        route(route, "Aarhus", "Odense");
        return route;
    }

    /** Keys stored under a GeoFire node of the database stand-in. */
    static List<String> geoKeys(String node) {
        List<String> keys = new ArrayList<>();
        boolean[] done = {false};
        Global.fDbRef.child(node).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot c : snapshot.getChildren()) keys.add(c.getKey());
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> done[0]);
        return keys;
    }

    static String id(String username) {
        return server.user(username).get("id");
    }

    /** The latest drive the user posted, as the server keeps it. */
    static Map<String, String> postOf(String username) {
        Map<String, String> found = null;
        for (Map<String, String> d : server.drives.values()) if (d.get("drive_owner").equals(id(username))) found = d;
        return found;
    }

    static String balance(String username) {
        return server.user(username).get("balance");
    }

    static final String AARHUS = place("1", "Aarhus, Danmark", 56.1629, 10.2039);
    static final String ODENSE = place("2", "Odense, Danmark", 55.4038, 10.4024);
    static final String ITEMS = "[{\"price\":\"25\",\"weight\":\"0 - 500 g\"}]";

    static String place(String key, String name, double lat, double lng) {
        try {
            return new JSONObject().put(key, new JSONObject().put("latitude", lat).put("longitude", lng).put("name", name).toString()).toString();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets up a driver's offer or a sender's order from Aarhus to Odense: on the server, and in GeoFire by the app's own writer. */
    static String post(String type, String username) throws Exception {
        JSONObject data = new JSONObject().put("from_town", AARHUS).put("to_town", ODENSE).put("drive_date", "[\"17-05-2030\"]")
                .put("items", ITEMS).put("note", "").put("servicefee", "3.00");
        boolean offer = type.equals("driveoffer");
        data.put(offer ? "driver_id" : "drive_owner", id(username)).put("total", offer ? "25.00" : "28.00");
        if (!offer) data.put("type", "orderddelivery").put("request_type", "drive");
        JsonObject reply = api("type", offer ? "driveoffer" : "savedrive", "data", data.toString());
        String postId = reply.get(offer ? "offer_id" : "drive_id").getAsString();
        Global.setFrom(AARHUS);
        Global.setTo(ODENSE);
        Global.saveItemGeofire(postId, offer ? "driveOffer" : "drives");
        return postId;
    }

    /** Empties the GeoFire nodes, so that a search finds only what the test posts. */
    static void clearGeo() {
        Global.fDbRef.child("drives").removeValue();
        Global.fDbRef.child("driveOffer").removeValue();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for an alert to show and returns its message. */
    static String alert() {
        waitFor(() -> dialog() instanceof androidx.appcompat.app.AlertDialog && dialog().isShowing());
        return message(dialog());
    }

    /** Scrolls the view into sight, lets animations settle, and takes the screenshot. */
    static void shot(Activity a, int view, String name) throws Exception {
        View v = a.findViewById(view);
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        screenshot(a, name);
    }

    /** Draws the showing dialog to target/screens/NAME.png. */
    static void shotDialog(String name) throws Exception {
        View root = dialog().getWindow().getDecorView();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        new java.io.File("target/screens").mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream("target/screens/" + name + ".png")) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String text(View parent, int view) {
        return ((android.widget.TextView) parent.findViewById(view)).getText().toString();
    }

    static String message(Dialog d) {
        return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void assertText(String expected, Activity a, int view) {
        assertEquals(expected, ((android.widget.TextView) a.findViewById(view)).getText().toString());
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
