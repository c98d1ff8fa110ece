package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Map;

import dk.elvotia.helper.Global;

public class DrivesTest extends BookingBase {

    @Test
    public void allDrivesListsOpenDrivesAndATapAsksToCarryOne() throws Exception {
        twoUsers();
        String driveId = postDrive(senderId);
        api("type", "nemidverififcation", "user_id", driverId, "pid", "9208-2002-2-123456789012");
        signIn(driver);
        Activity all = drawer(start(DefaultActivity.class), R.id.nav_alldrives);
        assertTrue(all instanceof AllDrivesActivity);
        RecyclerView rv = all.findViewById(R.id.alldrivesrecycler);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        int last = rv.getAdapter().getItemCount() - 1;
        // rowText waits until a holder exists for the position, and an off-screen row gets none,
        // so without this scroll the wait would run to its 10 s timeout.
        rv.scrollToPosition(last);
        assertTrue(rowText(all, R.id.alldrivesrecycler, last, R.id.message_row_txt).contains(sender));
        screenshot(all, "all_drives");
        tapRow(all, R.id.alldrivesrecycler, last);
        Activity preview = next(all);
        assertTrue(preview instanceof PreviewDriveActivity);
        // The tap hands the drive to the preview through Global.currentdrive, so its id must be
        // the one just posted.
        assertEquals(driveId, Global.currentdrive.getId());
        TextView ask = preview.findViewById(R.id.paybtn);
        assertEquals(preview.getString(R.string.requestdrivetxt), ask.getText().toString());
        ask.performClick();
        Activity thanks = next(preview);
        assertTrue(thanks instanceof ThankYouActivity);
        screenshot(thanks, "asked_to_drive");
        Map<String, String> r = null;
        // The loop keeps the last matching request, not the first as BookingBase.request does.
        for (Map<String, String> q : server.requests.values()) if (q.get("drive_id").equals(driveId)) r = q;
        assertEquals(driverId, r.get("driver_id"));
        // Here the preview screen removes the GeoFire point itself; geo waits for one single-value
        // read.
        assertFalse(geo("drives/" + driveId + "_non_1"));
    }

    @Test
    public void driverOfferSingleShowsTheDriveByItsRequestType() throws Exception {
        twoUsers();
        postDrive(senderId);
        String offerId = postOffer(driverId), driveId = bookOffer(offerId);
        signIn(sender);
        // The row is the last entry of the allbookings list, built into a Drive with that list
        // name, as the list screens do.
        Global.currentdrive = row("allbookings", senderId);
        Activity own = start(DriverOfferSingleActivity.class);
        // newUser stores the whole name as the given name plus " Jensen".
        assertEquals("Owner: Sender Jensen", text(own, R.id.post_driven_single_username));
        screenshot(own, "driver_offer_single_allbookings");

        Global.currentdrive = row("awaitingacceptance", senderId);
        Activity booked = start(DriverOfferSingleActivity.class);
        assertTrue(booked.findViewById(R.id.accept).isShown() && booked.findViewById(R.id.message).isShown());
        booked.findViewById(R.id.reject).performClick();
        waitFor(booked::isFinishing);
        assertEquals("rejected", api("type", "bookingshistory", "id", senderId).getAsJsonArray("data").get(0).getAsJsonObject().get("status").getAsString());
        // Rejecting the booking sets the offer's offerstatus back to "non", and
        // Global.currentdrive still holds the booked drive.
        assertEquals("non", server.offers.get(offerId).get("offerstatus"));
        assertEquals(driveId, Global.currentdrive.getId());
    }
}
