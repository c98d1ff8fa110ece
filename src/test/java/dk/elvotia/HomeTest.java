/*
 * Robolectric tests of the signed-in home screen, its navigation drawer, the settings screen and
 * the account-information form. Each test creates a user, signs it in and then drives real
 * activities through clicks, dialogs and drawer taps. The checks read state in three places: the
 * views, the preferences read through Global, and the test server's maps of users, images and push
 * tokens. Among the static helpers at the end, tapItem opens a screen's drawer with openDrawer and
 * slide, finds an item's row by its title with withText, and returns the activity it starts;
 * settle and slide pump the main looper.
 */
package dk.elvotia;

import static android.os.Looper.getMainLooper;
import static dk.elvotia.LoginTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dk.elvotia.Auth.LoginActivity;
import dk.elvotia.helper.Global;
import dk.elvotia.profile.ProfileViewActivity;

public class HomeTest extends AppTest {

    /**
     * Every test taps views whose shared debouncer flag an earlier test may have left shut, so the
     * flag is set open before each test.
     */
    @Before
    public void enableClicks() throws Exception {
        LoginTest.reopenClicks();
    }

    @Test
    public void homeAfterLogin() throws Exception {
        String id = signIn(newUser("Hanna", "25"));
        Context app = RuntimeEnvironment.getApplication();
        // The local balance is forced to 0 so that the wait below only passes once home has
        // replaced it with 25.00 for this user.
        Global.UpdateCurrentUserData(app, "balance", "0");
        // A push token is stored in the ah_firebase preferences; the next wait expects home to
        // hand it to the server under this user's id.
        Global.saveToPreference(app, "regId", "token-" + id, "ah_firebase");
        // The fee starts at 0, so seeing 0.1 later shows that home fetched the fee again.
        Global.setFee("0");
        DefaultActivity home = start(DefaultActivity.class);
        waitFor(() -> Global.getCurrentUserData(home, "balance", false).equals("25.00"));
        waitFor(() -> ("token-" + id).equals(server.pushTokens.get(id)) && Global.getFee().equals("0.1"));
        assertEquals("Hanna Jensen", ((TextView) home.findViewById(R.id.drawer_username)).getText().toString());
        ImageView photo = home.findViewById(R.id.person_photo);
        waitFor(() -> photo.getDrawable() != null);
        // This user has no uploaded picture, so the photo must equal the bundled profile drawable,
        // compared bitmap to bitmap by sameImage.
        assertTrue(sameImage(photo.getDrawable(), home.getDrawable(R.drawable.profile)));
        openDrawer(home);
        screenshot(home, "home_drawer");
        // Opening home and its drawer must not start any further activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aDifferentLanguageRestartsHomeInIt() throws Exception {
        String id = signIn(newUser("Ida", "0"));
        // The language changes only on the server, before home opens, so home has to learn it from
        // its own request.
        api("type", "language", "userid", id, "language", "da");
        DefaultActivity home = start(DefaultActivity.class);
        // Home finds a language other than the stored one, so it stores da, starts a new
        // DefaultActivity and finishes itself; the three assertions below check each of these.
        Activity danish = next(home);
        assertTrue(danish instanceof DefaultActivity);
        assertTrue(home.isFinishing());
        assertEquals("da", Global.getFromPreferences(home, "language", "currentuserdata"));
        assertEquals("Send noget", danish.getString(R.string.send_something));
        screenshot(danish, "home_danish");
        // One second of real time lets any late reply arrive, so that the last assertion also
        // rules out a second restart.
        settle(1000);
        assertNull(shadowOf(danish).getNextStartedActivity());
    }

    @Test
    public void theTwoEntryPoints() throws Exception {
        signIn(newUser("Jonas", "0"));
        DefaultActivity home = start(DefaultActivity.class);
        screenshot(home, "home_entry_points");
        // Each entry point first shows an advisory AlertDialog, whose message must be the matching
        // instruction string.
        click(home.findViewById(R.id.sendsomething));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.sender_instruction), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        LoginTest.screenshot(dialog, "home_advisory");
        // Positive marks the shared Global.currentdrive as a sending job that searches for
        // drivers, and then opens PostTypeActivity.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("sendsomething", Global.currentdrive.getAction());
        assertEquals("searchdriver", Global.currentdrive.getApirequesttype());
        Activity postType = next(home);
        assertTrue(postType instanceof PostTypeActivity);
        screenshot(postType, "post_type");
        // The drawer also works from PostTypeActivity; tapping its balance item opens
        // SaldoActivity.
        assertTrue(tapItem(postType, R.id.nav_balance) instanceof SaldoActivity);

        click(home.findViewById(R.id.makeadelivery));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.driver_instruction), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Negative only dismisses the dialog: no activity starts.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        click(home.findViewById(R.id.makeadelivery));
        // Neutral opens a web page through an ACTION_VIEW intent, which the test only inspects and
        // never follows.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://www.sst.dk/"));
        click(home.findViewById(R.id.makeadelivery));
        // Positive on the driver dialog sets the other action and request type, and the same
        // PostTypeActivity follows.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("makedelivery", Global.currentdrive.getAction());
        assertEquals("searchdeliveries", Global.currentdrive.getApirequesttype());
        assertTrue(next(home) instanceof PostTypeActivity);
    }

    @Test
    public void theDrawerFromEveryScreen() throws Exception {
        String id = signIn(newUser("Karl", "0"));
        DefaultActivity home = start(DefaultActivity.class);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The toolbar's drawer button is found by its type among the toolbar's children, so every
        // ImageButton child is tapped; slide then waits until the drawer is open.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) click(toolbar.getChildAt(i));
        slide(home.findViewById(R.id.drawer_layout), true);
        // Back with the drawer open closes the drawer instead of finishing home, as the slide to
        // closed and the isFinishing check confirm.
        home.onBackPressed();
        slide(home.findViewById(R.id.drawer_layout), false);
        assertFalse(home.isFinishing());
        // items and screens are parallel arrays: the drawer item at index i must open the activity
        // class at index i, e.g. index 4, nav_balance, opens SaldoActivity.
        int[] items = {R.id.nav_home, R.id.nav_requests, R.id.nav_alldrives, R.id.nav_messages, R.id.nav_balance,
                R.id.nav_profile, R.id.nav_verification, R.id.nav_settings, R.id.nav_terms};
        Class<?>[] screens = {DefaultActivity.class, RequestsActivity.class, AllDrivesActivity.class, MessagesActivity.class,
                SaldoActivity.class, ProfileViewActivity.class, VerificationActivity.class, SettingsActivity.class, WebViewActivity.class};
        for (int i = 0; i < items.length; i++) {
            Activity screen = tapItem(home, items[i]);
            assertEquals(screens[i], screen.getClass());
            // Opening the profile from the drawer sets the signed-in user as profile owner in
            // Global.currentdrive.
            if (screen instanceof ProfileViewActivity) assertEquals(id, Global.currentdrive.getProfileOwnerID());
            // Screens with a drawer of their own also get their settings icon and their home item
            // checked, and tapItem then works on that screen's drawer.
            if (screen.findViewById(R.id.nav_view) != null) {
                click(screen.findViewById(R.id.settings_icon));
                assertTrue(next(screen) instanceof SettingsActivity);
                assertTrue(tapItem(screen, R.id.nav_home) instanceof DefaultActivity);
            }
        }
        // Logging out starts LoginActivity, finishes home and clears the stored user data to an
        // empty string.
        Activity login = tapItem(home, R.id.nav_logout);
        assertTrue(login instanceof LoginActivity);
        assertTrue(home.isFinishing());
        assertEquals("", Global.getFromPreferences(home, "userdata", "currentuserdata"));
        screenshot(login, "drawer_logged_out");
    }

    @Test
    @Config(shadows = DecodingMedia.class)
    public void settingsPictureAndLanguage() throws Exception {
        String id = signIn(newUser("Lise", "0"));
        DefaultActivity home = start(DefaultActivity.class);
        openDrawer(home);
        // The settings icon is tapped with the drawer open.
        click(home.findViewById(R.id.settings_icon));
        SettingsActivity settings = (SettingsActivity) next(home);
        ImageView picture = settings.findViewById(R.id.settingsimg);
        waitFor(() -> picture.getDrawable() != null);
        assertTrue(sameImage(picture.getDrawable(), settings.getDrawable(R.drawable.profile)));
        // search_text opens a crop activity, which in turn asks for a picture through
        // ACTION_GET_CONTENT.
        click(settings.findViewById(R.id.search_text));
        Activity crop = next(settings);
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = new File(settings.getCacheDir(), "picked.png");
        // An 800x500 all-red PNG is written to the cache directory for the picker to return.
        Bitmap red = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Both results are delivered by hand: the picker's result goes to the crop screen, then
        // the crop screen's own result code and intent go back to settings, which starts the
        // upload.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(settings).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor(() -> server.images.containsKey(id));
        Bitmap served = BitmapFactory.decodeStream(new URL(Global.SERVER_IMAGE_URL + "profile/" + id + ".jpg").openStream());
        // The served image is 600 wide, not the 800 that was picked, so the app resizes it; the
        // pixel at (300,300) must still be strongly red and barely green.
        assertEquals(600, served.getWidth());
        assertTrue(Color.red(served.getPixel(300, 300)) > 200 && Color.green(served.getPixel(300, 300)) < 50);
        screenshot(settings, "settings_picture");
        // Home, opened afresh, must show the uploaded bitmap instead of the default drawable, at
        // the served width.
        Activity again = tapItem(settings, R.id.nav_home);
        ImageView photo = again.findViewById(R.id.person_photo);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && !sameImage(photo.getDrawable(), again.getDrawable(R.drawable.profile)));
        assertEquals(served.getWidth(), ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // Spinner entry 2 gives the Danish texts checked below; the choice restarts into a new
        // home, is stored locally and reaches the server.
        Activity danish = LoginTest.chooseLanguage(settings, 2);
        assertTrue(danish instanceof DefaultActivity);
        assertEquals("da", Global.getFromPreferences(settings, "language", "currentuserdata"));
        waitFor(() -> "da".equals(server.users.get(id).get("language")));
        assertEquals("Hjem", ((NavigationView) danish.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_home).getTitle().toString());
        openDrawer(danish);
        screenshot(danish, "settings_danish_home");
    }

    @Test
    public void settingsEntriesLogOutAndDeleteAccount() throws Exception {
        String id = signIn(newUser("Mads", "0"));
        SettingsActivity settings = start(SettingsActivity.class);
        // My profile makes the signed-in user the profile owner, just as the drawer item does.
        click(settings.findViewById(R.id.btnMyProfile));
        assertTrue(next(settings) instanceof ProfileViewActivity);
        assertEquals(id, Global.currentdrive.getProfileOwnerID());
        click(settings.findViewById(R.id.settings_myinformation_txt));
        assertTrue(next(settings) instanceof AcountInformationActivity);
        assertTrue(tapItem(settings, R.id.nav_logout) instanceof LoginActivity);
        assertEquals("", Global.getFromPreferences(settings, "userdata", "currentuserdata"));

        // Signs in again under the same username, read from the server map, after the log out
        // cleared the local copy.
        signIn(server.users.get(id).get("username"));
        settings = start(SettingsActivity.class);
        click(settings.findViewById(R.id.deleteaccount));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        LoginTest.screenshot(confirm, "settings_delete_confirm");
        // Confirming the deletion removes the user from the server, clears the stored data,
        // finishes settings and returns to login.
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(next(settings) instanceof LoginActivity);
        assertTrue(settings.isFinishing());
        assertFalse(server.users.containsKey(id));
        assertEquals("", Global.getFromPreferences(settings, "userdata", "currentuserdata"));
    }

    @Test
    public void accountInformationSavesTheUser() throws Exception {
        String id = signIn(newUser("Nina", "0"));
        SettingsActivity settings = start(SettingsActivity.class);
        click(settings.findViewById(R.id.settings_myinformation_txt));
        AcountInformationActivity info = (AcountInformationActivity) next(settings);
        // The form is filled in from the signed-in user, and the bank account number starts empty.
        assertEquals("Nina Jensen", text(info, R.id.infor_name_txt));
        assertEquals("Vestergade 1", text(info, R.id.infor_street_txt));
        assertEquals("", text(info, R.id.etxtBankAccNo));
        LoginTest.fill(info, R.id.infor_name_txt, "Nina Nielsen", R.id.infor_town_txt, "Odense", R.id.etxtBankRegNo, "1234",
                R.id.etxtBankAccNo, "5678901");
        click(info.findViewById(R.id.info_btn_txt));
        // Saving ends with the profileupdated toast, so the wait polls until that toast is the
        // latest one.
        waitFor(() -> info.getString(R.string.profileupdated).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> user = server.users.get(id);
        // The four fields are joined with | so that one assertion checks them all on the server.
        assertEquals("Nina Nielsen|Odense|1234|5678901", user.get("whole_name") + "|" + user.get("town") + "|" + user.get("reg_no") + "|" + user.get("bank_no"));
        assertEquals("Odense", Global.getCurrentUserData(info, "town", false));
        // The local copy takes the new town yet keeps fields that are not on the form, such as the
        // balance, shown as 0.00.
        assertEquals("0.00", Global.getCurrentUserData(info, "balance", false));
        screenshot(info, "account_information_saved");
        // The new name shows both in home's drawer header and in the username view of settings.
        Activity home = tapItem(settings, R.id.nav_home);
        assertEquals("Nina Nielsen", text(home, R.id.drawer_username));
        click(home.findViewById(R.id.settings_icon));
        assertEquals("Nina Nielsen", text(next(home), R.id.username));
    }

    @Test
    public void accountInformationRefusedByTheServerSavesNothing() throws Exception {
        String taken = newUser("Olga", "0");
        String id = signIn(newUser("Per", "0"));
        String mine = Global.getCurrentUserData(RuntimeEnvironment.getApplication(), "username", false);
        AcountInformationActivity info = start(AcountInformationActivity.class);
        // The username of another existing user is entered, which makes the server refuse the
        // whole update.
        LoginTest.fill(info, R.id.username, taken, R.id.infor_name_txt, "Per Petersen");
        click(info.findViewById(R.id.info_btn_txt));
        // The latest dialog closing marks that the reply was handled; no toast may follow it.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Neither the local username nor the whole name on the server changes, and the form stays
        // open.
        assertEquals(mine, Global.getCurrentUserData(info, "username", false));
        assertEquals("Per Jensen", server.users.get(id).get("whole_name"));
        assertFalse(info.isFinishing());
    }

    /** Robolectric's MediaStore answers a blank 100x100 bitmap; this decodes the Uri, as a device does. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        /**
         * Opens the Uri through the resolver and decodes the whole stream; try-with-resources
         * closes it even when decoding throws, and decodeStream returns null for data it cannot
         * read.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * A wrong id throws NullPointerException and a view that is not a TextView throws
     * ClassCastException, so a mistake fails loudly instead of returning null.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the screen's drawer, taps the item's row and returns the screen it opens. */
    static Activity tapItem(Activity screen, int itemId) {
        openDrawer(screen);
        NavigationView nav = screen.findViewById(R.id.nav_view);
        // The row is found by the item's title, read from the menu so that it matches the screen's
        // current language; if no view shows that text, row is null and the next line throws.
        View row = withText(nav, nav.getMenu().findItem(itemId).getTitle().toString());
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        click(row);
        return next(screen);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * view, in child order, whose text equals the given text exactly, or null when none does.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static boolean sameImage(Drawable a, Drawable b) {
        // Bitmap.sameAs needs equal size, configuration and pixels; a drawable that is not a
        // BitmapDrawable throws ClassCastException.
        return ((BitmapDrawable) a).getBitmap().sameAs(((BitmapDrawable) b).getBitmap());
    }

    /** Opens the screen's drawer, as the toolbar's drawer button or a swipe from the edge does. */
    static void openDrawer(Activity screen) {
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // openDrawer only starts the animation; slide runs frames until the drawer is open and
        // fails if it never gets there.
        drawer.openDrawer(GravityCompat.START);
        slide(drawer, true);
    }

    /** Runs the main looper for the given real time, for replies that change nothing visible. */
    static void settle(long millis) {
        // end is an absolute wall-clock time, e.g. now plus 1000 ms, and the condition passed to
        // waitFor only turns true once the clock is past it.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs frames (the drawer slides in computeScroll, which drawing calls) until it is open or closed. */
    static void slide(DrawerLayout drawer, boolean open) {
        // Runs at most 100 frames of 16 ms, about 1.6 s of looper time; each frame advances the
        // main looper and then calls computeScroll, since nothing draws during the test. If the
        // drawer is already in the wanted state, no frame runs.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START) != open; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        // Fails when 100 frames did not bring the drawer into the wanted state.
        assertEquals(open, drawer.isDrawerOpen(GravityCompat.START));
    }
}
