package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import dk.elvotia.AllBookingsRequests.AllBookingsActivity;
import dk.elvotia.Awaiting.AllAwaitingAcceptanceActivity;
import dk.elvotia.BookingHistoryRequests.AllBookingHistoryActivity;
import dk.elvotia.PendingRequests.AllPendingRequestsActivity;

public class RequestsHubTest extends BookingBase {

    @Test
    public void hubShowsTheCountsAndOpensEachList() throws Exception {
        twoUsers();
        askToDrive(postDrive(senderId));
        signIn(sender);
        Activity hub = drawer(start(DefaultActivity.class), R.id.nav_requests);
        assertTrue(hub instanceof RequestsActivity);
        waitFor(() -> text(hub, R.id.pendingcount).equals("(1)"));
        assertEquals("(0)", text(hub, R.id.awaitingcount));
        assertEquals("(1)", text(hub, R.id.allcount));
        assertEquals("(0)", text(hub, R.id.historycount));
        screenshot(hub, "requests_hub");

        hub.findViewById(R.id.requestssectionone).performClick();
        Activity pending = next(hub);
        assertTrue(pending instanceof AllPendingRequestsActivity);
        assertTrue(rowText(pending, R.id.drivesrecycler, 0, R.id.message_row_txt).contains(driver));
        assertTrue(rowText(pending, R.id.drivesrecycler, 0, R.id.message_row_name).contains("Odense"));
        screenshot(pending, "pending_requests");

        hub.findViewById(R.id.requestssectiontwo).performClick();
        Activity awaiting = next(hub);
        assertTrue(awaiting instanceof AllAwaitingAcceptanceActivity);
        waitFor(() -> awaiting.findViewById(R.id.noitems).getGlobalVisibleRect(new Rect()));

        hub.findViewById(R.id.mybookings).performClick();
        Activity bookings = next(hub);
        assertTrue(bookings instanceof AllBookingsActivity);
        assertTrue(rowText(bookings, R.id.drivesrecycler, 0, R.id.message_row_txt1).contains("28.00 kr"));

        hub.findViewById(R.id.bookingshistory).performClick();
        Activity history = next(hub);
        assertTrue(history instanceof AllBookingHistoryActivity);
        waitFor(() -> history.findViewById(R.id.noitems).getGlobalVisibleRect(new Rect()));
        screenshot(history, "booking_history_empty");
    }

    @Test
    public void singleRequestShowsTheListOfItsRequestType() throws Exception {
        twoUsers();
        askToDrive(postDrive(senderId));
        signIn(driver);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleRequestActivity.class)
                .putExtra("activity_data", "{\"request_type\":\"awaitingacceptance\"}");
        Activity list = start(SingleRequestActivity.class, intent);
        assertTrue(rowText(list, R.id.drivesrecycler, 0, R.id.message_row_name).contains("Aarhus"));
        assertTrue(list.findViewById(R.id.noitems).getVisibility() != android.view.View.VISIBLE);
        screenshot(list, "single_request_awaiting");
    }
}
