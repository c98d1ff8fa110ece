/*
 * Robolectric tests of what follows once the sender has accepted the driver's request. They cover
 * the driver typing the delivery code and being paid, and the sender copying it. They also cover
 * cancelling with a fee, rating the sender, redeeming from the push of the acceptance, and
 * scrolling the booking history. accepted() and tenBookings() fill driveId and code through the
 * server, in the same order the screens send the requests.
 */
package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dk.elvotia.BookingHistoryRequests.AllBookingHistoryActivity;
import dk.elvotia.BookingHistoryRequests.SingleBookingHistoryRequestActivity;
import dk.elvotia.FCM.MyFirebaseMessagingService;
import dk.elvotia.PendingRequests.SinglePendingRequestActivity;
import dk.elvotia.helper.Global;
import dk.elvotia.profile.ProfileViewActivity;
import dk.elvotia.profile.RatingsFragment;

public class HandOverTest extends BookingBase {
    /**
     * Set by accepted() or tenBookings(); after tenBookings they hold the tenth booking's values.
     */
    String driveId, code;

    void accepted() throws Exception {
        twoUsers();
        driveId = postDrive(senderId);
        askToDrive(driveId);
        // The accept reply carries DeliveryId, which is the code the driver must type.
        code = accept(driveId);
    }

    /** The user opens the booking from the history list. */
    static Activity openHistory(Activity list) {
        // Both users are new in each test, so the history holds only their bookings, and with one
        // booking row 0 is that booking.
        tapRow(list, R.id.drivesrecycler, 0);
        Activity single = next(list);
        assertTrue(single instanceof SingleBookingHistoryRequestActivity);
        return single;
    }

    @Test
    public void theDriverTypesTheCodeAndIsPaid() throws Exception {
        accepted();
        signIn(driver);
        Activity single = openHistory(start(AllBookingHistoryActivity.class));
        EditText enter = single.findViewById(R.id.enter_code);
        assertTrue(enter.isShown());
        // A wrong code only brings up the alert; the request's drivestatus stays "accepted".
        enter.setText("wrong");
        single.findViewById(R.id.redeem_action).performClick();
        AlertDialog wrong = alert();
        assertEquals("Wrong delivery code", message(wrong));
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !wrong.isShowing());
        assertEquals("accepted", request(driveId).get("drivestatus"));

        enter.setText(code);
        screenshot(single, "history_enter_code");
        single.findViewById(R.id.redeem_action).performClick();
        // The right code opens the rating screen and finishes this one.
        Activity rate = next(single);
        assertTrue(rate instanceof RateBookerActivity);
        assertTrue(single.isFinishing());
        assertEquals("delivered", request(driveId).get("drivestatus"));
        // The driver starts at 0 and is credited the item price of 25. The 28.00 total includes
        // the 3.00 service fee, so the fee does not reach the driver. The balance is checked both
        // in the stored user data and on the server.
        assertEquals("25.00", Global.getCurrentUserData(rate, "balance", false));
        assertEquals("25.00", server.users.get(driverId).get("balance"));
    }

    @Test
    public void theSenderSeesTheCodeAndCopiesIt() throws Exception {
        accepted();
        signIn(sender);
        Activity single = openHistory(start(AllBookingHistoryActivity.class));
        assertEquals(code, text(single, R.id.redeem_code));
        // Tapping the shown code puts it on the clipboard as the first item of the primary clip.
        single.findViewById(R.id.redeem_code).performClick();
        ClipboardManager clip = (ClipboardManager) single.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
        screenshot(single, "history_sender_code");
    }

    @Test
    public void cancellingChargesTheFeeAndPutsTheDriveBackOnTheMap() throws Exception {
        accepted();
        signIn(sender);
        // The history is reached the way a user does: drawer, then the requests hub, then its
        // booking-history button.
        Activity hub = drawer(start(DefaultActivity.class), R.id.nav_requests);
        hub.findViewById(R.id.bookingshistory).performClick();
        Activity single = openHistory(next(hub));
        single.findViewById(R.id.cancel).performClick();
        AlertDialog warning = alert();
        // The warning is formatted with 14.0 (half the 28.00 total), 11.2 and 2.8, which add up to
        // 14.0.
        assertEquals(single.getString(R.string.cancel_desc, 14.0, 11.2, 2.8), message(warning));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !warning.isShowing());
        assertEquals(single.getString(R.string.cancelalerttxt), message(alert()));
        assertEquals("cancelled", request(driveId).get("status"));
        // 469.20 is the starting 500 less 30.80: the 28.00 total plus the 2.8 in the warning.
        assertEquals("469.20", server.users.get(senderId).get("balance"));
        assertEquals("469.20", Global.getCurrentUserData(single, "balance", false));
        assertEquals(single.getString(R.string.cancelledtxt), text(single, R.id.cancel));
        // Cancelling writes both GeoFire points of the drive back, so it shows on the map again.
        assertTrue(geo("drives/" + driveId + "_non_1") && geo("drives/" + driveId + "_non_2"));
        // The notification reaches the server asynchronously, so the test waits for it before
        // reading the title.
        waitFor(() -> server.notifications.containsKey(driverId));
        assertEquals("Drive Cancelled", server.notifications.get(driverId).get(0).get("title"));
        screenshot(single, "history_cancelled");
    }

    @Test
    public void theDriverRatesTheSenderAndTheRatingShowsOnTheSendersProfile() throws Exception {
        accepted();
        // The code is redeemed straight on the server so that the booking is delivered and its row
        // shows the rate button.
        api("type", "redeemcode", "id", driverId, "code", code, "drive_id", driveId);
        signIn(driver);
        Activity list = start(AllBookingHistoryActivity.class);
        RecyclerView rv = list.findViewById(R.id.drivesrecycler);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        // The tap goes to the rate button inside row 0, not to the row itself.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rateuser).performClick();
        Activity rate = next(list);
        assertTrue(rate instanceof RateBookerActivity);
        ((RatingBar) rate.findViewById(R.id.ratebar)).setRating(4f);
        ((EditText) rate.findViewById(R.id.rate_comment)).setText("Well packed");
        screenshot(rate, "rate_sender");
        rate.findViewById(R.id.ratebtn).performClick();
        waitFor(rate::isFinishing);
        assertEquals(sender + " " + rate.getString(R.string.rated_msg), ShadowToast.getTextOfLatestToast());
        // The newest rating on the server must name the sender as rated.
        assertEquals(senderId, server.ratings.get(server.ratings.size() - 1).get("rated_id"));

        signIn(sender);
        Activity profile = drawer(start(DefaultActivity.class), R.id.nav_profile);
        assertTrue(profile instanceof ProfileViewActivity);
        ((TabLayout) profile.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        RecyclerView[] comments = new RecyclerView[1];
        waitFor(() -> {
            for (Fragment f : ((FragmentActivity) profile).getSupportFragmentManager().getFragments())
                if (f instanceof RatingsFragment && f.getView() != null) comments[0] = f.getView().findViewById(R.id.recyclerView);
            return comments[0] != null && comments[0].findViewHolderForAdapterPosition(0) != null;
        });
        RecyclerView.ViewHolder row = comments[0].findViewHolderForAdapterPosition(0);
        assertEquals("Well packed", ((android.widget.TextView) row.itemView.findViewById(R.id.commentxt)).getText().toString());
        assertEquals(4f, ((RatingBar) row.itemView.findViewById(R.id.profilerate)).getRating(), 0.01);
        screenshot(profile, "profile_rating");
    }

    @Test
    public void theDriverRedeemsFromThePushOfTheAcceptance() throws Exception {
        twoUsers();
        driveId = postDrive(senderId);
        askToDrive(driveId);
        // Here the sender accepts on the pending screen, and the code is then read back from the
        // server's request.
        openPending(sender).findViewById(R.id.accept).performClick();
        waitFor(() -> server.notifications.containsKey(driverId));
        code = request(driveId).get("DeliveryId");

        signIn(driver);
        // The stored notification map for the driver is fed to the messaging service as a
        // RemoteMessage, as a delivered push would be.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(server.notifications.get(driverId).get(0)));
        // The screen is started with no intent after the service has handled the message.
        Activity pushed = start(SinglePendingRequestActivity.class);
        EditText enter = pushed.findViewById(R.id.enter_code);
        waitFor(enter::isShown);
        enter.setText(code);
        pushed.findViewById(R.id.redeem_action).performClick();
        assertTrue(next(pushed) instanceof RateBookerActivity);
        assertEquals("delivered", request(driveId).get("drivestatus"));
        assertEquals("25.00", Global.getCurrentUserData(pushed, "balance", false));
    }

    /** Ten bookings between the two users: the first five delivered, the last five only accepted. */
    void tenBookings() throws Exception {
        twoUsers();
        for (int i = 0; i < 10; i++) {
            driveId = postDrive(senderId);
            askToDrive(driveId);
            code = accept(driveId);
            if (i < 5) api("type", "redeemcode", "id", driverId, "code", code, "drive_id", driveId);
        }
    }

    @Test
    public void scrollingTheHistoryShowsTheRateButtonOnDeliveredBookingsOnly() throws Exception {
        tenBookings();
        signIn(driver);
        Activity list = start(AllBookingHistoryActivity.class);
        RecyclerView rv = list.findViewById(R.id.drivesrecycler);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        // The test expects row 0 to be a delivered booking, which shows the rate button.
        assertTrue(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rateuser).isShown());
        // Forty steps of 100 px scroll well past ten rows, so row 9 gets laid out.
        for (int i = 0; i < 40; i++) rv.scrollBy(0, 100);
        waitFor(() -> rv.findViewHolderForAdapterPosition(9) != null);
        screenshot(list, "history_scrolled");
        // Rows scrolled away may have no holder, so only the rows still bound are checked.
        for (int i = 5; i < 10; i++)
            if (rv.findViewHolderForAdapterPosition(i) != null)
                assertFalse(rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.rateuser).isShown());
    }

    @Test
    public void scrollingTheHistoryWhileItReloadsKeepsItWhole() throws Exception {
        tenBookings();
        signIn(sender);
        ActivityController<AllBookingHistoryActivity> c = Robolectric.buildActivity(AllBookingHistoryActivity.class).setup();
        RecyclerView rv = c.get().findViewById(R.id.drivesrecycler);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        // Pausing and resuming, as leaving and returning to the screen does, comes just before the
        // scroll. The check is that the list settles on exactly the sender's ten bookings with row
        // 0 bound again.
        c.pause().resume();
        rv.scrollBy(0, 500);
        waitFor(() -> rv.getAdapter().getItemCount() == 10 && rv.findViewHolderForAdapterPosition(0) != null);
    }
}
