package dk.elvotia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import dk.elvotia.PendingRequests.AllPendingRequestsActivity;
import dk.elvotia.PendingRequests.SinglePendingRequestActivity;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;

/** Two users (a sender and a driver) and their postings and requests, set up as the screens send them. */
abstract class BookingBase extends AppTest {
    String sender, driver, senderId, driverId;

    void twoUsers() throws Exception {
        sender = newUser("Sender", "500");
        driver = newUser("Driver", "0");
        senderId = server.user(sender).get("id");
        driverId = server.user(driver).get("id");
    }

    static String point(double lat, double lng, String name) {
        JsonObject p = new JsonObject();
        p.addProperty("latitude", lat);
        p.addProperty("longitude", lng);
        p.addProperty("name", name);
        return p.toString();
    }

    /** from_town, to_town, drive_date, items and fee as SearchCargoActivity and PostTypeActivity build them. */
    static JsonObject route() {
        JsonObject from = new JsonObject(), to = new JsonObject(), item = new JsonObject();
        from.addProperty("1", point(56.1567, 10.2108, "Aarhus"));
        to.addProperty("2", point(55.4038, 10.4024, "Odense"));
        item.addProperty("price", "25");
        item.addProperty("weight", "0 - 500 g");
        JsonArray items = new JsonArray(), dates = new JsonArray();
        items.add(item);
        dates.add("24-12-2030");
        JsonObject d = new JsonObject();
        d.addProperty("from_town", from.toString());
        d.addProperty("to_town", to.toString());
        d.addProperty("drive_date", dates.toString());
        d.addProperty("servicefee", "3.00");
        d.addProperty("note", "");
        d.addProperty("booked_items", items.toString());
        d.addProperty("items", items.toString());
        d.addProperty("booked_items_total", "28.00");
        d.addProperty("total", "28.00");
        return d;
    }

    /** The sender posts a delivery order (savedrive, as PreviewDriveActivity sends it) and its GeoFire points. */
    String postDrive(String ownerId) throws Exception {
        JsonObject d = route();
        d.addProperty("drive_owner", ownerId);
        d.addProperty("type", "orderddelivery");
        d.addProperty("request_type", "drive");
        d.addProperty("drivestatus", "non");
        d.addProperty("offerstatus", "non");
        String id = api("type", "savedrive", "data", d.toString()).get("drive_id").getAsString();
        Global.setFrom(d.get("from_town").getAsString());
        Global.setTo(d.get("to_town").getAsString());
        Global.saveItemGeofire(id, "drives");
        return id;
    }

    /** The driver posts a drive offer (driveoffer) and its GeoFire points. */
    String postOffer(String ownerId) throws Exception {
        JsonObject d = route();
        d.addProperty("type", "driveoffer");
        d.addProperty("request_type", "driveoffer");
        d.addProperty("driver_id", ownerId);
        d.addProperty("offerstatus", "non");
        String id = api("type", "driveoffer", "data", d.toString()).get("offer_id").getAsString();
        Global.setFrom(d.get("from_town").getAsString());
        Global.setTo(d.get("to_town").getAsString());
        Global.saveItemGeofire(id, "driveOffer");
        return id;
    }

    /** The sender books the driver's offer (savedrive orderoffer, as PreviewDriveActivity sends it); returns the drive id. */
    String bookOffer(String offerId) throws Exception {
        JsonObject d = route();
        d.addProperty("drive_owner", senderId);
        d.addProperty("type", "orderoffer");
        d.addProperty("driver_id", driverId);
        d.addProperty("offerid", offerId);
        d.addProperty("request_type", "requestdriveoffer");
        d.addProperty("drivestatus", "requested");
        d.addProperty("offerstatus", "requested");
        return api("type", "savedrive", "data", d.toString()).get("drive_id").getAsString();
    }

    /** The driver asks to carry the drive (requesttodrive); the drive's GeoFire points go, as PreviewDriveActivity removes them. */
    void askToDrive(String driveId) throws Exception {
        JsonObject d = route();
        d.addProperty("drive_owner", senderId);
        d.addProperty("drive_id", driveId);
        d.addProperty("driver_id", driverId);
        d.addProperty("request_type", "requesttodrive");
        api("type", "requesttodrive", "data", d.toString());
        Global.fDbRef.child("drives/" + driveId + "_non_1").removeValue();
        Global.fDbRef.child("drives/" + driveId + "_non_2").removeValue();
    }

    /** The sender accepts (updatedrives accepted); returns the delivery code. */
    String accept(String driveId) throws Exception {
        return api("type", "updatedrives", "action", "accepted", "userid", senderId, "drive_id", driveId, "driver_id", driverId)
                .get("DeliveryId").getAsString();
    }

    /** The user opens the first row of a list screen; returns the screen it opens, checked to be of type single. */
    static Activity openFirst(String user, Class<? extends Activity> list, Class<? extends Activity> single) throws Exception {
        signIn(user);
        Activity shown = start(list);
        tapRow(shown, R.id.drivesrecycler, 0);
        Activity opened = next(shown);
        assertTrue(single.isInstance(opened));
        return opened;
    }

    /** The user opens the first request in the pending list. */
    static Activity openPending(String user) throws Exception {
        return openFirst(user, AllPendingRequestsActivity.class, SinglePendingRequestActivity.class);
    }

    /** The request server-side for the drive. */
    static Map<String, String> request(String driveId) {
        for (Map<String, String> r : server.requests.values()) if (r.get("drive_id").equals(driveId)) return r;
        return null;
    }

    /** A row of one of the user's lists, as the list screens turn it into Global.currentdrive. */
    static Drive row(String list, String userId) throws Exception {
        JsonArray data = api("type", list, "id", userId).getAsJsonArray("data");
        return new Drive(new JSONObject(data.get(data.size() - 1).toString()), list);
    }

    static boolean geo(String path) {
        boolean[] got = new boolean[2];
        Global.fDbRef.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                got[0] = s.exists();
                got[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError e) {
            }
        });
        waitFor(() -> got[1]);
        return got[0];
    }

    /** Picks a drawer entry, as a tap on it does, and returns the screen it opens. */
    static Activity drawer(Activity from, int item) {
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return next(from);
    }

    /** Taps row i of the list once it is laid out. */
    static void tapRow(Activity a, int list, int i) {
        RecyclerView rv = a.findViewById(list);
        waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null);
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of view id in row i of the list, once it is laid out. */
    static String rowText(Activity a, int list, int i, int id) {
        RecyclerView rv = a.findViewById(list);
        waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return ((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString();
    }

    /** Waits for an alert dialog to show and returns it. */
    static AlertDialog alert() {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--)
                if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) found[0] = (AlertDialog) shown.get(i);
            return found[0] != null;
        });
        return found[0];
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
