/*
 * End-to-end tests of answering a drive request. Each test sets up two users, creates a drive or
 * offer and a pending request, and works the app's screens. It then checks the alert text, the
 * request's status on the server, the notification the other user gets, booking histories and
 * GeoFire entries.
 */
package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import dk.elvotia.Awaiting.AllAwaitingAcceptanceActivity;
import dk.elvotia.Awaiting.SingleAwaitingRequestActivity;

public class AcceptRejectTest extends BookingBase {

    /**
     * Waits until the server holds a notification for the user, then returns the title of the
     * latest one in that user's list.
     */
    String lastNotice(String userId) {
        waitFor(() -> server.notifications.containsKey(userId));
        return server.notifications.get(userId).get(server.notifications.get(userId).size() - 1).get("title");
    }

    @Test
    public void acceptGivesTheDeliveryCodeAndMovesTheBookingToBothHistories() throws Exception {
        twoUsers();
        String driveId = postDrive(senderId);
        askToDrive(driveId);
        Activity single = openPending(sender);
        assertTrue(single.findViewById(R.id.accept).isShown());
        single.findViewById(R.id.accept).performClick();
        String code = message(alert());
        // The accept alert carries the booking's delivery code, read from the server's request
        // record.
        assertEquals(single.getString(R.string.acceptedtxt2) + " " + request(driveId).get("DeliveryId"), code);
        assertTrue(single.findViewById(R.id.accepted).isShown());
        assertFalse(single.findViewById(R.id.accept).isShown());
        assertEquals("accepted", request(driveId).get("status"));
        assertEquals("Drive Accepted", lastNotice(driverId));
        // An accepted booking counts once in each party's history.
        assertEquals("1", api("type", "bookingshistory", "id", senderId).get("count").getAsString());
        assertEquals("1", api("type", "bookingshistory", "id", driverId).get("count").getAsString());
        screenshot(single, "pending_accepted");
    }

    @Test
    public void rejectMarksItRejectedAndPutsTheDriveBackOnTheMap() throws Exception {
        twoUsers();
        String driveId = postDrive(senderId);
        askToDrive(driveId);
        // While the request is open the drive's start point is absent from GeoFire; rejecting must
        // restore both the start (_non_1) and the destination (_non_2), the keys saveItemGeofire
        // writes.
        assertFalse(geo("drives/" + driveId + "_non_1"));
        Activity single = openPending(sender);
        single.findViewById(R.id.reject).performClick();
        assertEquals(single.getString(R.string.drive_reject), message(alert()));
        assertTrue(single.findViewById(R.id.rejected).isShown());
        assertEquals("rejected", request(driveId).get("status"));
        assertTrue(geo("drives/" + driveId + "_non_1") && geo("drives/" + driveId + "_non_2"));
        assertEquals("Drive Offer Rejected", lastNotice(driverId));
        screenshot(single, "pending_rejected");
    }

    @Test
    public void theDriverAcceptsABookingOfHisOffer() throws Exception {
        twoUsers();
        // Here the driver posted an offer that the sender booked, so the driver accepts and the
        // sender is notified.
        String driveId = bookOffer(postOffer(driverId));
        Activity single = openPending(driver);
        single.findViewById(R.id.accept).performClick();
        AlertDialog d = alert();
        assertEquals(single.getString(R.string.offertxt) + " " + single.getString(R.string.acceptedtxt), message(d));
        assertEquals("accepted", request(driveId).get("status"));
        assertEquals("Drive Request Accepted", lastNotice(senderId));
    }

    @Test
    public void theAwaitingScreenOffersNoAcceptOnOnesOwnRequest() throws Exception {
        twoUsers();
        String driveId = postDrive(senderId);
        askToDrive(driveId);
        Activity single = openFirst(driver, AllAwaitingAcceptanceActivity.class, SingleAwaitingRequestActivity.class);
        // The user who made the request sees neither button, and opening the request must leave
        // its status unchanged.
        assertFalse(single.findViewById(R.id.accept).isShown() || single.findViewById(R.id.reject).isShown());
        screenshot(single, "awaiting_single");
        assertEquals("requested", request(driveId).get("status"));
    }
}
