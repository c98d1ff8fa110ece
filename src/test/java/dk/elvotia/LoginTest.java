/*
 * Robolectric tests of logging in, signing up and resetting a password, driving LoginActivity,
 * SignupActivity and ResetPasswordActivity through real clicks. They check the views, dialogs,
 * toasts, stored preferences and the test server's users. The static helpers below do the tapping,
 * form filling, language choice and dialog screenshots, and HomeTest calls click, fill,
 * chooseLanguage, reopenClicks and screenshot as well. click always idles the main looper after a
 * tap, so whatever a tap posts runs before the next assertion.
 */
package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import butterknife.internal.DebouncingOnClickListener;

import dk.elvotia.Auth.LoginActivity;
import dk.elvotia.Auth.ResetPasswordActivity;
import dk.elvotia.Auth.SignupActivity;
import dk.elvotia.helper.Global;

public class LoginTest extends AppTest {
    /**
     * The facebook sign-up stores the Global.sha256 hash of FB_ID as the password, and
     * logInWithFacebook registers its account the same way.
     */
    static final String FB_ID = "1000000000000001", FB_EMAIL = "jens.hansen@example.dk";

    @Test
    public void startShowsTheLoginScreen() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        EditText username = login.findViewById(R.id.etxtUsername);
        assertTrue(username.isShown());
        assertTrue(login.findViewById(R.id.etxtPassword).isShown());
        assertEquals(login.getString(R.string.login), ((TextView) login.findViewById(R.id.loginuser)).getText().toString());
        screenshot(login, "login");
    }

    @Test
    public void startWithAStoredUserGoesHome() throws Exception {
        signIn(newUser("Anna", "0"));
        LoginActivity login = start(LoginActivity.class);
        // A stored user makes login finish at once and start home without any input.
        assertTrue(login.isFinishing());
        Activity home = next(login);
        assertTrue(home instanceof DefaultActivity);
        screenshot(home, "home");
    }

    @Test
    public void logInWithUsernameAndPassword() throws Exception {
        String username = newUser("Bo", "0");
        LoginActivity login = start(LoginActivity.class);
        Activity home = logIn(login, username, "secret1");
        assertTrue(home instanceof DefaultActivity);
        assertTrue(login.isFinishing());
        assertEquals(username, Global.getCurrentUserData(home, "username", false));
        screenshot(home, "login_home");
    }

    @Test
    public void emptyFieldsShowTheirErrorAndSendNothing() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        EditText username = login.findViewById(R.id.etxtUsername), password = login.findViewById(R.id.etxtPassword);
        click(login.findViewById(R.id.loginuser));
        // Checks stop at the first empty field: first the username, then the password, and no
        // dialog opens for either.
        assertEquals(login.getString(R.string.usernameempty), String.valueOf(username.getError()));
        username.setText("someone");
        click(login.findViewById(R.id.loginuser));
        assertEquals(login.getString(R.string.passwordempty), String.valueOf(password.getError()));
        assertNull(ShadowDialog.getLatestDialog());
        username.setText("");
        click(login.findViewById(R.id.resetPassword));
        // Reset also needs a username before it opens anything.
        assertEquals(login.getString(R.string.usernameempty), String.valueOf(username.getError()));
        assertNull(ShadowDialog.getLatestDialog());
        username.setText("someone");
        click(login.findViewById(R.id.resetPassword));
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.txtOk));
        // With a username given, reset opens a dialog whose OK needs a phone number; without one,
        // the dialog stays open and nothing starts.
        assertEquals(login.getString(R.string.nophone), String.valueOf(((EditText) dialog.findViewById(R.id.etxtPhone)).getError()));
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheInvalidCredentialAlert() throws Exception {
        String username = newUser("Carl", "0");
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etxtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etxtPassword)).setText("wrong1");
        click(login.findViewById(R.id.loginuser));
        assertEquals(login.getString(R.string.invalidcredential), alertText());
        // A refused login stores no user, so the stored data reads as an empty string.
        assertEquals("", Global.getFromPreferences(login, "userdata", "currentuserdata"));
        assertFalse(login.isFinishing());
        screenshot(ShadowDialog.getLatestDialog(), "login_wrong_password");
    }

    @Test
    public void logInWithFacebook() throws Exception {
        freeFacebookAccount();
        // Registers the account that the facebook login is expected to find, with the hashed id as
        // its password.
        api("type", "register", "username", FB_EMAIL, "password", Global.sha256(FB_ID), "whole_name", "Jens Hansen",
                "email", FB_EMAIL, "phone", "12345678", "town", "Aarhus", "street", "Vestergade 1", "zipcode", "8000",
                "security_num", "0101901234");
        LoginActivity login = start(LoginActivity.class);
        click(login.findViewById(R.id.facebook));
        Activity home = next(login);
        assertTrue(home instanceof DefaultActivity);
        assertEquals(FB_EMAIL, Global.getCurrentUserData(home, "email", false));
        screenshot(home, "login_facebook_home");
    }

    @Test
    public void signUpThenLogIn() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login.findViewById(R.id.createuser));
        SignupActivity signup = (SignupActivity) next(login);
        String username = unique("dora");
        fill(signup, R.id.wholename, "Dora Dahl", R.id.securityno, "0101901234", R.id.etxtAddress, "Vestergade 2",
                R.id.etxtZipCode, "8000", R.id.reg_town, "Aarhus", R.id.etxtPhone, "87654321",
                R.id.reg_email, username + "@example.dk", R.id.reg_username, username, R.id.password, "dora12",
                R.id.retype_pass, "dora12");
        click(signup.findViewById(R.id.cbxTerms));
        click(signup.findViewById(R.id.reg_createme));
        Activity thanks = next(signup);
        assertTrue(thanks instanceof ThankYouActivity);
        assertTrue(signup.isFinishing());
        // The server holds the Global.sha256 hash of the typed password, not the password itself.
        assertEquals(Global.sha256("dora12"), server.user(username).get("password"));
        assertTrue(((TextView) thanks.findViewById(R.id.thanks_wecomelongtxt)).getText().toString().endsWith(username + "@example.dk"));
        screenshot(thanks, "signup_thanks");
        click(thanks.findViewById(R.id.thanks_goto));
        LoginActivity again = (LoginActivity) next(thanks);
        assertTrue(logIn(again, username, "dora12") instanceof DefaultActivity);
    }

    @Test
    public void eachSignUpCheckStopsTheRequest() throws Exception {
        SignupActivity s = start(SignupActivity.class);
        // Triples of field id, expected error string and the text then typed into the field. Each
        // click of create stops at the next check in this order, e.g. the first click, with
        // everything empty, reports nozipcode on the zip code field. The second reg_email triple
        // catches the invalidemail error left by eva@example before a valid address is typed. An
        // error id of 0 skips the check, as in the last step, which only fills the retype field.
        Object[] steps = {R.id.etxtZipCode, R.string.nozipcode, "8000", R.id.etxtAddress, R.string.noaddress, "Vestergade 3",
                R.id.etxtPhone, R.string.nophone, "11223344", R.id.securityno, R.string.nosecuity, "0101901234",
                R.id.reg_email, R.string.invalidemail, "eva@example", R.id.reg_email, R.string.invalidemail, unique("eva") + "@example.dk",
                R.id.reg_username, R.string.usernameempty, unique("eva"), R.id.password, R.string.lesspassworddigit, "eva1",
                R.id.password, R.string.passdontmatch, "eva12", R.id.retype_pass, 0, "eva12"};
        for (int i = 0; i < steps.length; i += 3) {
            click(s.findViewById(R.id.reg_createme));
            TextView field = s.findViewById((Integer) steps[i]);
            // Only the error is checked here, since field still holds the value typed in the step
            // before.
            if ((Integer) steps[i + 1] != 0) assertEquals(s.getString((Integer) steps[i + 1]), String.valueOf(field.getError()));
            field.setText((String) steps[i + 2]);
        }
        click(s.findViewById(R.id.reg_createme));
        // With every field valid, the unchecked terms box is the last check, and it shows a toast
        // instead of sending anything.
        assertEquals(s.getString(R.string.agreetoterms), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void signUpWithFacebookData() throws Exception {
        freeFacebookAccount();
        SignupActivity signup = start(SignupActivity.class);
        click(signup.findViewById(R.id.facebook));
        // The facebook button fills the form asynchronously, and the e-mail appearing marks that
        // it is done.
        waitFor(() -> ((TextView) signup.findViewById(R.id.reg_email)).getText().toString().equals(FB_EMAIL));
        assertEquals("Jens Hansen", ((TextView) signup.findViewById(R.id.wholename)).getText().toString());
        screenshot(signup, "signup_facebook");
        fill(signup, R.id.securityno, "0101901234", R.id.etxtAddress, "Strandvejen 5", R.id.etxtZipCode, "2100",
                R.id.reg_town, "København", R.id.etxtPhone, "22334455");
        click(signup.findViewById(R.id.cbxTerms));
        click(signup.findViewById(R.id.reg_createme));
        assertTrue(next(signup) instanceof ThankYouActivity);
        Map<String, String> user = server.user(FB_EMAIL);
        // The facebook sign-up uses the hashed FB_ID as its password.
        assertEquals(Global.sha256(FB_ID), user.get("password"));
        assertEquals("Jens Hansen", user.get("whole_name"));
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        String username = newUser("Finn", "0");
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etxtUsername)).setText(username);
        click(login.findViewById(R.id.resetPassword));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etxtPhone)).setText("12345678");
        click(dialog.findViewById(R.id.txtOk));
        // A matching phone number closes the dialog and opens the reset screen.
        assertFalse(dialog.isShowing());
        ResetPasswordActivity reset = (ResetPasswordActivity) next(login);
        fill(reset, R.id.etxtPassword, "newpass", R.id.etxtCPassword, "newpass");
        click(reset.findViewById(R.id.btnResetPassword));
        assertEquals("Your password has been changed", alertText());
        assertEquals(Global.sha256("newpass"), server.user(username).get("password"));
        screenshot(reset, "reset_password_saved");
        // Positive on the success alert finishes the reset screen, which returns to the login
        // screen that is still open.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(reset.isFinishing());
        assertTrue(logIn(login, username, "newpass") instanceof DefaultActivity);
    }

    @Test
    public void resetFailures() throws Exception {
        String username = newUser("Gry", "0");
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etxtUsername)).setText(username);
        click(login.findViewById(R.id.resetPassword));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etxtPhone)).setText("99999999");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txtOk));
        // A phone number that does not match the user gives an alert and starts nothing.
        assertEquals("No user with this username and phone number", alertText());
        assertNull(shadowOf(login).getNextStartedActivity());
        screenshot(ShadowDialog.getLatestDialog(), "reset_unknown_phone");
        click(login.findViewById(R.id.resetPassword));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etxtPhone)).setText("12345678");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txtOk));
        ResetPasswordActivity reset = (ResetPasswordActivity) next(login);
        click(reset.findViewById(R.id.btnResetPassword));
        assertEquals(reset.getString(R.string.passwordempty), String.valueOf(((EditText) reset.findViewById(R.id.etxtPassword)).getError()));
        fill(reset, R.id.etxtPassword, "newpass", R.id.etxtCPassword, "other");
        click(reset.findViewById(R.id.btnResetPassword));
        assertEquals(reset.getString(R.string.passdontmatch), String.valueOf(((EditText) reset.findViewById(R.id.etxtCPassword)).getError()));
        // The account is deleted on the server between the checks, so the next valid reset reaches
        // the server and fails with Unknown user while the screen stays open.
        api("type", "deleteaccount", "id", server.user(username).get("id"));
        fill(reset, R.id.etxtCPassword, "newpass");
        click(reset.findViewById(R.id.btnResetPassword));
        assertEquals("Unknown user", alertText());
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(reset.isFinishing());
    }

    @Test
    public void changeTheLanguage() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // Entry 2 gives the Danish texts and entry 1 the English ones, as the assertions show;
        // each choice starts a new LoginActivity.
        LoginActivity danish = (LoginActivity) chooseLanguage(login, 2);
        assertEquals("Log ind", ((TextView) danish.findViewById(R.id.loginuser)).getText().toString());
        screenshot(danish, "login_danish");
        LoginActivity english = (LoginActivity) chooseLanguage(danish, 1);
        assertEquals("Log in", ((TextView) english.findViewById(R.id.loginuser)).getText().toString());
    }

    /** Taps the view and runs what the tap posts (ButterKnife's click debouncer re-enables itself so). */
    static void click(View v) {
        // performClick returns false when the view has no click listener, which fails the test at
        // once.
        assertTrue(v.performClick());
        shadowOf(getMainLooper()).idle();
    }

    /** ButterKnife's debouncer stays shut when a test ends before its re-enabling runnable ran. */
    @Before
    public void enableClicks() throws Exception {
        reopenClicks();
    }

    static void reopenClicks() throws Exception {
        // enabled is static, so null stands for the instance, and setAccessible lets the test
        // write it whatever its declared access.
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    /** Picks entry i of the screen's changelanguage dialog and returns the screen it starts. */
    static Activity chooseLanguage(Activity screen, int i) {
        click(screen.findViewById(R.id.changelanguage));
        Spinner spinner = ShadowDialog.getLatestDialog().findViewById(R.id.changespinner);
        // Only the selection is set; nothing else is tapped before the started screen is taken.
        spinner.setSelection(i);
        return next(screen);
    }

    static Activity logIn(LoginActivity login, String username, String password) {
        fill(login, R.id.etxtUsername, username, R.id.etxtPassword, password);
        click(login.findViewById(R.id.loginuser));
        return next(login);
    }

    static void fill(Activity screen, Object... idsAndTexts) {
        // Arguments alternate a view id and a text, e.g. (id1, "a", id2, "b") sets two fields; an
        // odd count throws ArrayIndexOutOfBoundsException, and a view that is not a TextView
        // throws ClassCastException.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((TextView) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    /** Draws the dialog's window to target/screens/NAME.png. */
    static void screenshot(Dialog dialog, String name) throws Exception {
        View root = dialog.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws for a view that
        // was never laid out and has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target/screens directory must already exist, since FileOutputStream does not create
        // it.
        try (OutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Waits for an alert and returns its text. */
    static String alertText() {
        // Another dialog being the latest, or a dismissed alert, keeps the wait going.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Removes any user left with the Facebook stand-in's e-mail, so that it can sign up again. */
    static void freeFacebookAccount() throws Exception {
        // The values are copied into an array first, because api with deleteaccount may remove
        // entries from server.users while the loop runs.
        for (Map<String, String> u : server.users.values().toArray(new Map[0]))
            if (u.get("email").equals(FB_EMAIL)) api("type", "deleteaccount", "id", u.get("id"));
    }
}
