package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import dk.elvotia.Auth.LoginActivity;

public class LoginTest extends AppTest {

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
        assertTrue(login.isFinishing());
        Activity home = next(login);
        assertTrue(home instanceof DefaultActivity);
        screenshot(home, "home");
    }
}
