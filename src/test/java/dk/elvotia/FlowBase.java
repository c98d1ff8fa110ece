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
import android.widget.Button;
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
    }

    /** The route a user picks: from, to and one date; then taps search. */
    static void route(SearchCargoActivity s, String from, String to) {
        pick(s, R.id.search_text, from);
        pick(s, R.id.search_text2, to);
        pickDate(s, 2030, 4, 17);
        waitFor(() -> true);
        s.findViewById(R.id.search_textbtn).performClick();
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

    static String balance(String username) {
        return server.user(username).get("balance");
    }

    /** A driver's open offer from one town to another, stored on the server and in GeoFire as posting does. */
    static String offer(String driver, String fromTown, double fromLat, double fromLng, String toTown, double toLat, double toLng) throws Exception {
        String from = "{\"1\":\"{\\\"latitude\\\":" + fromLat + ",\\\"longitude\\\":" + fromLng + ",\\\"name\\\":\\\"" + fromTown + "\\\"}\"}";
        String to = "{\"2\":\"{\\\"latitude\\\":" + toLat + ",\\\"longitude\\\":" + toLng + ",\\\"name\\\":\\\"" + toTown + "\\\"}\"}";
        JsonObject data = new JsonObject();
        data.addProperty("from_town", from);
        data.addProperty("to_town", to);
        data.addProperty("drive_date", "[\"17-05-2030\"]");
        data.addProperty("items", "[{\"price\":\"25\",\"weight\":\"0 - 500 g\"}]");
        data.addProperty("total", "25.00");
        data.addProperty("note", "");
        data.addProperty("driver_id", id(driver));
        String offerId = api("type", "driveoffer", "data", data.toString()).get("offer_id").getAsString();
        Global.setFrom(from);
        Global.setTo(to);
        Global.saveItemGeofire(offerId, "driveOffer");
        return offerId;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Scrolls the view into sight, lets animations settle, and takes the screenshot. */
    static void shot(Activity a, int view, String name) throws Exception {
        View v = a.findViewById(view);
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        screenshot(a, name);
    }

    static String message(Dialog d) {
        return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void assertText(String expected, Activity a, int view) {
        assertEquals(expected, ((android.widget.TextView) a.findViewById(view)).getText().toString());
    }

    static Button positive(Dialog d) {
        return ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
