/*
 * Robolectric tests for the verification screen and the terms page, run against AppTest's test
 * server and helpers. Phone and email codes are requested through a row's dialog, read back from
 * server.codes under the key "<user id>/<channel>", and typed into the same dialog. NemID sign-in
 * is driven by calling the WebView's HTMLOUT script interface directly. Each test checks what the
 * screen shows (ticks, enabled rows, dialog text) and the stored flag, which must read "1" once
 * verified, both on the server and in Global's user data. Global.from is static state that the
 * NemID test sets and expects NemidActivity to clear.
 */
package dk.elvotia;

import static android.os.Looper.getMainLooper;
import static dk.elvotia.MoneyTest.alert;
import static dk.elvotia.MoneyTest.alertText;
import static dk.elvotia.MoneyTest.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dk.elvotia.helper.Global;

public class VerificationTest extends AppTest {

    /**
     * True only when the row's ImageView shows a drawable that Robolectric recorded as made from
     * R.drawable.verfified; a row with no drawable counts as not ticked.
     */
    static boolean ticked(Activity activity, int id) {
        Drawable tick = ((ImageView) activity.findViewById(id)).getDrawable();
        return tick != null && shadowOf(tick).getCreatedFromResId() == R.drawable.verfified;
    }

    /** Taps the row, asks for a code and waits for it; returns the code dialog. */
    static AlertDialog requestCode(Activity verification, int row, int sentText) {
        verification.findViewById(row).performClick();
        AlertDialog dialog = alert();
        dialog.findViewById(R.id.requestverifybtn).performClick();
        // Callers read server.codes right after this returns, so they rely on this wait for the
        // message that confirms the send.
        waitFor(() -> verification.getString(sentText).equals(alertText(android.R.id.message)));
        assertTrue(dialog.findViewById(R.id.verificationcode).isShown());
        return dialog;
    }

    /**
     * Sets the code field and taps verify; passing an empty string lets a test reach the field's
     * own empty-code error.
     */
    static void enter(AlertDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.verificationcode)).setText(code);
        dialog.findViewById(R.id.verifybtn).performClick();
    }

    @Test
    public void phoneIsVerifiedWithTheSentCode() throws Exception {
        String user = newUser("Jon", "0");
        String id = signIn(user);
        Activity home = start(DefaultActivity.class);
        MoneyTest.drawer(home, R.id.nav_verification);
        Activity verification = next(home);
        assertTrue(verification instanceof VerificationActivity);
        AlertDialog dialog = requestCode(verification, R.id.verifyphone, R.string.checkphonetxt);
        // The code the test server issued for this user's phone; the same key ending in "/email"
        // holds the email code.
        String code = server.codes.get(id + "/phone");
        // The server's log must show the SMS to the number 12345678 carrying exactly this code.
        assertTrue(server.log.contains("SMS to 12345678: your verification code is " + code));
        enter(dialog, code);
        waitFor(() -> verification.getString(R.string.phone_verified).equals(alertText(android.R.id.message)));
        assertTrue(ticked(verification, R.id.phone_verified));
        // A verified row is disabled and its code dialog dismissed.
        assertFalse(verification.findViewById(R.id.verifyphone).isEnabled());
        assertFalse(dialog.isShowing());
        // Both the server record and the app's local copy read through Global must hold the string
        // "1".
        assertEquals("1", server.user(user).get("phone_verified"));
        assertEquals("1", Global.getCurrentUserData(verification, "phone_verified", false));
        screenshot(verification, "verification-phone");
    }

    @Test
    public void emptyOrWrongCodeIsRefused() throws Exception {
        String user = newUser("Kaj", "0");
        String id = signIn(user);
        Activity verification = start(VerificationActivity.class);
        AlertDialog dialog = requestCode(verification, R.id.verifyemail, R.string.checkemailtxt);
        enter(dialog, "");
        assertEquals("Code can't be empty", ((EditText) dialog.findViewById(R.id.verificationcode)).getError().toString());
        // Picks a code sure to differ from the issued one: if the server issued "0000" it sends
        // "1111", otherwise it sends "0000".
        enter(dialog, server.codes.get(id + "/email").equals("0000") ? "1111" : "0000");
        // The failure message is the channel name "email", a space, then
        // R.string.verificationfailed.
        waitFor(() -> ("email " + verification.getString(R.string.verificationfailed)).equals(alertText(android.R.id.message)));
        // A refused code keeps the dialog open and the row enabled for another try, and the server
        // flag stays "0".
        assertTrue(dialog.isShowing());
        assertTrue(verification.findViewById(R.id.verifyemail).isEnabled());
        assertEquals("0", server.user(user).get("email_verified"));
    }

    @Test
    public void verifiedItemsAreTickedAndStoredUnderTheirReadersKeys() throws Exception {
        String user = newUser("Lea", "0");
        String id = signIn(user);
        // Both channels are verified straight through the API before the screen opens, so the
        // screen must read the verified state when it starts rather than from a dialog result.
        for (String action : new String[]{"email", "phone"}) {
            api("type", "send" + action + "verificationcode", "action", action, "id", id);
            api("type", "verification", "action", action, "code", server.codes.get(id + "/" + action), "id", id);
        }
        Activity verification = start(VerificationActivity.class);
        waitFor(() -> ticked(verification, R.id.phone_verified) && ticked(verification, R.id.email_verified));
        assertFalse(verification.findViewById(R.id.verifyemail).isEnabled());
        // appalet_verified is the NemID tick; nothing verified NemID here, so it must stay empty.
        assertFalse(ticked(verification, R.id.appalet_verified));
        assertEquals("1", Global.getCurrentUserData(verification, "email_verified", false));
        assertEquals("1", Global.getCurrentUserData(verification, "phone_verified", false));
    }

    @Test
    public void nemidVerifiesAndReturnsToWhereItCameFrom() throws Exception {
        String user = newUser("Mads", "0");
        String id = signIn(user);
        Activity verification = start(VerificationActivity.class);
        verification.findViewById(R.id.verifyidpallet).performClick();
        assertEquals(verification.getString(R.string.nemid_desc), alertText(android.R.id.message));
        // Confirming the NemID description dialog starts NemidActivity; startedBy takes that
        // intent so the test can build the activity from it.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only create() has run at this point, so the URL check covers what onCreate loads: the
        // portal address with the user id as userid.
        ActivityController<NemidActivity> created = Robolectric.buildActivity(NemidActivity.class, startedBy(verification)).create();
        assertEquals("https://nemid.verify-portal.example?userid=" + id,
                shadowOf((WebView) created.get().findViewById(R.id.webView1)).getLastLoadedUrl());
        NemidActivity nemid = created.start().resume().visible().get();
        // A success hands a pid and an empty err; with Global.from unset, NemidActivity returns to
        // VerificationActivity and finishes.
        signInWithNemid(nemid, "9208-2002-2-" + unique("pid"), "");
        Activity back = next(nemid);
        assertEquals(VerificationActivity.class, back.getClass());
        assertTrue(nemid.isFinishing());
        waitFor(() -> ticked(back, R.id.appalet_verified));
        assertEquals("1", server.user(user).get("nemid_verified"));
        assertEquals("1", Global.getCurrentUserData(back, "nemid_verified", false));
        screenshot(back, "verification-nemid");

        // Global.from steers where NemidActivity goes after success: with "previewdrive" it must
        // start PreviewDriveActivity and reset the static field to "".
        Global.from = "previewdrive";
        NemidActivity fromPreview = start(NemidActivity.class);
        signInWithNemid(fromPreview, "9208-2002-2-" + unique("pid"), "");
        assertEquals(PreviewDriveActivity.class.getName(), startedBy(fromPreview).getComponent().getClassName());
        assertEquals("", Global.from);

        NemidActivity cancelled = start(NemidActivity.class);
        // A cancel is an empty pid with err "cancelled"; it still leads back to
        // VerificationActivity.
        signInWithNemid(cancelled, "", "cancelled");
        assertTrue(next(cancelled) instanceof VerificationActivity);

        ActivityController<NemidActivity> left = Robolectric.buildActivity(NemidActivity.class).setup();
        MoneyTest.leaveAndListen(left, left.get().findViewById(R.id.webView1));
    }

    @Test
    public void leavingWhileACodeIsSentShowsNothingMore() throws Exception {
        String id = signIn(newUser("Ole", "0"));
        ActivityController<VerificationActivity> controller = Robolectric.buildActivity(VerificationActivity.class).setup();
        VerificationActivity verification = controller.get();
        verification.findViewById(R.id.verifyemail).performClick();
        alert().findViewById(R.id.requestverifybtn).performClick();
        while (server.codes.get(id + "/email") == null) Thread.sleep(10);
        // Destroys the screen while the reply may still be waiting on the main looper.
        controller.pause().stop().destroy();
        // Runs the main looper 20 times, 50 ms apart (about one second in all), so any late reply
        // gets its chance to show a dialog; none may carry the check-email text.
        for (int i = 0; i < 20; i++, Thread.sleep(50)) shadowOf(getMainLooper()).idle();
        assertNotEquals(verification.getString(R.string.checkemailtxt), alertText(android.R.id.message));
    }

    static Intent startedBy(Activity activity) {
        // A one-element array lets the lambda store the intent, because a lambda can only capture
        // effectively final locals; Robolectric's getNextStartedActivity also removes the intent
        // it returns, so each started activity is read once.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** NemID's part: its page hands pid and err to HTMLOUT.resultCallback. */
    static void signInWithNemid(NemidActivity nemid, String pid, String err) throws InterruptedException {
        // Robolectric's shadow WebView records each added JavaScript interface by name, so the
        // test can reach the object the page would call.
        NemidActivity.NEMIDScriptInterface js = (NemidActivity.NEMIDScriptInterface)
                shadowOf((WebView) nemid.findViewById(R.id.webView1)).getJavascriptInterface("HTMLOUT");
        host(() -> js.resultCallback(pid, err));
    }

    @Test
    public void termsOpenFromTheDrawer() throws Exception {
        signIn(newUser("Nina", "0"));
        Activity home = start(DefaultActivity.class);
        MoneyTest.drawer(home, R.id.nav_terms);
        Activity terms = next(home);
        assertTrue(terms instanceof WebViewActivity);
        assertEquals(terms.getString(R.string.terms), ((Toolbar) terms.findViewById(R.id.toolbar)).getTitle().toString());
        // The Danish terms file is loaded from the app's assets; the next line checks that file
        // opens and has bytes to read.
        assertEquals("file:///android_asset/terms&conditions_da.html", shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(RuntimeEnvironment.getApplication().getAssets().open("terms&conditions_da.html").available() > 0);
        screenshot(terms, "terms");
    }
}
