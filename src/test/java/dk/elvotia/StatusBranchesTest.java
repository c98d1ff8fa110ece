/*
 * Builds sender bookings in five states on the test server and checks what the detail screens show
 * for each. The driver sees them on the history screen, and either party sees them on the
 * pending-request screen opened as from a push. `bookingsInEveryState` must run first, because it
 * fills the id fields that `history` and `pushed` look up. Both helpers set `Global` fields before
 * starting an activity, and `pushed` waits until the screen clears `Global.from` once its data has
 * loaded.
 */
package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.junit.Test;

import dk.elvotia.BookingHistoryRequests.SingleBookingHistoryRequestActivity;
import dk.elvotia.PendingRequests.SinglePendingRequestActivity;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;

/** What the detail screens show for a booking in each state. */
public class StatusBranchesTest extends BookingBase {
    /**
     * Drive ids of the bookings made by `bookingsInEveryState`, one field per state.
     */
    String requested, accepted, rejected, delivered, cancelled;

    void bookingsInEveryState() throws Exception {
        twoUsers();
        requested = postDrive(senderId);
        askToDrive(requested);
        rejected = postDrive(senderId);
        askToDrive(rejected);
        // Each state is reached through the server api in the order the app would use: post, ask,
        // then reject, accept, redeem or cancel.
        api("type", "updatedrives", "action", "reject", "userid", senderId, "drive_id", rejected, "driver_id", driverId);
        accepted = postDrive(senderId);
        askToDrive(accepted);
        accept(accepted);
        delivered = postDrive(senderId);
        askToDrive(delivered);
        // `accept` returns the delivery code, and redeeming it with the driver's id marks the
        // drive as delivered.
        api("type", "redeemcode", "id", driverId, "code", accept(delivered), "drive_id", delivered);
        cancelled = postDrive(senderId);
        askToDrive(cancelled);
        accept(cancelled);
        // The accepted booking is then cancelled with an amount of 0.
        api("type", "updatedrives", "action", "cancel", "amount", "0", "userid", senderId, "drive_id", cancelled);
    }

    /** The driver taps the booking in the history list. */
    Activity history(String driveId) throws Exception {
        // Looks the drive up in the driver's booking history; if no entry matches,
        // `Global.currentdrive` keeps its previous value.
        for (JsonElement r : api("type", "bookingshistory", "id", driverId).getAsJsonArray("data"))
            if (r.getAsJsonObject().get("id").getAsString().equals(driveId))
                Global.currentdrive = new Drive(new JSONObject(r.toString()), "bookingshistory");
        return start(SingleBookingHistoryRequestActivity.class);
    }

    /** The user opens the booking from its push notification. */
    Activity pushed(String driveId) {
        // Sets the same globals that a `getnotificationdata` push leaves behind, so the screen
        // loads the drive by id.
        Global.currentdrive = new Drive();
        Global.from = "getnotificationdata";
        Global.drivetype = "orderddelivery";
        Global.driveid = driveId;
        Activity a = start(SinglePendingRequestActivity.class);
        // The screen empties `Global.from` after loading the drive, so waiting for that ensures
        // the views show the loaded state.
        waitFor(() -> Global.from.isEmpty());
        return a;
    }

    static boolean shown(Activity a, int id) {
        // Only `VISIBLE` counts; `INVISIBLE` and `GONE` both read as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theHistoryScreenShowsEachState() throws Exception {
        bookingsInEveryState();
        signIn(driver);
        Activity a = history(accepted);
        // An accepted booking offers code entry, cancel and message to the driver.
        assertTrue(shown(a, R.id.enter_code) && shown(a, R.id.cancel) && shown(a, R.id.message));

        a = history(delivered);
        assertEquals(a.getString(R.string.deliveredtxt), text(a, R.id.redeem_code));
        assertFalse(shown(a, R.id.enter_code) || shown(a, R.id.cancel) || shown(a, R.id.message));
        screenshot(a, "history_delivered");

        a = history(cancelled);
        assertEquals(a.getString(R.string.cancelledtxt), text(a, R.id.cancel));
        assertFalse(a.findViewById(R.id.cancel).isClickable() || shown(a, R.id.enter_code) || shown(a, R.id.message));

        a = history(rejected);
        assertEquals(a.getString(R.string.rejected_texted), text(a, R.id.cancel));
        assertFalse(a.findViewById(R.id.cancel).isClickable() || shown(a, R.id.enter_code) || shown(a, R.id.message));
        screenshot(a, "history_rejected");
    }

    @Test
    public void thePushedRequestScreenShowsEachState() throws Exception {
        bookingsInEveryState();
        signIn(sender);
        Activity a = pushed(requested);
        assertTrue(shown(a, R.id.accept) && shown(a, R.id.reject));
        assertEquals(a.getString(R.string.drivertxt) + ": " + driver, text(a, R.id.post_driven_single_username));

        a = pushed(accepted);
        // The sender's redeem code is the `DeliveryId` that the server stored on the request for
        // this drive.
        assertEquals(server.requests.values().stream().filter(r -> r.get("drive_id").equals(accepted)).findFirst().get().get("DeliveryId"),
                text(a, R.id.redeem_code));
        assertFalse(shown(a, R.id.accept) || shown(a, R.id.enter_code));

        // The same accepted booking is checked again, now from the driver's side.
        signIn(driver);
        a = pushed(accepted);
        assertTrue(shown(a, R.id.enter_code) && shown(a, R.id.cancel) && shown(a, R.id.message));
        screenshot(a, "pushed_accepted_driver");

        a = pushed(rejected);
        assertEquals(a.getString(R.string.rejected_texted), text(a, R.id.rejected));
        assertFalse(shown(a, R.id.accept) || shown(a, R.id.enter_code) || shown(a, R.id.cancel));

        a = pushed(cancelled);
        assertEquals(a.getString(R.string.cancelledtxt), text(a, R.id.cancel));
        // A cancelled booking shows the cancelled text on a disabled cancel button.
        assertFalse(a.findViewById(R.id.cancel).isEnabled() || shown(a, R.id.accept) || shown(a, R.id.enter_code));
    }

    @Test
    public void theOwnerOfABookedOfferSeesTheDriverWhenPushed() throws Exception {
        twoUsers();
        String offerId = postOffer(driverId), driveId = bookOffer(offerId);
        // The driver accepts the booked offer, which is passed by its offer id along with the
        // drive.
        api("type", "updatedrives", "action", "accepted", "userid", driverId, "drive_id", driveId, "offerid", offerId);
        signIn(sender);
        Activity a = pushed(driveId);
        assertEquals(a.getString(R.string.drivertxt) + ": " + driver, text(a, R.id.post_driven_single_username));
        a.findViewById(R.id.single_post_driven_profile_img).performClick();
        // Tapping the picture makes the driver the profile owner before the profile opens.
        assertEquals(driverId, Global.currentdrive.getProfileOwnerID());
        assertTrue(next(a) instanceof dk.elvotia.profile.ProfileViewActivity);
        screenshot(a, "pushed_offer_owner");
    }
}
