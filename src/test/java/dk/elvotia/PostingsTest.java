/*
 * Robolectric tests of the user's own postings list: deleting an offer and an order, then opening
 * a booking row. tapDelete waits for a row's view holder to exist, taps its delete icon, confirms
 * the alert and waits for that alert to close, so checks made afterwards see the result of the
 * delete.
 */
package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import dk.elvotia.AllBookingsRequests.AllBookingsActivity;
import dk.elvotia.AllBookingsRequests.SingleBookingRequestActivity;
import dk.elvotia.helper.Global;

public class PostingsTest extends BookingBase {

    static void tapDelete(Activity a, int i) {
        RecyclerView rv = a.findViewById(R.id.drivesrecycler);
        waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null);
        rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.delete).performClick();
        AlertDialog confirm = alert();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !confirm.isShowing());
    }

    @Test
    public void deletingOwnPostingsRefundsAndTakesThemOffTheMap() throws Exception {
        twoUsers();
        String driveId = postDrive(senderId), offerId = postOffer(senderId);
        assertTrue(geo("drives/" + driveId + "_non_1") && geo("driveOffer/" + offerId + "_non_2"));
        signIn(sender);
        Activity list = start(AllBookingsActivity.class);
        screenshot(list, "my_bookings");
        // Row 1 is the offer and row 0 is the order, so the offer goes first; deleting an offer
        // only shows a toast.
        tapDelete(list, 1);
        waitFor(() -> list.getString(R.string.deleted).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(geo("driveOffer/" + offerId + "_non_1") || geo("driveOffer/" + offerId + "_non_2"));
        assertFalse(server.offers.containsKey(offerId));

        // Deleting the paid order refunds its total and shows a transferred-money alert; the
        // cached balance is then 500.00.
        tapDelete(list, 0);
        AlertDialog done = alert();
        assertEquals(list.getString(R.string.transfered_money), message(done));
        assertEquals("500.00", Global.getCurrentUserData(list, "balance", false));
        assertFalse(geo("drives/" + driveId + "_non_1") || geo("drives/" + driveId + "_non_2"));
        assertFalse(server.drives.containsKey(driveId));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the refund alert finishes the list, and a fresh saldo screen shows the same
        // 500.00 with kr.
        waitFor(list::isFinishing);
        Activity saldo = start(SaldoActivity.class);
        assertEquals("500.00 kr", ((TextView) saldo.findViewById(R.id.saldo_balnace)).getText().toString());
    }

    @Test
    public void aBookingRowOpensThePosting() throws Exception {
        twoUsers();
        postDrive(senderId);
        Activity single = openFirst(sender, AllBookingsActivity.class, SingleBookingRequestActivity.class);
        assertEquals(single.getString(R.string.ownertxt) + ": " + sender, text(single, R.id.post_driven_single_username));
        assertEquals("28.00 kr", text(single, R.id.summary_total_price));
        screenshot(single, "my_booking_single");
    }
}
