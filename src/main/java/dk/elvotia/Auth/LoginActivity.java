/*
 * Signs a user in, either with a typed username and password or through a Facebook login whose
 * email and hashed user id are sent as credentials, and acts on the server's JSON reply. Every
 * request goes through sendApiRequest, which posts a map as JSON and hands the reply to
 * apiResponse on the main thread. apiResponse picks its branch from the reply's type field; a
 * reply with data is saved to preferences and opens DefaultActivity. On start, init's checks open
 * DefaultActivity and finish this screen when a saved session already exists. The screen also
 * offers a password-reset dialog and a language picker that restarts it.
 */
package dk.elvotia.Auth;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dk.elvotia.DefaultActivity;
import dk.elvotia.R;
import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as the click listener for the create, login, Facebook and language views, and as the
 * selection listener for the language spinner.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    LoginButton loginButton;
    TextView fb;
    /**
     * Receives the Facebook login result; it is created in LoginFacebook during onCreate, so it
     * exists before onActivityResult can forward anything to it.
     */
    private CallbackManager callbackManager;

    /**
     * Collects every API subscription so that onDestroy can dispose of them together; a reply that
     * arrives after the clear is dropped rather than delivered to a destroyed screen.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private String fbemail;

    /**
     * Trimmed username taken by resetPassword and read later by the reset dialog's OK handler, so
     * the request uses the value from when the dialog was opened, not text typed afterwards.
     */
    String username = "";

    /**
     * Language dialog created by ChangeLanguage; onItemSelected dismisses it, so it must be
     * assigned before the spinner reports a language choice.
     */
    private AlertDialog dialog;

    private TextView createuser, loginuser, changelanguage;

    @BindView(R.id.rootView)
    LinearLayout rootView;

    @BindView(R.id.etxtUsername)
    EditText etxtUsername;

    @BindView(R.id.etxtPassword)
    EditText etxtPassword;

    @BindView(R.id.resetPassword)
    Button resetPassword;

    String localeshared;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + this.getLocalClassName());
        setContentView(R.layout.activity_main);

        // Must run before init, because viewsettings sets typefaces on the bound username and
        // password fields.
        ButterKnife.bind(this);

        LoginFacebook();

        // checks may call finish here, but onCreate still continues, so the views are set up
        // either way.
        init();
        displayFirebaseRegId();
        printHashKey();
    }


    private void initviews() {
        createuser = findViewById(R.id.createuser);
        loginuser = findViewById(R.id.loginuser);


        // Needs createuser and loginuser to be assigned first, since it sets their typefaces and
        // listeners.
        viewsettings();
    }

    @OnClick(R.id.resetPassword)
    public void resetPassword() {
        // Kept in the field rather than a local variable, so the dialog's OK handler can send it
        // later.
        username = etxtUsername.getText().toString().trim();
        if (username.isEmpty()) {
            etxtUsername.setError(getString(R.string.usernameempty));
            return;
        }
        resetDialogue();
    }

    private void resetDialogue() {
        Dialog dialog = new Dialog(LoginActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogue_resetpassword_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView ok = dialog.findViewById(R.id.txtOk);
        TextView cancel = dialog.findViewById(R.id.txtCancel);
        EditText etxtPhone = dialog.findViewById(R.id.etxtPhone);

        ok.setOnClickListener(view -> {
            String phone = etxtPhone.getText().toString().trim();
            if (phone.isEmpty()) {
                etxtPhone.setError(getString(R.string.nophone));
                return;
            }
            // The reply's type, resetpassword or newpassword, decides in apiResponse whether an
            // alert is shown or ResetPasswordActivity is opened.
            Map map = new HashMap();
            map.put("type", "resetpassword");
            map.put("username", Global.convertSpecialStr(username));
            map.put("phone", phone);
            sendApiRequest(map);
            // The dialog closes as soon as the request is queued; the request's progress is shown
            // by Global.loader instead.
            dialog.dismiss();
        });

        cancel.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    /**
     * Turns the map into a JSON tree with Gson, runs the call on an IO thread and delivers the
     * result on the main thread. The loader appears on subscribe and is stopped on completion;
     * errors go to Global.parseCommError with rootView.
     */
    void sendApiRequest(Map map) {
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(map))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(this::apiResponse, e -> Global.parseCommError(LoginActivity.this, e, rootView));

        mCompositeDisposable.add(disposable);
    }

    /**
     * Branch order matters: type is tested first, so a resetpassword or newpassword reply never
     * reaches the data check. For example, {"type":"login","data":[...]} saves the session, while
     * a null or absent data value shows the invalid-credentials alert. A reply without type
     * throws, and the exception is only logged.
     */
    private void apiResponse(JsonElement success) {
        try {
            Timber.v(success.toString());
            JSONObject object = new JSONObject(success.toString());
            String type = object.getString("type");
            Timber.v(object.toString());
            Timber.v(type);

            if (type.contentEquals("resetpassword")) {
                Global.AlertDialog(getString(R.string.alert), object.getString("msg"), LoginActivity.this);
            } else if (type.contentEquals("newpassword")) {
                HashMap<String, String> data = new HashMap<>();
                data.put("userid", object.getString("userid"));
                Global.goToActivity(LoginActivity.this, ResetPasswordActivity.class, data);

            } else if (!object.isNull("data")) {
                // Ends any Facebook SDK session before the app's own stored user data takes over.
                LoginManager.getInstance().logOut();
                // checks reads this same key on the next start and skips the login screen only if
                // the value parses as a non-empty JSON array.
                Global.saveToPreference(LoginActivity.this, "userdata", object.getString("data").toString(), "currentuserdata");
                Global.goToClass(LoginActivity.this, (DefaultActivity.class));
                // Finishing removes the login screen, so pressing back from DefaultActivity does
                // not return here.
                finish();
            } else {
                Global.AlertDialog(getString(R.string.alert), getString(R.string.invalidcredential), LoginActivity.this);
            }

        } catch (Exception e) {
            Timber.e(e.toString());
        }

    }

    /**
     * The spinner's first entry is the localized prompt, which matches neither branch, so the
     * selection reported when the spinner first appears changes nothing and the dialog stays open.
     * Choosing English or Danish updates the resource configuration and starts LoginActivity
     * again, so its layout is inflated with the new locale.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        if (parent.getSelectedItem() == "Danish") {
            conf.locale = new Locale("da");
            conf.setLocale(conf.locale);
            res.updateConfiguration(conf, dm);
            dialog.dismiss();
            Global.goToClass(LoginActivity.this, LoginActivity.class);


        } else if (parent.getSelectedItem() == "English") {
            conf.locale = new Locale("en");
            conf.setLocale(conf.locale);
            res.updateConfiguration(conf, dm);
            Global.goToClass(LoginActivity.this, LoginActivity.class);
            dialog.dismiss();

        }


    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Builds a new dialog on each call and stores it in the field. The entries are the prompt,
     * English and Danish in that order, so positions 1 and 2 are the languages.
     */
    public void ChangeLanguage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        View view = getLayoutInflater().inflate(R.layout.changelanguage, null);
        builder.setView(view);
        dialog = builder.create();
        Spinner spinner = view.findViewById(R.id.changespinner);
        spinner.setOnItemSelectedListener(this);
        List<String> categories = new ArrayList<String>();
        categories.add(getResources().getString(R.string.changelanguage));
        categories.add("English");
        categories.add("Danish");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categories);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        dialog.show();

    }


    /**
     * Routes clicks by view id. The Facebook text view forwards to the SDK LoginButton, whose
     * result returns through callbackManager. The language check stands apart from the else-if
     * chain, but since the ids differ only one branch runs.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.createuser) {

            Global.goToClass(LoginActivity.this, SignupActivity.class);
        } else if (id == R.id.loginuser) {
            login();

        } else if (id == R.id.facebook) {
            loginButton.performClick();

        }
        if (id == R.id.changelanguage) {
            ChangeLanguage();

        }
    }

    // Logs the Base64 SHA hash of each signing certificate
    public void printHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A new digest is made for each signature so that the bytes of several
                // certificates are not mixed; "SHA" names SHA-1 in the standard Java providers.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Timber.v(" " + new String(Base64.encode(md.digest(), Base64.DEFAULT)));

            }
        } catch (Exception e) {
        }
    }


    /**
     * Routes the custom facebook view to the SDK button and asks only for the email permission. On
     * success, a Graph "me" request fetches the profile. Its callback sends the email and
     * Global.sha256 of the Facebook user id as a login with login_type facebook, which has the
     * same shape as a normal login.
     */
    private void LoginFacebook() {
        loginButton = findViewById(R.id.login_button);
        fb = findViewById(R.id.facebook);
        fb.setOnClickListener(this);
        loginButton.setReadPermissions("email");


        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Timber.v("onCompleted " + object);

                        try {
                            Timber.v("" + object.getString("email"));
                            fbemail = object.getString("email");

                            Global.loader(LoginActivity.this, getString(R.string.loading));
                            String token = Global.sha256(loginResult.getAccessToken().getUserId());
                            Map fbdata = new HashMap();
                            fbdata.put("type", "login");
                            fbdata.put("login_type", "facebook");
                            fbdata.put("username", fbemail);
                            fbdata.put("password", token);
                            sendApiRequest(fbdata);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Timber.v(e.getMessage());
                            // Reached when the profile has no email field, for example when the
                            // email permission was not granted; the user sees an alert and no
                            // request is sent.
                            Global.AlertDialog("Sorry", "Problem loggin in with facebook", LoginActivity.this);
                        }
                    }
                });
                Bundle bundlepar = new Bundle();
                // Fields requested from the Graph "me" endpoint; the callback reads only email.
                bundlepar.putString("fields", "id,name,email,gender,birthday");
                graphRequest.setParameters(bundlepar);
                graphRequest.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Timber.v(error.getMessage());
            }
        });


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the Facebook SDK so it can finish a login started by loginButton;
        // without this the FacebookCallback would never be called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * checks runs before the views are set up, so a saved session can finish the screen early.
     */
    private void init() {
        checks();
        initviews();
    }

    /**
     * An empty preference means there is no saved session. A value that cannot be parsed, or an
     * empty array, is logged or ignored, and the user stays on this screen.
     */
    private void checks() {
        if (Global.getFromPreferences(LoginActivity.this, "userdata", "currentuserdata").equals("")) {

        } else {
            try {
                JSONArray array = new JSONArray(Global.getFromPreferences(LoginActivity.this, "userdata", "currentuserdata"));
                if (array.length() > 0) {
                    Global.goToClass(LoginActivity.this, DefaultActivity.class);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Timber.v("check error " + e.getMessage());
            }
        }
    }


    private void viewsettings() {
        changelanguage = findViewById(R.id.changelanguage);
        changelanguage.setOnClickListener(this);
        etxtUsername.setTypeface(Global.customFont(LoginActivity.this, "open_bold"));
        etxtPassword.setTypeface(Global.customFont(LoginActivity.this, "open_bold"));

        createuser.setTypeface(Global.customFont(LoginActivity.this, "open_bold"));
        loginuser.setTypeface(Global.customFont(LoginActivity.this, "open_bold"));

        createuser.setOnClickListener(this);
        loginuser.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only one error is shown at a time; with both fields empty, only the username field is
     * marked. Unlike resetPassword, the username is escaped but not trimmed, and the password is
     * hashed before it is sent.
     */
    private void login() {
        String username = etxtUsername.getText().toString();
        String password = etxtPassword.getText().toString();

        if (username.isEmpty() || password.isEmpty()) {
            if (username.isEmpty()) {
                etxtUsername.setError(getString(R.string.usernameempty));
            } else if (password.isEmpty()) {
                etxtPassword.setError(getString(R.string.passwordempty));
            }

        } else {
            Map map = new HashMap();
            map.put("type", "login");
            map.put("login_type", "normal");
            map.put("username", Global.convertSpecialStr(username));
            // ResetPasswordActivity hashes a new password with the same Global.sha256 call, so
            // both screens send the password in the same form.
            map.put("password", Global.sha256(password));
            sendApiRequest(map);
        }
    }


    private void displayFirebaseRegId() {
    }


    public void getDebug() {
    }


}
