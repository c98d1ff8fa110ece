/*
 * Robolectric tests of the bookings list and the all-drives list when a row disappears, either
 * deleted by the sender or taken by a driver, when the list empties, and when a reply arrives
 * after the screen has closed. Drives are set up through the inherited helpers and the test
 * server's map. One drive gets via points, so that the plain row that later takes its position can
 * be checked for stale via views.
 */
package dk.elvotia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dk.elvotia.AllBookingsRequests.AllBookingsActivity;

/** The lists of postings and drives as their rows change under the user. */
public class ListsTest extends BookingBase {

    /** The sender posts a delivery order to Odense by way of Vejle. */
    String postDriveByVejle() throws Exception {
        // to_town holds a JSON object keyed by stop number, here 2 and 3, whose values are point
        // strings; two such stops give the drive its via points.
        JsonObject to = new JsonObject();
        to.addProperty("2", point(55.4038, 10.4024, "Odense"));
        to.addProperty("3", point(55.7093, 9.5357, "Vejle"));
        String id = postDrive(senderId);
        // The drive is posted first, and its destination is then overwritten in the server's map.
        server.drives.get(id).put("to_town", to.toString());
        return id;
    }

    /** Whether row i of the list shows its via points, once it is laid out. */
    static boolean via(Activity a, int list, int i) {
        // A row whose viapoints view is hidden or gone counts as showing none.
        return FlowBase.row(a, list, i).findViewById(R.id.viapoints).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aBookingRowTakingADeletedOnesPlaceShowsNoViaPoints() throws Exception {
        twoUsers();
        postDriveByVejle();
        postDrive(senderId);
        signIn(sender);
        Activity list = start(AllBookingsActivity.class);
        // Before the deletion, the drive with via points is row 0.
        assertTrue(via(list, R.id.drivesrecycler, 0));
        PostingsTest.tapDelete(list, 0);
        alert();
        // Only the plain drive remains and now sits at row 0, where the deleted row had shown via
        // points; those must be hidden again.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.drivesrecycler)).getAdapter().getItemCount());
        assertFalse(via(list, R.id.drivesrecycler, 0));
    }

    /** Only what the test posts is open, for the driver to see in the list of all drives. */
    void onlyOwnDrives() throws Exception {
        // Clearing every drive on the server first makes the row counts below exact.
        server.drives.clear();
        twoUsers();
        signIn(driver);
    }

    static int rows(ActivityController<?> c) {
        return ((RecyclerView) c.get().findViewById(R.id.alldrivesrecycler)).getAdapter().getItemCount();
    }

    @Test
    public void aDriveRowTakingATakenOnesPlaceShowsNoViaPoints() throws Exception {
        onlyOwnDrives();
        String taken = postDriveByVejle();
        postDrive(senderId);
        ActivityController<AllDrivesActivity> c = Robolectric.buildActivity(AllDrivesActivity.class).setup();
        assertTrue(via(c.get(), R.id.alldrivesrecycler, 0));
        askToDrive(taken);
        // The list is expected to load again on resume, and once the taken drive drops out, the
        // plain drive moves up to row 0.
        c.pause().resume();
        waitFor(() -> rows(c) == 1);
        assertFalse(via(c.get(), R.id.alldrivesrecycler, 0));
    }

    @Test
    public void theDrivesListFollowsEmptyAndFullReplies() throws Exception {
        onlyOwnDrives();
        ActivityController<AllDrivesActivity> c = Robolectric.buildActivity(AllDrivesActivity.class).setup();
        View none = c.get().findViewById(R.id.noitems);
        // An empty reply must show the noitems view.
        waitFor(none::isShown);
        String driveId = postDrive(senderId);
        c.pause().resume();
        waitFor(() -> rows(c) == 1);
        assertFalse(none.isShown());
        askToDrive(driveId);
        c.pause().resume();
        waitFor(() -> rows(c) == 0);
        // The last open drive taken leaves zero rows, and noitems shows again.
        assertTrue(none.isShown());
        screenshot(c.get(), "all_drives_none_left");
    }

    @Test
    public void aDrivesReplyArrivingAfterTheUserLeftIsDropped() throws Exception {
        onlyOwnDrives();
        postDrive(senderId);
        TestScheduler held = new TestScheduler();
        // All io-scheduler work goes to a TestScheduler that runs nothing until triggerActions,
        // which holds back the request's reply.
        RxJavaPlugins.setIoSchedulerHandler(s -> held);
        try {
            ActivityController<AllDrivesActivity> c = Robolectric.buildActivity(AllDrivesActivity.class).setup();
            // The activity is destroyed before the reply is released, and the main looper then
            // runs whatever the reply posted; zero rows means the late reply was not applied.
            c.pause().stop().destroy();
            held.triggerActions();
            shadowOf(getMainLooper()).idle();
            assertEquals(0, rows(c));
        } finally {
            // reset restores the default schedulers even when an assertion fails, so the held
            // scheduler does not reach other tests.
            RxJavaPlugins.reset();
        }
    }
}
