package dk.elvotia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedLooper;

import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;
import standin.BackendServer;

/** Base of the app's tests: the stand-in server, the main looper, starting screens, screenshots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    static BackendServer server;

    @Before
    public void pointAtServer() {
        if (server == null) server = BackendServer.start(0);
        String url = "http://127.0.0.1:" + server.port() + "/";
        System.setProperty("elvotia.server", url);
        System.setProperty("elvotia.places", url + "place");
        Global.SERVER_URL = url;
        Global.SERVER_IMAGE_URL = url;
        Global.currentdrive = new Drive();
        Global.from = "";
    }

    /** Lets what the screens posted run (ButterKnife enables clicks again that way). */
    @After
    public void settle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper, in real time too (the io thread posts to it), until done. */
    static void waitFor(BooleanSupplier done) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(getMainLooper());
        for (long deadline = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            looper.poll(50);
            looper.idleFor(Duration.ofMillis(50));
        }
    }

    static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the screen that the given one starts, and starts it as the system would. */
    static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            return start(type, started[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Posts one request to the stand-in server, as the app's ApiClient does, and returns the reply. */
    static JsonObject api(String... keysAndValues) throws Exception {
        JsonObject body = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) body.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        HttpURLConnection http = (HttpURLConnection) new URL(Global.SERVER_URL).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Registers a new user (password "secret1") with the given balance; returns its username. */
    static String newUser(String name, String balance) throws Exception {
        String username = unique(name);
        JsonObject reply = api("type", "register", "username", username, "password", Global.sha256("secret1"),
                "whole_name", name + " Jensen", "email", username + "@example.dk", "phone", "12345678", "town", "Aarhus",
                "street", "Vestergade 1", "zipcode", "8000", "security_num", "0101901234");
        String id = reply.getAsJsonObject("data").get("id").getAsString();
        if (!balance.equals("0")) api("type", "updated_balance", "user_id", id, "trxid", unique("t"), "orderid", unique("o"), "amount", balance);
        return username;
    }

    /** Stores the user as the signed-in one, as the login screen does with the login reply; returns its id. */
    static String signIn(String username) throws Exception {
        JsonObject reply = api("type", "login", "login_type", "normal", "username", username, "password", Global.sha256("secret1"));
        Global.saveToPreference(RuntimeEnvironment.getApplication(), "userdata", reply.get("data").toString(), "currentuserdata");
        return reply.getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString();
    }

    static String unique(String name) {
        return name + Long.toString(System.nanoTime() % 100_000_000L, 36);
    }

    /** Draws the screen to target/screens/NAME.png, and returns the picture. */
    static Bitmap screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(bitmap);
        return bitmap;
    }
}
