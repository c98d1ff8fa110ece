/*
 * Tests of the send and search flow, from choosing packages to the route screen, the search
 * itself, the result lists, a single result and place autocomplete. State passes between the
 * screens through `Global.currentdrive`, the globals holding the route and dates, and the stored
 * search reply. The tests read that state after each click. `FlowBase` helpers open screens, tick
 * package rows, pick places and dates, and post offers or deliveries. `storeSearch` fetches a
 * server reply and saves it to preferences the way the route screen does, so the result screens
 * can be started directly.
 */
package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dk.elvotia.Searches.SearchCargoActivity;
import dk.elvotia.Searches.SearchResultsActivity;
import dk.elvotia.Searches.SingleSearchDriveActivity;
import dk.elvotia.helper.Global;
import dk.elvotia.map.Maps;

/** Packages, route, search and results. */
public class SearchTest extends FlowBase {

    @Test
    public void choosePackagesSumsPriceAndFeeAndGoesOnToTheRoute() throws Exception {
        signIn(newUser("Sara", "0"));
        PostTypeActivity packages = home(true);
        // Ticking rows 0 and 1 gives 61.60 kr on screen, of which 6.60 kr is shown as the service
        // fee.
        tick(packages, 0);
        tick(packages, 1);
        assertText("61.60 kr", packages, R.id.totalamount);
        assertText("6.60 kr", packages, R.id.servicefee);
        ((EditText) packages.findViewById(R.id.summary_comment)).setText("Fragile");
        shot(packages, R.id.continueBtn, "packages");
        packages.findViewById(R.id.continueBtn).performClick();
        assertTrue(next(packages) instanceof SearchCargoActivity);
        assertEquals("Fragile", Global.currentdrive.getNotes());
        // The items total stored on the drive is the same 61.60 as the screen total.
        assertEquals("61.60", Global.currentdrive.getItemsTotal());
        assertTrue(Global.currentdrive.getItemsJson().contains("0 - 500 g"));
    }

    @Test
    public void oversizeNeedsAnotherPackageAndContinueNeedsOne() throws Exception {
        signIn(newUser("Sofie", "0"));
        PostTypeActivity packages = home(true);
        // Row 6 of the package list is the oversize option, which may only be ticked together with
        // another package.
        CheckBox oversize = row(packages, R.id.packageslists, 6).findViewById(R.id.checkbox);
        // Ticked alone, it unticks itself again and shows the `package_error` dialog.
        oversize.performClick();
        assertFalse(oversize.isChecked());
        assertEquals(packages.getString(R.string.package_error), message(dialog()));
        packages.findViewById(R.id.continueBtn).performClick();
        // With no package chosen, continue only shows a toast and starts nothing.
        assertEquals(packages.getString(R.string.pleaseenterpackagetxt), ShadowToast.getTextOfLatestToast());
        assertNull(started(packages));

        tick(packages, 0);
        oversize.performClick();
        assertTrue(oversize.isChecked());
        // With row 0 and oversize both ticked, the total becomes 38.08 kr.
        assertText("38.08 kr", packages, R.id.totalamount);
        tick(packages, 0);
        // Unticking the only other package also unticks oversize, after which the stored item list
        // is empty.
        waitFor(() -> !oversize.isChecked());
        assertEquals("[]", Global.currentdrive.getItemsJson());
        packages.findViewById(R.id.continueBtn).performClick();
        assertNull(started(packages));
    }

    @Test
    public void routeViaPointsDatesAndRadiusAreWhatIsSent() throws Exception {
        signIn(newUser("Mads", "0"));
        SearchCargoActivity route = routeScreen(false);
        pick(route, R.id.search_text, "Aarhus");
        pick(route, R.id.via_label, "Vejle");
        pick(route, R.id.search_text2, "Odense");
        // The via points are picked in the order Vejle, Kolding, Horsens, and the destination
        // Odense is picked between them.
        pick(route, R.id.via_label, "Kolding");
        pick(route, R.id.via_label, "Horsens");
        // The month argument is zero-based, so (2030, 4, 18) is stored as "18-05-2030".
        pickDate(route, 2030, 4, 17);
        pickDate(route, 2030, 4, 18);
        // Removes the first via point (Vejle) and the first date (17 May), so only Kolding,
        // Horsens and 18 May are sent.
        row(route, R.id.vialists, 0).findViewById(R.id.remove).performClick();
        row(route, R.id.dateslists, 0).findViewById(R.id.remove).performClick();
        ((android.widget.SeekBar) route.findViewById(R.id.searchradiusdrag)).setProgress(35);
        // Moving the seek bar to 35 stores the radius as the string "35.0" in the user data.
        assertEquals("35.0", Global.getCurrentUserData(route, "searchradius", false));
        shot(route, R.id.search_textbtn, "route");
        route.findViewById(R.id.search_textbtn).performClick();

        org.json.JSONObject to = new org.json.JSONObject(Global.getTostring());
        // The destination is stored under key "2" and the remaining via points under "3" and "4";
        // removing Vejle leaves no gap in the keys.
        assertEquals(3, to.length());
        assertTrue(to.getString("2").contains("Odense"));
        assertTrue(to.getString("3").contains("Kolding"));
        assertTrue(to.getString("4").contains("Horsens"));
        assertEquals("[\"18-05-2030\"]", Global.getDatestring());
        assertEquals("Aarhus, Danmark", Global.currentdrive.getFrom());
        assertEquals("Odense, Danmark", Global.currentdrive.getTo());
        // Via points are joined with " | " and keep a trailing separator.
        assertEquals("Kolding, Danmark | Horsens, Danmark | ", Global.currentdrive.getViapoints());
    }

    @Test
    public void searchNeedsFromToAndADate() throws Exception {
        signIn(newUser("Ida", "0"));
        SearchCargoActivity route = routeScreen(true);
        EditText from = route.findViewById(R.id.search_text), to = route.findViewById(R.id.search_text2);
        // The checks run in a fixed order: the destination first, then the origin, then the date
        // toast.
        route.findViewById(R.id.search_textbtn).performClick();
        assertEquals(route.getString(R.string.cantbeemptytxt), to.getError().toString());
        pick(route, R.id.search_text2, "Odense");
        route.findViewById(R.id.search_textbtn).performClick();
        assertEquals(route.getString(R.string.cantbeemptytxt), from.getError().toString());
        pick(route, R.id.search_text, "Aarhus");
        route.findViewById(R.id.search_textbtn).performClick();
        assertEquals(route.getString(R.string.notempty), ShadowToast.getTextOfLatestToast());
        assertNull(started(route));
    }

    @Test
    public void searchForADriverFindsOffersNearTheRoute() throws Exception {
        clearGeo();
        String driver = newUser("Jonas", "0");
        String offerId = post("driveoffer", driver);
        signIn(newUser("Emma", "0"));
        // `search(true)` runs the search for drivers, whose results screen opens next.
        SearchCargoActivity route = search(true);
        SearchResultsActivity results = (SearchResultsActivity) next(route);
        android.view.View row = row(results, R.id.get_post_driven_search, 0);
        assertEquals("From Aarhus, Danmark To: Odense, Danmark", text(row, R.id.message_row_name));
        assertEquals("Driver: " + driver + ", Date: 17-05-2030, ", text(row, R.id.message_row_txt));
        assertEquals("Items: (1)", text(row, R.id.message_row_txt1));
        assertEquals(1, ((RecyclerView) results.findViewById(R.id.get_post_driven_search)).getAdapter().getItemCount());
        // The server's reply is kept in preferences under "search_get_post_driven"; the posted
        // offer's id must be among its entries.
        assertTrue(Global.getFromPreferences(results, "search_get_post_driven", "search_results").contains("\"offerid\":\"" + offerId + "\""));
        screenshot(results, "search_results");
    }

    @Test
    public void resultRowShowsTheDeliveryAndOpensItsPreview() throws Exception {
        clearGeo();
        String sender = newUser("Clara", "100");
        String driveId = post("orderddelivery", sender);
        signIn(newUser("Oskar", "0"));
        SearchCargoActivity route = search(false);
        SearchResultsActivity results = (SearchResultsActivity) next(route);
        android.view.View row = row(results, R.id.get_post_driven_search, 0);
        assertEquals("From Aarhus, Danmark To: Odense, Danmark", text(row, R.id.message_row_name));
        // Rows for a delivery show the owner and the amount, while driver rows show only the item
        // count.
        assertEquals("Owner: " + sender + ", Date: 17-05-2030, ", text(row, R.id.message_row_txt));
        assertEquals("Amount: (28.00 kr ) Items: (1)", text(row, R.id.message_row_txt1));
        row.performClick();
        PreviewDriveActivity preview = (PreviewDriveActivity) next(results);
        assertEquals(driveId, Global.currentdrive.getId());
        assertEquals(id(sender), Global.currentdrive.getOwnerid());
        // Opening a row marks the drive with the request type of the search it came from.
        assertEquals("searchdeliveries", Global.currentdrive.getApirequesttype());
        assertText("From Aarhus, Danmark To: Odense, Danmark", preview, R.id.summarytitle);
    }

    @Test
    public void chooseActionButtonsSetTheirRequestType() throws Exception {
        signIn(newUser("Freja", "0"));
        String[][] cases = {{"sendsomething", "searchdriver"}, {"sendsomething", "orderddelivery"},
                {"makedelivery", "searchdeliveries"}, {"makedelivery", "deliveryoffer"}};
        for (String[] c : cases) {
            Global.currentdrive.setAction(c[0]);
            ChooseActionActivity choose = start(ChooseActionActivity.class);
            choose.findViewById(choose.getResources().getIdentifier(c[1], "id", choose.getPackageName())).performClick();
            assertTrue(next(choose) instanceof SearchCargoActivity);
            // Every button's request type equals its id name, except `deliveryoffer`, which sets
            // "driveoffer".
            assertEquals(c[1].equals("deliveryoffer") ? "driveoffer" : c[1], Global.currentdrive.getApirequesttype());
        }
    }

    @Test
    public void orderedDeliveryGoesFromPackagesToThePreviewAndIsPosted() throws Exception {
        String sender = newUser("Alma", "200");
        signIn(sender);
        Global.currentdrive.setAction("sendsomething");
        ChooseActionActivity choose = start(ChooseActionActivity.class);
        screenshot(choose, "choose_action");
        choose.findViewById(R.id.orderddelivery).performClick();
        SearchCargoActivity route = (SearchCargoActivity) next(choose);
        route(route, "Aarhus", "Odense");
        PostTypeActivity packages = (PostTypeActivity) next(route);
        tick(packages, 0);
        packages.findViewById(R.id.continueBtn).performClick();
        PreviewDriveActivity preview = (PreviewDriveActivity) next(packages);
        // One ticked package gives a preview total of 28.00.
        assertText("28.00", preview, R.id.summary_total_price);
        preview.findViewById(R.id.paybtn).performClick();
        dialog().findViewById(R.id.acceptbtn).performClick();
        assertTrue(next(preview) instanceof ThankYouActivity);
        // The balance check expects 172.00, which is the 200 passed to `newUser` less the 28.00
        // paid.
        assertEquals("172.00", balance(sender));
        assertEquals("orderddelivery", postOf(sender).get("type"));
    }

    /** Stores a search reply as the route screen does with the server's answer. */
    static org.json.JSONObject storeSearch(String type, String postId, String me) throws Exception {
        // The reply matches the one given post id, with an empty date array; it is stored under
        // the same key and file that the result screens read.
        String reply = api("type", type, "matched_id", "[\"" + postId + "\"]", "drive_date", "[]", "packages", "", "id", me).toString();
        Global.saveToPreference(RuntimeEnvironment.getApplication(), "search_get_post_driven", reply, "search_results");
        // Returns the first matched entry, ready to be turned into a `Drive`.
        return new org.json.JSONObject(reply).getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void driveResultsListTheStoredSearchResults() throws Exception {
        String driver = newUser("Lukas", "0");
        String offerId = post("driveoffer", driver);
        storeSearch("searchdriver", offerId, signIn(newUser("Karla", "0")));
        DriveResultsActivity results = start(DriveResultsActivity.class);
        android.view.View row = row(results, R.id.get_post_driven_search, 0);
        // This screen joins the labels and values without the spaces and colons used by
        // `SearchResultsActivity`.
        assertEquals("FromAarhus, DanmarkToOdense, Danmark", text(row, R.id.message_row_name));
        assertEquals("Driver" + driver + ", Date17-05-2030, ", text(row, R.id.message_row_txt));
        assertEquals("Items: (1)", text(row, R.id.message_row_txt1));
        screenshot(results, "drive_results");
    }

    @Test
    public void singleResultOpensTheProfileAndChoosesUnlessAlreadyRequested() throws Exception {
        String driver = newUser("Noah", "0");
        String offerId = post("driveoffer", driver);
        String sender = newUser("Ella", "100");
        Global.currentdrive = new dk.elvotia.classes.Drive(storeSearch("searchdriver", offerId, signIn(sender)), "searchdriver");
        SingleSearchDriveActivity single = start(SingleSearchDriveActivity.class);
        assertText("From Aarhus, Danmark To Odense, Danmark", single, R.id.post_driven_single_from_to);
        assertText("Driver: " + driver, single, R.id.post_driven_single_username);
        screenshot(single, "single_result");
        single.findViewById(R.id.single_post_driven_profile_img).performClick();
        assertTrue(next(single) instanceof dk.elvotia.profile.ProfileViewActivity);
        assertEquals(id(driver), Global.currentdrive.getProfileOwnerID());
        single.findViewById(R.id.choose_btn).performClick();
        assertTrue(next(single) instanceof PreviewDriveActivity);

        // Saves a booking of this offer for the sender, so a second choose finds a request already
        // sent.
        org.json.JSONObject booking = new org.json.JSONObject().put("from_town", AARHUS).put("to_town", ODENSE)
                .put("drive_date", "[]").put("drive_owner", id(sender)).put("booked_items", ITEMS).put("total", "28.00")
                .put("type", "orderoffer").put("driver_id", id(driver)).put("offerid", offerId);
        api("type", "savedrive", "data", booking.toString());
        single.findViewById(R.id.choose_btn).performClick();
        // With such a booking present, choose shows an alert instead of opening the preview.
        assertTrue(alert().startsWith("You have already sent a request to this driver"));
    }

    @Test
    public void addressSuggestionsComeFromThePlacesService() {
        assertEquals(java.util.Arrays.asList("Aarhus"), Maps.autocomplete("aarhus"));
        Maps.GooglePlacesAutocompleteAdapter adapter = new Maps.GooglePlacesAutocompleteAdapter(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1);
        adapter.getFilter().filter("Ros");
        // The adapter filters on a background thread, so its count is polled until results arrive.
        waitFor(() -> adapter.getCount() > 0);
        assertEquals("Roskilde", adapter.getItem(0));
        // Pointing the places address at a closed local port makes `autocomplete` return null
        // instead of throwing.
        System.setProperty("elvotia.places", "http://127.0.0.1:1/place");
        assertNull(Maps.autocomplete("aarhus"));
    }

    @Test
    public void viaPointsWithoutADestinationStillAskForOne() throws Exception {
        signIn(newUser("Lea", "0"));
        SearchCargoActivity route = routeScreen(false);
        EditText to = route.findViewById(R.id.search_text2);
        pick(route, R.id.search_text, "Aarhus");
        pick(route, R.id.via_label, "Vejle");
        pickDate(route, 2030, 4, 17);
        // A via point without a destination still fails on the empty destination field.
        route.findViewById(R.id.search_textbtn).performClick();
        assertEquals(route.getString(R.string.cantbeemptytxt), to.getError().toString());
        row(route, R.id.vialists, 0).findViewById(R.id.remove).performClick();
        // The error is cleared first, so the second assertion proves the check sets it again after
        // the via point is removed.
        to.setError(null);
        route.findViewById(R.id.search_textbtn).performClick();
        assertEquals(route.getString(R.string.cantbeemptytxt), to.getError().toString());
    }

    @Test
    public void leavingTheRouteScreenDropsItsRunningSearch() throws Exception {
        clearGeo();
        post("driveoffer", newUser("Johan", "0"));
        signIn(newUser("Astrid", "0"));
        PostTypeActivity packages = home(true);
        tick(packages, 0);
        packages.findViewById(R.id.continueBtn).performClick();
        // Built from the intent that packages started, and through a controller, so the screen can
        // be destroyed while its search runs.
        ActivityController<SearchCargoActivity> screen = Robolectric.buildActivity(SearchCargoActivity.class, started(packages)).setup();
        route(screen.get(), "Aarhus", "Odense");
        screen.pause().stop().destroy();
        // Idles the main looper for about 1.5 s (30 × 50 ms) so any late search reply is delivered
        // before the check.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertNull(started(screen.get()));
    }

    @Test
    public void recycledResultRowsShowOnlyTheirOwnViaPoints() throws Exception {
        String driver = newUser("Storm", "0");
        // A copy of the Odense destination that also holds Vejle under key "3" as a via point.
        String viaVejle = new org.json.JSONObject(ODENSE).put("3", new org.json.JSONObject(place("3", "Vejle, Danmark", 55.7093, 9.5357)).getString("3")).toString();
        org.json.JSONArray ids = new org.json.JSONArray();
        for (int i = 0; i < 8; i++) {
            // Only the first of the eight offers gets the destination with the via point.
            org.json.JSONObject data = new org.json.JSONObject().put("from_town", AARHUS).put("to_town", i == 0 ? viaVejle : ODENSE)
                    .put("drive_date", "[\"17-05-2030\"]").put("items", ITEMS).put("driver_id", id(driver)).put("total", "25.00");
            ids.put(api("type", "driveoffer", "data", data.toString()).get("offer_id").getAsString());
        }
        String reply = api("type", "searchdriver", "matched_id", ids.toString(), "drive_date", "[]", "packages", "", "id", signIn(newUser("Ellen", "0"))).toString();
        Global.saveToPreference(RuntimeEnvironment.getApplication(), "search_get_post_driven", reply, "search_results");
        SearchResultsActivity results = start(SearchResultsActivity.class);
        RecyclerView list = results.findViewById(R.id.get_post_driven_search);
        // Row 0 shows its via point, and rows at higher positions must hide theirs after being
        // rebound on every scroll step.
        assertEquals(android.view.View.VISIBLE, row(results, R.id.get_post_driven_search, 0).findViewById(R.id.viapoints).getVisibility());
        for (int i = 0; i < 20; i++) {
            list.scrollBy(0, 100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++)
                if (list.getChildAdapterPosition(list.getChildAt(c)) > 0)
                    assertEquals(android.view.View.GONE, list.getChildAt(c).findViewById(R.id.viapoints).getVisibility());
        }
    }
}
