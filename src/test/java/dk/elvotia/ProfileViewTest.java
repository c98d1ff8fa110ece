/*
 * Robolectric tests of the profile screen: your own profile opened from the drawer, another user's
 * ratings after a rating arrives, and another user's profile with the report dialog. Each test
 * prepares data through the test server's API and signs users in. It then opens
 * ProfileViewActivity, either from the drawer or with Global.currentdrive's profile owner id set
 * to the user to show. Fields load asynchronously, so the tests poll with waitFor before
 * asserting.
 */
package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dk.elvotia.helper.Global;
import dk.elvotia.profile.ProfileViewActivity;

public class ProfileViewTest extends AppTest {

    /**
     * Reads a TextView's current text; inside waitFor conditions it is read again on every poll.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileFromTheDrawerShowsTheServerFieldsAndTabsChangeTheTitle() throws Exception {
        String ole = newUser("Ole", "0");
        String id = signIn(ole);
        api("type", "nemidverififcation", "id", id, "pid", "PID-1");
        // A 60 by 60 bitmap filled with strong red is uploaded as the profile image, so the
        // picture shown later can be recognised by its red channel.
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 60, 40));
        api("type", "updateprofile", "user_id", id, "userimage", Global.changeBitMapTostring(picture));
        DefaultActivity home = start(DefaultActivity.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        Activity profile = next(home);
        assertTrue(profile instanceof ProfileViewActivity);
        waitFor(() -> text(profile, R.id.email).equals(ole + "@example.dk"));
        ImageView photo = profile.findViewById(R.id.profileimage);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        // A red value above 180 at the centre pixel, 30,30, shows that the uploaded picture was
        // loaded rather than some other image.
        assertTrue(Color.red(((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(30, 30)) > 180);
        assertEquals("Ole Jensen", text(profile, R.id.username));
        assertEquals("Aarhus", text(profile, R.id.city));
        assertEquals("12345678", text(profile, R.id.phoneno));
        // Member since shows the server's created_time exactly as stored.
        assertEquals(server.users.get(id).get("created_time"), text(profile, R.id.membersince));
        assertEquals("0", text(profile, R.id.shipments));
        assertEquals("0", text(profile, R.id.drivesno));
        assertEquals(profile.getString(R.string.verified), text(profile, R.id.nemidverificationstatus));
        // The report button is hidden on your own profile.
        assertEquals(View.GONE, profile.findViewById(R.id.reportuser).getVisibility());
        screenshot(profile, "profile_own");

        TabLayout tabs = profile.findViewById(R.id.sliding_tabs);
        // Tab 1 switches the title to the comments text and tab 0 switches it back to my profile;
        // each change is awaited with waitFor.
        tabs.getTabAt(1).view.performClick();
        waitFor(() -> text(profile, R.id.title).equals(profile.getString(R.string.comments)));
        tabs.getTabAt(0).view.performClick();
        waitFor(() -> text(profile, R.id.title).equals(profile.getString(R.string.myprofile)));
    }

    @Test
    public void ratingsArrivalOpensTheRatingsTabWithTheCommentsOthersGave() throws Exception {
        String sender = newUser("Sofie", "0"), driver = newUser("Dan", "0");
        String senderId = signIn(sender), driverId = signIn(driver);
        // savedrive returns the new drive's id, which the rating below refers to.
        String driveId = api("type", "savedrive", "data", "{\"drive_owner\":\"" + senderId + "\",\"total\":\"0\","
                + "\"from_town\":{\"1\":{\"name\":\"Aarhus\"}},\"to_town\":{\"2\":{\"name\":\"Odense\"}},"
                + "\"drive_date\":\"[\\\"12-05-2025\\\"]\"}").get("drive_id").getAsString();
        // as RateBookerActivity sends it: the sender rates the driver of the drive
        api("type", "rateuser", "count", "4.0", "position", "0", "drive_id", driveId, "commenter_id", senderId,
                "comment", "Careful and on time", "driver_id", driverId, "drive_owner", senderId);

        // With Global.from set to driveratings, the profile opens on page 1, the ratings tab, and
        // Global.from is emptied once it has been read.
        Global.currentdrive.setProfileOwnerID(driverId);
        Global.from = "driveratings";
        ProfileViewActivity profile = start(ProfileViewActivity.class);
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.vpPager)).getCurrentItem());
        assertEquals(profile.getString(R.string.comments), text(profile, R.id.title));
        assertEquals("", Global.from);
        RecyclerView list = profile.findViewById(R.id.recyclerView);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(sender, ((TextView) row.findViewById(R.id.rater)).getText().toString());
        assertEquals("Careful and on time", ((TextView) row.findViewById(R.id.commentxt)).getText().toString());
        assertEquals(4.0f, ((RatingBar) row.findViewById(R.id.profilerate)).getRating(), 0.01);
        // A rating row shows the rater's name, the comment, the stars, and the route and date of
        // the saved drive.
        assertTrue(((TextView) row.findViewById(R.id.drivedata)).getText().toString().contains("Aarhus - Odense, 12-05-2025"));
        screenshot(profile, "profile_ratings");

        // the sender has received no ratings: an empty list
        Global.currentdrive.setProfileOwnerID(senderId);
        Global.from = "driveratings";
        ProfileViewActivity empty = start(ProfileViewActivity.class);
        waitFor(() -> text(empty, R.id.email).equals(sender + "@example.dk"));
        // Even with no ratings, the list has an adapter, and it holds zero items.
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void reportingAnotherUserNeedsAReasonAndTheServerKeepsIt() throws Exception {
        String bad = newUser("Bo", "0"), lise = newUser("Lise", "0");
        // Only Lise, the viewer, is verified.
        api("type", "nemidverififcation", "id", server.user(lise).get("id"), "pid", "PID-2");
        // Lise signs in last, so she is the current user and the one who reports Bo.
        String badId = signIn(bad), me = signIn(lise);
        Global.currentdrive.setProfileOwnerID(badId);
        ProfileViewActivity profile = start(ProfileViewActivity.class);
        waitFor(() -> text(profile, R.id.email).equals(bad + "@example.dk"));
        // Bo's badges are his own, not those of the verified viewer
        assertEquals(profile.getString(R.string.nemid_not_verified), text(profile, R.id.nemidverificationstatus));
        waitFor(() -> ((ImageView) profile.findViewById(R.id.profileimage)).getDrawable() != null);
        screenshot(profile, "profile_other");
        profile.findViewById(R.id.reportuser).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText reason = dialog.findViewById(R.id.reportreason);

        // An empty reason is refused with an error on the field, and nothing is sent, as the
        // report count of one below confirms.
        dialog.findViewById(R.id.report).performClick();
        assertEquals(profile.getString(R.string.notempty), reason.getError().toString());

        reason.setText("Never showed up");
        dialog.findViewById(R.id.report).performClick();
        // A sent report shows the reported toast and closes the dialog, and the server then holds
        // exactly one report from Lise, naming Bo and the reason text.
        waitFor(() -> profile.getString(R.string.reported).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!dialog.isShowing());
        assertEquals(1, server.reports.stream().filter(r -> r.get("reporter").equals(me)).count());
        Map<String, String> report = server.reports.stream().filter(r -> r.get("reporter").equals(me)).findFirst().get();
        assertEquals(badId, report.get("reporteduser"));
        assertEquals("Never showed up", report.get("reason"));
    }
}
