/*
 * Robolectric tests that drive the delivery flow from route search through the preview screen to
 * posting, booking, requesting and paying. They check what each screen shows and what the test
 * server stores afterwards. Each test signs users in and walks the app with next(...), which hands
 * back the activity the previous step opened. It then inspects server maps, geo keys, the cached
 * user data, the stored drivedata preference and Global fields. The static helpers offerPreview
 * and shortOfMoney build shared starting points for later tests. Global.from, Global.currentdrive
 * and drivedata are state shared across screens, so some tests assert that they end up reset.
 */
package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.google.firebase.messaging.RemoteMessage;

import dk.elvotia.FCM.MyFirebaseMessagingService;

import dk.elvotia.Searches.SearchCargoActivity;
import dk.elvotia.Searches.SearchResultsActivity;
import dk.elvotia.helper.Global;
import dk.mobilepay.sdk.MobilePay;
import dk.mobilepay.sdk.ResultCallback;
import dk.mobilepay.sdk.model.SuccessResult;

/** Preview, posting and paying. */
public class PostingTest extends FlowBase {

    @Test
    public void senderWithoutDriverPostsTheOrderAndPaysFromTheBalance() throws Exception {
        // Clearing geo entries first means no posting from earlier tests can match, so the search
        // is expected to report no drivers.
        clearGeo();
        // A starting balance of 100 covers the 28.00 total, so the pay dialog charges directly
        // instead of leading to the deposit screen that shortOfMoney reaches.
        String sender = newUser("Laura", "100");
        signIn(sender);
        SearchCargoActivity route = search(true);
        // With no offer on the route, the search shows the no-drivers alert, and after ok() it
        // continues to the preview of a new order.
        assertEquals(route.getString(R.string.nodriverstxt), alert());
        ok();
        PreviewDriveActivity preview = (PreviewDriveActivity) next(route);
        assertText("From Aarhus, Danmark To: Odense, Danmark", preview, R.id.summarytitle);
        assertText("Laura Jensen | 17-05-2030, ", preview, R.id.summaryuserdata);
        assertEquals("0 - 500 g", text(row(preview, R.id.itemsordered, 0), R.id.summarypackageweight));
        assertText("3.00", preview, R.id.servicefee);
        assertText("28.00", preview, R.id.summary_total_price);
        shot(preview, R.id.paybtn, "preview_order");
        preview.findViewById(R.id.paybtn).performClick();
        // The pay dialog states the amount to be taken: the 28.00 total, printed as 28.0 in front
        // of the paying text.
        assertEquals("28.0 " + preview.getString(R.string.payingtxt), text(dialog().getWindow().getDecorView(), R.id.current_saldo_txt));
        dialog().findViewById(R.id.acceptbtn).performClick();
        Activity thanks = next(preview);
        assertText(preview.getString(R.string.successposteddrive), thanks, R.id.thanks_wecometxt);
        screenshot(thanks, "posted_order");
        // 100 less the 28.00 total leaves 72.00, and the test checks both the server balance and
        // the locally cached copy.
        assertEquals("72.00", balance(sender));
        assertEquals("72.00", Global.getCurrentUserData(thanks, "balance", false));
        String driveId = postOf(sender).get("id");
        // An order without via points gets two geo keys, the drive id plus _non_1 and _non_2,
        // while the offer with one via point further down gets three.
        assertTrue(geoKeys("drives").containsAll(java.util.Arrays.asList(driveId + "_non_1", driveId + "_non_2")));
        // A second user searching as a driver must find the order just posted, with the sender
        // named as its owner.
        signIn(newUser("Aksel", "0"));
        SearchCargoActivity driverSearch = search(false);
        assertEquals("Owner: " + sender + ", Date: 17-05-2030, ", text(row(next(driverSearch), R.id.get_post_driven_search, 0), R.id.message_row_txt));
    }

    /** A sender's search that finds the driver's offer, then a tap on it: the preview of the booking. */
    static PreviewDriveActivity offerPreview(String sender) throws Exception {
        signIn(sender);
        // Row 0 is taken as the driver's offer, so callers clear geo data and post a single offer
        // before calling this.
        SearchResultsActivity results = (SearchResultsActivity) next(search(true));
        row(results, R.id.get_post_driven_search, 0).performClick();
        return (PreviewDriveActivity) next(results);
    }

    @Test
    public void senderBooksADriversOffer() throws Exception {
        clearGeo();
        String driver = newUser("Viktor", "0");
        // post returns the offer's id, which the booking must carry as offerid.
        String offerId = post("driveoffer", driver);
        String sender = newUser("Agnes", "50");
        PreviewDriveActivity preview = offerPreview(sender);
        preview.findViewById(R.id.paybtn).performClick();
        dialog().findViewById(R.id.acceptbtn).performClick();
        assertTrue(next(preview) instanceof ThankYouActivity);
        Map<String, String> booking = postOf(sender);
        assertEquals("orderoffer", booking.get("type"));
        assertEquals(offerId, booking.get("offerid"));
        assertEquals(id(driver), booking.get("driver_id"));
        // 50 less the 28.00 total leaves 22.00.
        assertEquals("22.00", balance(sender));
        // One booking gives the driver one pending request and gives the sender one entry awaiting
        // acceptance.
        assertEquals("1", api("type", "pending_requests", "id", id(driver)).get("count").getAsString());
        assertEquals("1", api("type", "awaitingacceptance", "id", id(sender)).get("count").getAsString());
        // The driver's push arrives asynchronously, so the test polls for it before reading it;
        // its driveid is the booking's id, not the offer's.
        waitFor(() -> server.notifications.containsKey(id(driver)));
        assertEquals(booking.get("id"), server.notifications.get(id(driver)).get(0).get("driveid"));
    }

    @Test
    public void bookingAnOfferTakenMeanwhileShowsTheServersAnswer() throws Exception {
        clearGeo();
        String driver = newUser("Anton", "0");
        String offerId = post("driveoffer", driver);
        String sender = newUser("Olivia", "50");
        PreviewDriveActivity preview = offerPreview(sender);
        // Another user books the same offer through the API while the preview is already open, so
        // the app's own booking targets an offer that is already taken.
        api("type", "savedrive", "data", new org.json.JSONObject().put("drive_owner", id(newUser("Other", "50")))
                .put("type", "orderoffer").put("offerid", offerId).put("driver_id", id(driver)).put("total", "28.00").toString());
        preview.findViewById(R.id.paybtn).performClick();
        dialog().findViewById(R.id.acceptbtn).performClick();
        // The server's refusal text is shown as is, the sender's 50.00 stays untouched and no
        // posting is stored for them.
        assertEquals("This drive offer is no longer available", alert());
        assertEquals("50.00", balance(sender));
        assertEquals(null, postOf(sender));
    }

    @Test
    public void driverAsksToCarryAPostedOrderOnceVerified() throws Exception {
        clearGeo();
        String sender = newUser("Nora", "100");
        String driveId = post("orderddelivery", sender);
        String driver = newUser("Elias", "0");
        signIn(driver);
        SearchResultsActivity results = (SearchResultsActivity) next(search(false));
        row(results, R.id.get_post_driven_search, 0).performClick();
        PreviewDriveActivity preview = (PreviewDriveActivity) next(results);
        // For a driver looking at someone else's order, the pay button reads as a request and the
        // total carries the kr suffix.
        assertText(preview.getString(R.string.requestdrivetxt), preview, R.id.paybtn);
        assertText("28.00 kr", preview, R.id.summary_total_price);
        preview.findViewById(R.id.paybtn).performClick();
        // An unverified driver is sent to verification with Global.from set to previewdrive, and
        // the drive keeps status non.
        assertTrue(next(preview) instanceof VerificationActivity);
        assertEquals("previewdrive", Global.from);
        assertEquals("non", server.drives.get(driveId).get("drivestatus"));

        // Both the server and the cached user flag are marked verified before the preview is
        // restarted, so the new start reads the verified state.
        api("type", "nemidverififcation", "id", id(driver), "pid", "PID-1");
        Global.UpdateCurrentUserData(preview, "nemid_verified", "1");
        preview = start(PreviewDriveActivity.class);
        preview.findViewById(R.id.paybtn).performClick();
        Activity thanks = next(preview);
        assertText(preview.getString(R.string.successrequesteddrive), thanks, R.id.thanks_wecometxt);
        screenshot(thanks, "requested_drive");
        // A request moves the drive to status requested and removes both of its geo keys, so other
        // drivers no longer find it.
        assertEquals("requested", server.drives.get(driveId).get("drivestatus"));
        assertFalse(geoKeys("drives").contains(driveId + "_non_1"));
        assertFalse(geoKeys("drives").contains(driveId + "_non_2"));

        // Tapping again on the same drive makes the server answer exists, which is shown as an
        // alert.
        preview.findViewById(R.id.paybtn).performClick();
        assertEquals("exists", alert());
    }

    @Test
    public void driverWithoutDeliveriesOffersADriveThatSendersFind() throws Exception {
        clearGeo();
        String driver = newUser("Karl", "0");
        // The driver is verified before anything else, so go posts the offer without the
        // verification step seen in the request test.
        api("type", "nemidverififcation", "id", id(driver), "pid", "PID-2");
        signIn(driver);
        SearchCargoActivity route = routeScreen(false);
        pick(route, R.id.search_text, "Aarhus");
        pick(route, R.id.search_text2, "Odense");
        pick(route, R.id.via_label, "Vejle");
        // The month is zero-based here: 4 gives May, and the offer is later shown as 17-05-2030.
        pickDate(route, 2030, 4, 17);
        route.findViewById(R.id.search_textbtn).performClick();
        // No posted order matches the route, so the app moves on to posting a drive offer instead.
        assertEquals(route.getString(R.string.nodrivestxt), alert());
        ok();
        PreviewDriveActivity preview = (PreviewDriveActivity) next(route);
        assertText(preview.getString(R.string.gotxt), preview, R.id.paybtn);
        assertText("Via Vejle, Danmark | ", preview, R.id.viapoints);
        shot(preview, R.id.paybtn, "preview_offer");
        preview.findViewById(R.id.paybtn).performClick();
        Activity thanks = next(preview);
        assertText(preview.getString(R.string.successpostedoffer), thanks, R.id.thanks_wecometxt);
        Map<String, String> offer = null;
        // The test never receives the offer id, so it scans the server's offers for this driver's
        // id; if there were several, the last match would win.
        for (Map<String, String> o : server.offers.values()) if (o.get("driver_id").equals(id(driver))) offer = o;
        assertEquals("25.00", offer.get("total"));
        String offerId = offer.get("id");
        // With the Vejle via point the offer gets three geo keys, one more than an order without
        // via points.
        assertTrue(geoKeys("driveOffer").containsAll(java.util.Arrays.asList(offerId + "_non_1", offerId + "_non_2", offerId + "_non_3")));
        signIn(newUser("Maja", "0"));
        // Vejle is neither the start nor the end of the offer, so this Vejle-to-Vejle search can
        // only match through the via point's geo key.
        SearchCargoActivity nearVejle = routeScreen(true);
        route(nearVejle, "Vejle", "Vejle");
        View found = row(next(nearVejle), R.id.get_post_driven_search, 0);
        assertEquals("Driver: " + driver + ", Date: 17-05-2030, ", text(found, R.id.message_row_txt));
    }

    /** A sender with too little balance for an order: the pay dialog's accept opens the deposit screen. */
    static PayInActivity shortOfMoney(String sender) throws Exception {
        clearGeo();
        signIn(sender);
        SearchCargoActivity route = search(true);
        // The no-drivers alert text is read but not checked; ok() moves on to the preview.
        alert();
        ok();
        PreviewDriveActivity preview = (PreviewDriveActivity) next(route);
        preview.findViewById(R.id.paybtn).performClick();
        View pay = dialog().getWindow().getDecorView();
        // The dialog names the shortfall: the 28.00 total less 9.52, the balance that both callers
        // give, is 18.48.
        assertEquals(preview.getString(R.string.deposit_amount_desc) + " 18.48 kr", text(pay, R.id.current_saldo_txt));
        shotDialog("pay_short");
        // Accepting opens the deposit screen instead of charging, after the pending drive has been
        // saved under drivedata with depositedtotal set to the shortfall.
        pay.findViewById(R.id.acceptbtn).performClick();
        PayInActivity payIn = (PayInActivity) next(preview);
        assertTrue(Global.getFromPreferences(payIn, "drivedata", "drivedata").contains("\"depositedtotal\":\"18.48\""));
        // The deposit screen asks for 19, the 18.48 shortfall rounded up to a whole amount.
        assertText("19", payIn, R.id.summary_total_price);
        screenshot(payIn, "payin_short");
        // Nothing is posted yet; the two callers check that the stored drive gets posted once the
        // deposit is made.
        assertEquals(null, postOf(sender));
        return payIn;
    }

    /** MobilePay that is installed and answers paid: test code only, for the paid path. */
    @Implements(MobilePay.class)
    public static class PaidMobilePay {
        /**
         * Reporting MobilePay as installed lets depositbtn start the payment intent for a result,
         * which the test then answers.
         */
        @Implementation
        protected boolean isMobilePayInstalled(Context context) {
            return true;
        }

        /**
         * The order id and price that the app put in its payment intent come back as a success
         * with transaction id trx-1, which the posted drive is expected to carry.
         */
        @Implementation
        protected void handleResult(int resultCode, Intent data, ResultCallback callback) {
            callback.onSuccess(new SuccessResult(data.getStringExtra("orderid"), "trx-1", new BigDecimal(data.getStringExtra("price"))));
        }
    }

    @Test
    @Config(shadows = PaidMobilePay.class)
    public void shortBalanceDepositsTheMissingAmountThenPostsTheStoredDrive() throws Exception {
        String sender = newUser("Ines", "9.52");
        PayInActivity payIn = shortOfMoney(sender);
        payIn.findViewById(R.id.depositbtn).performClick();
        Intent payment = shadowOf(payIn).getNextStartedActivityForResult().intent;
        shadowOf(payIn).getNextStartedActivity();
        // The result intent copies the payment intent's extras, so handleResult in the shadow
        // finds orderid and price there.
        shadowOf(payIn).receiveResult(payment, Activity.RESULT_OK, new Intent().putExtras(payment));
        Activity thanks = next(payIn);
        assertText(thanks.getString(R.string.successposteddrive), thanks, R.id.thanks_wecometxt);
        Map<String, String> drive = postOf(sender);
        assertEquals(payment.getStringExtra("orderid"), drive.get("orderid"));
        assertEquals("trx-1", drive.get("trxid"));
        // 9.52 plus the 19 deposited, less the 28.00 total, leaves 0.52, and drivedata is emptied
        // once the drive is posted.
        assertEquals("0.52", balance(sender));
        assertEquals("", Global.getFromPreferences(thanks, "drivedata", "drivedata"));
        assertTrue(geoKeys("drives").contains(drive.get("id") + "_non_1"));
    }

    @Test
    public void paymentPushPostsTheStoredDriveAndClearsIt() throws Exception {
        String sender = newUser("Vera", "9.52");
        shortOfMoney(sender);
        // The deposit is recorded on the server for order-77 first, then a payment push carrying
        // the same order id goes to the messaging service.
        api("type", "updated_balance", "user_id", id(sender), "trxid", "trx-77", "orderid", "order-77", "amount", "19");
        Map<String, String> push = new java.util.HashMap<>();
        push.put("push_type", "payment");
        push.put("orderid", "order-77");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        // The push opens an activity from the application context; that intent started as a
        // preview posts the stored drive and goes straight on to the thank-you screen.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity thanks = next(start(PreviewDriveActivity.class, opened));
        assertTrue(thanks instanceof ThankYouActivity);
        assertEquals("order-77", postOf(sender).get("orderid"));
        assertEquals("0.52", balance(sender));
        assertEquals("", Global.getFromPreferences(thanks, "drivedata", "drivedata"));
        // Besides emptying drivedata, the flow leaves Global.from empty.
        assertEquals("", Global.from);
    }

    @Test
    public void confirmationShowsTheOrderedDelivery() throws Exception {
        signIn(newUser("Lily", "0"));
        // activity_data carries a server reply as JSON; type orderddelivery with response success
        // selects the posted-drive thanks text.
        Intent reply = new Intent(RuntimeEnvironment.getApplication(), ConfirmationActivity.class)
                .putExtra("activity_data", "{\"type\":\"orderddelivery\",\"response\":\"success\",\"balance\":\"72.00\"}");
        ConfirmationActivity confirmation = start(ConfirmationActivity.class, reply);
        assertText(confirmation.getString(R.string.successposteddrive), confirmation, R.id.thanks_wecometxt);
        screenshot(confirmation, "confirmation");
        // The goto button opens the home screen and finishes the confirmation, so back does not
        // return to it.
        confirmation.findViewById(R.id.thanks_goto).performClick();
        assertTrue(next(confirmation) instanceof DefaultActivity);
        assertTrue(confirmation.isFinishing());
    }

    @Test
    public void mapTextOpensDirectionsForTheRoute() throws Exception {
        signIn(newUser("Hugo", "0"));
        // A driveoffer row built here is set as the current drive, so the preview opens without
        // any search.
        org.json.JSONObject row = new org.json.JSONObject().put("id", "1").put("from_town", AARHUS).put("to_town", ODENSE)
                .put("drive_date", "[\"17-05-2030\"]").put("note", "").put("type", "driveoffer").put("items", ITEMS);
        Global.currentdrive = new dk.elvotia.classes.Drive(row, "searchdriver");
        PreviewDriveActivity preview = start(PreviewDriveActivity.class);
        preview.findViewById(R.id.map).performClick();
        Intent maps = started(preview);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The route's origin and destination coordinates are placed in a Google Maps directions
        // link with api=1.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=56.1629,10.2039&destination=55.4038,10.4024&driving=driving", maps.getDataString());
    }
}
