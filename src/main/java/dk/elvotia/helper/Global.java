/*
 * Static state shared by every screen: the server address, the signed-in user's record kept as
 * JSON in shared preferences, the drive and route being edited, and a single progress dialog. User
 * data is parsed fresh from preferences on each read, and an update rewrites the whole record.
 * Route text set through setFrom and setTo is read later by saveItemGeofire, which writes each
 * point to GeoFire. Loader calls from any thread are moved to the main looper, and the navigation
 * helpers build intents that also work from non-Activity contexts.
 */
package dk.elvotia.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.os.Looper;
import android.util.Base64;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import dk.elvotia.AllDrivesActivity;
import dk.elvotia.Auth.LoginActivity;
import dk.elvotia.DefaultActivity;
import dk.elvotia.MessagesActivity;
import dk.elvotia.R;
import dk.elvotia.RequestsActivity;
import dk.elvotia.SaldoActivity;
import dk.elvotia.SettingsActivity;
import dk.elvotia.VerificationActivity;
import dk.elvotia.WebViewActivity;
import dk.elvotia.classes.Drive;
import dk.elvotia.profile.ProfileViewActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import timber.log.Timber;

/**
 * App-wide state, settings and helpers: the signed-in user, the drive being worked on, navigation,
 * dialogs and the loader.
 */
public class Global {
    /**
     * Taken from the "elvotia.server" system property; ApiClient compares against this value on
     * each getApi call and rebuilds its client when it changes.
     */
    public static String SERVER_URL = System.getProperty("elvotia.server", "http://127.0.0.1:8080/");
    /**
     * Copies SERVER_URL at class load, so a later change to SERVER_URL does not reach it.
     */
    public static String SERVER_IMAGE_URL = SERVER_URL;
    public static final String STRIPE_CLIENT_ID = "YOUR_STRIPE_CLIENT_ID";
    public static final String MERCHANT_ID = "YOUR_MERCHANT_ID";

    /**
     * Obtained when Global is first loaded, so Firebase must be initialised before any Global
     * member is touched.
     */
    public static DatabaseReference fDbRef = FirebaseDatabase.getInstance().getReference();

    /**
     * The drive shared between screens; MenusView sets its profile owner, which RatingsFragment
     * reads.
     */
    public static Drive currentdrive = new Drive();
    /** One-shot "where did I come from" flag; not the route stored by setFrom. */
    public static String from = "";
    /**
     * total is both the amount sent to the card page and the amount credited by
     * CreditcardPaymentActivity.
     */
    public static String currentid, driveid, drivetype, total;

    private static String fee = "0", api;
    /**
     * fromRoute and toRoute are the JSON route text that saveItemGeofire parses; setFrom and setTo
     * fill them, not the like-named string setters.
     */
    private static String fromString, tostring, datestring, time, fromRoute, toRoute;

    /**
     * At most one dialog exists, because loader dismisses the previous one before creating a new
     * one.
     */
    private static ProgressDialog progressDialog;
    /**
     * Cache by font name with no eviction; a font that failed to load is cached as
     * Typeface.DEFAULT and never retried.
     */
    private static final HashMap<String, Typeface> fonts = new HashMap<>();

    /* ---------- user data and preferences ---------- */

    private static JSONObject currentUser(Context ctx) {
        // The record may be a JSON object or an array whose first element is the user; no stored
        // record, an empty array or unparsable text all yield null.
        try {
            Object value = new JSONTokener(getFromPreferences(ctx, "userdata", "currentuserdata")).nextValue();
            if (value instanceof JSONArray) value = ((JSONArray) value).get(0);
            return value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCurrentUserData(Context ctx, String key, boolean b) {
        JSONObject user = currentUser(ctx);
        // Returns "" when there is no user, the key is absent or its value is JSON null; other
        // values come back as text, so {"id":42} gives "42".
        return user == null || user.isNull(key) ? "" : user.optString(key, "");
    }

    public static void UpdateCurrentUserData(Context ctx, String key, String value) {
        JSONObject user = currentUser(ctx);
        if (user == null) return;
        try {
            user.put(key, value);
        } catch (Exception e) {
            return;
        }
        // Always written back as a one-element array, which currentUser unwraps; with no stored
        // user nothing is written.
        saveToPreference(ctx, "userdata", new JSONArray().put(user).toString(), "currentuserdata");
    }

    public static void saveToPreference(Context ctx, String key, String value, String file) {
        // commit writes synchronously, so a getFromPreferences right after sees the value. The
        // argument order is key, value, file.
        ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getFromPreferences(Context ctx, String key, String file) {
        return ctx.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    /* ---------- state ---------- */

    public static void setFee(String fee) {
        Global.fee = fee;
    }

    public static String getFee() {
        return fee;
    }

    public static void setApi(String api) {
        Global.api = api;
    }

    public static void setFromString(String fromString) {
        Global.fromString = fromString;
    }

    public static String getFromString() {
        return fromString;
    }

    public static void setTostring(String tostring) {
        Global.tostring = tostring;
    }

    public static String getTostring() {
        return tostring;
    }

    public static void setDatestring(String datestring) {
        Global.datestring = datestring;
    }

    public static String getDatestring() {
        return datestring;
    }

    public static void setTime(String time) {
        Global.time = time;
    }

    public static void setFrom(String from) {
        Global.fromRoute = from;
    }

    public static void setTo(String to) {
        Global.toRoute = to;
    }

    /**
     * Writes the stored route through GeoFire: the start under node/id_non_1, then key n of the
     * destination and via points under node/id_non_n.
     */
    public static void saveItemGeofire(String id, String node) {
        try {
            GeoFire geoFire = new GeoFire(fDbRef);
            // Each point may be a nested object or JSON text, and toString followed by a fresh
            // parse accepts both. fromRoute needs key "1" holding latitude and longitude.
            JSONObject start = new JSONObject(new JSONObject(fromRoute).get("1").toString());
            setLocation(geoFire, node + "/" + id + "_non_1", start);
            JSONObject to = new JSONObject(toRoute);
            // toRoute keys are read as "2" up to length+1: with keys "2" and "3" it writes
            // id_non_2 and id_non_3. A gap in the numbering throws and ends the loop, with the
            // earlier points already sent.
            for (int i = 0; i < to.length(); i++) {
                String n = String.valueOf(i + 2);
                setLocation(geoFire, node + "/" + id + "_non_" + n, new JSONObject(to.get(n).toString()));
            }
        } catch (Exception e) {
            // Any failure, including an unset route, is only logged; the caller is not told.
            Timber.e(e.toString());
        }
    }

    private static void setLocation(GeoFire geoFire, String key, JSONObject point) throws Exception {
        // getDouble also accepts numeric strings. The write is asynchronous, so saveItemGeofire
        // returns before it lands, and failures show up only in this listener's log.
        geoFire.setLocation(key, new GeoLocation(point.getDouble("latitude"), point.getDouble("longitude")),
                new GeoFire.CompletionListener() {
                    @Override
                    public void onComplete(String key, DatabaseError error) {
                        if (error != null) Timber.v("onComplete " + error.getMessage());
                    }
                });
    }

    /* ---------- UI ---------- */

    public static void loader(Context ctx, String msg) {
        // Off the main thread the call is reposted, so the dialog appears later and the caller
        // does not wait for it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> loader(ctx, msg));
            return;
        }
        stoploader();
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setMessage(msg);
        // Not cancelable, so only stoploader removes it; ctx must be an Activity able to show a
        // dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void stoploader() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(Global::stoploader);
            return;
        }
        try {
            // Dismissing after the owning window is gone can throw; the error is logged and the
            // field cleared anyway.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        } catch (Exception e) {
            Timber.e(e.toString());
        }
        progressDialog = null;
    }

    public static void parseCommError(Context ctx, Throwable throwable, View view) {
        stoploader();
        Timber.e(throwable.toString());
        // The Snackbar needs a view. When view is null or has no suitable parent, Snackbar.make
        // throws and a Toast with the same text appears instead.
        Context c = view != null ? view.getContext() : ctx;
        String msg = c.getString(R.string.tryagain);
        try {
            Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
        }
    }

    public static void AlertDialog(String title, String msg, Context ctx) {
        AlertDialog(title, msg, ctx, false);
    }

    public static void AlertDialog(String title, String msg, Context ctx, boolean finish) {
        new androidx.appcompat.app.AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    // Only an Activity context is finished; for any other context the flag has no
                    // effect.
                    if (finish && ctx instanceof Activity) ((Activity) ctx).finish();
                })
                .show();
    }

    public static void Requestsalert(String title, String msg, Context ctx) {
        AlertDialog(title, msg, ctx);
    }

    public static Typeface customFont(Context ctx, String name) {
        Typeface typeface = fonts.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + name + ".ttf");
            } catch (Exception e) {
                typeface = Typeface.DEFAULT;
            }
            fonts.put(name, typeface);
        }
        return typeface;
    }

    /** A span that draws its text in the given font (TypefaceSpan takes a Typeface only from API 28). */
    public static MetricAffectingSpan fontSpan(Typeface typeface) {
        return new MetricAffectingSpan() {
            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setTypeface(typeface);
            }

            @Override
            public void updateMeasureState(TextPaint paint) {
                paint.setTypeface(typeface);
            }
        };
    }

    public static void setClipboard(Context ctx, String text) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text doubles as the clip label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /* ---------- navigation ---------- */

    private static Intent intent(Context ctx, Class<?> cls) {
        Intent intent = new Intent(ctx, cls);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void goToClass(Context ctx, Class<?> cls) {
        ctx.startActivity(intent(ctx, cls));
    }

    public static void goToClassWithData(Context ctx, Class<?> cls, JSONObject data) {
        // Sent as JSON text under "activity_data", the extra ConfirmationActivity logs.
        ctx.startActivity(intent(ctx, cls).putExtra("activity_data", data.toString()));
    }

    public static void goToActivity(Context ctx, Class<?> cls, HashMap<String, String> extras) {
        Intent intent = intent(ctx, cls);
        for (Map.Entry<String, String> entry : extras.entrySet()) intent.putExtra(entry.getKey(), entry.getValue());
        ctx.startActivity(intent);
    }

    /** Opens the drawer destination of itemId; other ids are ignored. */
    public static void MenusView(int itemId, Activity act) {
        if (itemId == R.id.nav_home) {
            goToClass(act, DefaultActivity.class);
        } else if (itemId == R.id.nav_requests) {
            goToClass(act, RequestsActivity.class);
        } else if (itemId == R.id.nav_alldrives) {
            goToClass(act, AllDrivesActivity.class);
        } else if (itemId == R.id.nav_messages) {
            goToClass(act, MessagesActivity.class);
        } else if (itemId == R.id.nav_balance) {
            goToClass(act, SaldoActivity.class);
        } else if (itemId == R.id.nav_profile) {
            // Pointing the shared drive's profile owner at the current user makes the profile
            // screens show the user's own profile.
            currentdrive.setProfileOwnerID(getCurrentUserData(act, "id", false));
            goToClass(act, ProfileViewActivity.class);
        } else if (itemId == R.id.nav_verification) {
            goToClass(act, VerificationActivity.class);
        } else if (itemId == R.id.nav_settings) {
            goToClass(act, SettingsActivity.class);
        } else if (itemId == R.id.nav_terms) {
            HashMap<String, String> extras = new HashMap<>();
            extras.put("url", "");
            extras.put("title", act.getString(R.string.terms));
            extras.put("action", "termscondition");
            goToActivity(act, WebViewActivity.class, extras);
        } else if (itemId == R.id.nav_logout) {
            LoginManager.getInstance().logOut();
            // Removes the "userdata" key that currentUser reads, so getCurrentUserData returns ""
            // for every key afterwards.
            act.getSharedPreferences("currentuserdata", Context.MODE_PRIVATE).edit().remove("userdata").commit();
            goToClass(act, LoginActivity.class);
            act.finish();
        }
    }

    /** Hides the verification entry once the user is fully verified. */
    public static void CheckMenus(Menu menu, Context ctx) {
        try {
            MenuItem verification = menu.findItem(R.id.nav_verification);
            if (verification != null) {
                // Visible unless all three flags equal "1". A missing flag reads as "" and counts
                // as unverified; email 1, phone 1, nemid 0 keeps it visible.
                verification.setVisible(!(getCurrentUserData(ctx, "email_verified", false).equals("1")
                        && getCurrentUserData(ctx, "phone_verified", false).equals("1")
                        && getCurrentUserData(ctx, "nemid_verified", false).equals("1")));
            }
        } catch (Exception e) {
            Timber.e(e.toString());
        }
    }

    /* ---------- data ---------- */

    /** Encodes markup characters and every non-ASCII character as an HTML entity. */
    public static String convertSpecialStr(String s) {
        StringBuilder out = new StringBuilder();
        // Walks by code point, so a surrogate pair becomes one entity: U+1F600 gives "&#128512;",
        // "é" gives "&#233;" and "<" gives "&#60;". Control characters below 32 are copied
        // unchanged.
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            if (c > 126 || c == '&' || c == '<' || c == '>' || c == '"' || c == '\'') {
                out.append("&#").append(c).append(';');
            } else {
                // The cast is exact because c is at most 126 on this branch.
                out.append((char) c);
            }
            i += Character.charCount(c);
        }
        return out.toString();
    }

    public static String sha256(String s) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            // Masking with 0xf undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 &
            // 0xf is 10, printed "a". The result is 64 lowercase hex digits.
            for (byte b : hash) hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            return hex.toString();
        } catch (Exception e) {
            // Yields "" if the digest cannot be made.
            return "";
        }
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String changeBitMapTostring(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // JPEG at quality 90 drops transparency; NO_WRAP keeps the Base64 on one line for JSON
        // bodies.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
