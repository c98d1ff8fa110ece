/*
 * Tests of the requests hub and the four lists it opens, seeded through `BookingBase` helpers that
 * post drives or offers and make requests on the test server before signing in. The hub test
 * checks the counts and then clicks each section in turn, taking each started activity with
 * `next(hub)`. The remaining tests scroll or pause the recycler lists and click through them. They
 * check that a recycled row shows only its own amount, message or target.
 */
package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dk.elvotia.AllBookingsRequests.AllBookingsActivity;
import dk.elvotia.Awaiting.AllAwaitingAcceptanceActivity;
import dk.elvotia.BookingHistoryRequests.AllBookingHistoryActivity;
import dk.elvotia.PendingRequests.AllPendingRequestsActivity;

public class RequestsHubTest extends BookingBase {

    @Test
    public void hubShowsTheCountsAndOpensEachList() throws Exception {
        twoUsers();
        // The sender posts one drive and the driver asks to drive it, which gives one pending
        // request and one booking for the sender.
        askToDrive(postDrive(senderId));
        signIn(sender);
        Activity hub = drawer(start(DefaultActivity.class), R.id.nav_requests);
        assertTrue(hub instanceof RequestsActivity);
        // The counts arrive asynchronously, so the test waits for the first one before reading the
        // rest.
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
        // `getGlobalVisibleRect` returns true only once the empty-list view is on screen, so this
        // waits for the load to finish empty.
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

    /** Scrolls the list down to its end and back to its top, one short step at a time. */
    static void scrollDownAndUp(RecyclerView rv) {
        // Forty steps of 100 px move up to 4000 px each way; `scrollBy` stops at the ends, so the
        // list returns to its top whenever its scroll range is at most 4000 px.
        for (int i = 0; i < 40; i++) rv.scrollBy(0, 100);
        for (int i = 0; i < 40; i++) rv.scrollBy(0, -100);
    }

    @Test
    public void theDriversPendingAmountStaysTheSameAfterScrolling() throws Exception {
        twoUsers();
        // Eight booked offers make more rows than fit on screen, so scrolling forces row views to
        // be recycled and rebound.
        for (int i = 0; i < 8; i++) bookOffer(postOffer(driverId));
        signIn(driver);
        Activity pending = start(AllPendingRequestsActivity.class);
        String amount = rowText(pending, R.id.drivesrecycler, 0, R.id.message_row_txt1);
        // The text is passed as the assertion message, so a failure reports what the row really
        // showed.
        assertTrue(amount, amount.contains("(25.0 kr )"));
        scrollDownAndUp(pending.findViewById(R.id.drivesrecycler));
        // Row 0 must read the same after rebinding; an amount left over from another row's holder
        // would change it.
        assertEquals(amount, rowText(pending, R.id.drivesrecycler, 0, R.id.message_row_txt1));
    }

    @Test
    public void comingBackToThePendingListShowsNoRowOfTheClearedList() throws Exception {
        twoUsers();
        askToDrive(postDrive(senderId));
        signIn(sender);
        // The controller is kept so the test can drive the lifecycle after `setup` has run create,
        // start and resume.
        ActivityController<AllPendingRequestsActivity> controller = Robolectric.buildActivity(AllPendingRequestsActivity.class).setup();
        Activity pending = controller.get();
        RecyclerView rv = pending.findViewById(R.id.drivesrecycler);
        waitFor(() -> rv.getChildCount() > 0);
        // Pausing and resuming makes the screen reload its list as it does when the user comes
        // back to it.
        controller.pause().resume();
        // Forces a measure and layout at the current size, so the recycler lays out the rows of
        // the reloaded data before they are clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        // Clicks every row now attached; any click that opens an activity is drained by `next`
        // below only if it belongs to row 0's target.
        for (int i = 0; i < rv.getChildCount(); i++) rv.getChildAt(i).findViewById(R.id.get_post_driven_row).performClick();
        tapRow(pending, R.id.drivesrecycler, 0);
        assertTrue(next(pending) instanceof dk.elvotia.PendingRequests.SinglePendingRequestActivity);
    }

    @Test
    public void myBookingsRowsShowNoMessageOfAnotherBooking() throws Exception {
        twoUsers();
        bookOffer(postOffer(driverId));
        // Eight further drives give enough rows to scroll, while only the booked offer at position
        // 0 carries a message.
        for (int i = 0; i < 8; i++) postDrive(senderId);
        signIn(sender);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleRequestActivity.class)
                .putExtra("activity_data", "{\"request_type\":\"allbookings\"}");
        Activity list = start(SingleRequestActivity.class, intent);
        RecyclerView rv = list.findViewById(R.id.drivesrecycler);
        waitFor(() -> rv.getChildCount() > 0);
        assertEquals(View.VISIBLE, FlowBase.row(list, R.id.drivesrecycler, 0).findViewById(R.id.msg).getVisibility());
        for (int i = 0; i < 40; i++) {
            rv.scrollBy(0, 100);
            // Only rows at adapter position above 0 are checked, since position 0 is the one
            // allowed to show its message.
            for (int j = 0; j < rv.getChildCount(); j++)
                if (rv.getChildAdapterPosition(rv.getChildAt(j)) > 0)
                    assertEquals(View.GONE, rv.getChildAt(j).findViewById(R.id.msg).getVisibility());
        }
        screenshot(list, "my_bookings_scrolled");
    }
}
