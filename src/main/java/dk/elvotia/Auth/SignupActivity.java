/*
 * Collects sign-up details in a form, checks them one field at a time and posts them as a
 * "register" request through ApiClient, then stores the returned user data and opens
 * ThankYouActivity. onCreate reads an optional "activity_data" JSON extra whose "login_type" sets
 * type, then init, initviews and viewsettings look up the views in that order. When type is
 * "facebook", the hidden LoginButton is clicked at once. A successful Facebook login starts a
 * Graph "me" request whose callback fills the name, email, username and both password fields and
 * then hides them, so register submits those values.
 */
package dk.elvotia.Auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dk.elvotia.R;
import dk.elvotia.ThankYouActivity;
import dk.elvotia.classes.CodingMsg;
import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SignupActivity  extends AppCompatActivity  implements View.OnClickListener{

    private TextView createuser, fb, reg_createme;
    private String fbemail;
    /**
     * Set to "normal" unless the launching intent's JSON gives another login_type; it decides
     * whether login starts at once and how the response data is stored.
     */
    String type;


    private LoginButton loginButton;
    private CallbackManager callbackManager;
    /**
     * Looked up by id in initviews, so they are null until init has run; register and the Facebook
     * callback both rely on onCreate having finished.
     */
    private TextView securityno,wholename,pasword,reg_town,reg_email,reg_username,password,retype_pass;
    private JSONObject jsonObject;


    CheckBox cbxTerms;
    /**
     * Filled by SignupActivity_ViewBinding when ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.etxtZipCode)
    EditText etxtZipCode;
    @BindView(R.id.etxtAddress)
    EditText etxtAddress;
    @BindView(R.id.etxtPhone)
    EditText etxtPhone;
    @BindView(R.id.txtReadMore)
    TextView txtReadMore;
    @BindView(R.id.rootView)
    RelativeLayout rootView;

    /**
     * Collects each subscription made by sendApiRequest.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.activity_signup);
        // Must follow setContentView, because binding looks the views up in the content that was
        // just set.
        ButterKnife.bind(this);
        type = "normal";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String data = extras.getString("activity_data");
            if (data != null) {
                try {
                    jsonObject = new JSONObject(data);
                    // If the key is missing, getString throws and the catch leaves type as
                    // "normal", even though jsonObject is already parsed.
                    type = jsonObject.getString("login_type");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        // Runs after type is settled, because viewsettings reads it to decide on the automatic
        // Facebook login.
        init();

    }

    @OnClick({R.id.txtReadMore})
    public void
    readTermsAndCondition() {
        CodingMsg.t(SignupActivity.this, "Read terms and condition");
    }

    /**
     * Creates callbackManager, which onActivityResult uses, so this must run during setup; it is
     * called from viewsettings.
     */
    public void FacebookSignup() {
        loginButton = findViewById(R.id.login_button);
        fb = findViewById(R.id.facebook);

        fb.setOnClickListener(this);
        loginButton.setReadPermissions("email");
        callbackManager = CallbackManager.Factory.create();

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                // The Graph request asks for id, name, email, gender and birthday, but the
                // callback uses only email and takes the name from the current Profile.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // Stops the loader that onClick shows when the facebook text view
                                // is tapped.
                                Global.stoploader();

                                fb.setVisibility(View.GONE);
                                try {
                                    // If the response has no email, getString throws here and the
                                    // rest of the form is left unchanged.
                                    fbemail = object.getString("email");
                                    Profile profile = Profile.getCurrentProfile();
                                    wholename.setText(profile.getName());
                                    reg_email.setText(fbemail);
                                    reg_username.setText(fbemail);
                                    password.setVisibility(View.GONE);
                                    reg_username.setVisibility(View.GONE);
                                    // Both password fields get the token's user id, so the match
                                    // check in register passes and that id is what gets hashed and
                                    // sent.
                                    retype_pass.setText(loginResult.getAccessToken().getUserId());
                                    password.setText(loginResult.getAccessToken().getUserId());

                                    retype_pass.setVisibility(View.GONE);
                                    reg_email.setVisibility(View.GONE);
                                    // The Facebook session is ended once its data has been copied
                                    // into the form.
                                    LoginManager.getInstance().logOut();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {

            }
        });
    }

    /**
     * Reads every field trimmed, then stops at the first failing check and shows an error on that
     * field. For example, a zip code of "12" has length 2, which is under 4, so etxtZipCode shows
     * its error and no later check or request runs.
     */
    private void register() {
        String reg_securityno = securityno.getText().toString().trim();
        String reg_wholename = wholename.getText().toString().trim();
        String town = reg_town.getText().toString().trim();
        String email = reg_email.getText().toString().trim();
        String username = reg_username.getText().toString().trim();
        String reg_password = password.getText().toString().trim();
        String reg_retype_pass = retype_pass.getText().toString().trim();
        String zipcode = etxtZipCode.getText().toString().trim();
        String address = etxtAddress.getText().toString().trim();
        String phone = etxtPhone.getText().toString().trim();

        if(zipcode.trim().length() < 4){
            etxtZipCode.setError(getResources().getString(R.string.nozipcode));
            return;
        }

        if(address.trim().length() < 4){
            etxtAddress.setError(getResources().getString(R.string.noaddress));
            return;
        }

        if(phone.trim().length() < 4){
            etxtPhone.setError(getResources().getString(R.string.nophone));
            return;
        }
        if (reg_securityno.trim().length() < 4) {
            securityno.setError(getResources().getString(R.string.nosecuity));
            return;
        }
        if (!Global.isValidEmail(email)) {
            reg_email.setError(getResources().getString(R.string.invalidemail));
            return;
        }


        if (username.trim().length() < 2) {
            reg_username.setError(getResources().getString(R.string.usernameempty));

            return;
        }
        if (reg_password.trim().length() < 4) {
            password.setError(getResources().getString(R.string.lesspassworddigit));

            return;
        }

        // On a mismatch the error is shown on the password field, not on the retype field.
        if (!reg_retype_pass.contentEquals(reg_password)) {
            password.setError(getResources().getString(R.string.passdontmatch));
            return;
        }

        // Unlike the text checks, an unticked terms box shows a Toast, because a CheckBox has no
        // inline error.
        if(!cbxTerms.isChecked()){
            Toast.makeText(SignupActivity.this, getResources().getString(R.string.agreetoterms), Toast.LENGTH_LONG).show();
            return;
        }

        Map<String, Object> log_data = new HashMap<>();
        log_data.put("type", "register");
        log_data.put("username", Global.convertSpecialStr(username));
        // Only the password is hashed, with sha256. Email, security number and phone are sent as
        // typed, and the other text values first pass through convertSpecialStr.
        log_data.put("password", Global.sha256(reg_password));
        log_data.put("whole_name", Global.convertSpecialStr(reg_wholename));
        log_data.put("town", Global.convertSpecialStr(town));
        log_data.put("email", email);
        log_data.put("security_num", reg_securityno);
        log_data.put("phone", phone);
        log_data.put("zipcode", Global.convertSpecialStr(zipcode));
        log_data.put("street", Global.convertSpecialStr(address));
        sendApiRequest(log_data);

    }


    /**
     * Gson turns the map into a JSON tree. The call runs on the io scheduler and results arrive on
     * the main thread. A loader is shown on subscribe and hidden on completion, and errors go to
     * parseCommError, which is given rootView.
     */
    void sendApiRequest(Map<String, Object> log_data) {

        Disposable d = ApiClient.getApi().normalapi(new Gson().toJsonTree(log_data))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    Global.loader(this, getString(R.string.loading));
                })
                .doOnComplete(() -> {
                    Global.stoploader();
                })
                .subscribe(response -> {
                    apiResponse(response);
                }, error -> {
                    Global.parseCommError(this, error, rootView);
                });
        mCompositeDisposable.add(d);
    }

    /**
     * Expects a "msg" key, and on success a "data" string. Any exception, such as a missing key or
     * a "data" value that is not an object, is only logged.
     */
    private void apiResponse(JsonElement elemResponse) {
        try {
            Timber.v(elemResponse.toString());
            JSONObject object = new JSONObject(elemResponse.toString());

            if (object.getString("msg").contentEquals("success")) {
                LoginManager.getInstance().logOut();
                if (type.equals("facebook")) {
                    // facebook user: data is stored wrapped in an array
                    JSONArray dataArray = new JSONArray();
                    // The string is added as a single element, so data {"id":1} is stored as
                    // ["{\"id\":1}"], with the inner quotes escaped.
                    dataArray.put(object.getString("data"));
                    Global.saveToPreference(SignupActivity.this, "userdata",
                            dataArray.toString(), "currentuserdata");
                } else {
                    // for normal user
                    Global.saveToPreference(SignupActivity.this, "userdata",
                            object.getString("data"), "currentuserdata");
                }
                /*move to thankyou page*/
                JSONObject thankYouData = new JSONObject(object.getString("data"));
                // The same data is reparsed and tagged with type "signup" for ThankYouActivity,
                // and finish removes the sign-up screen from the back stack.
                thankYouData.put("type", "signup");
                Global.goToClassWithData(SignupActivity.this, ThankYouActivity.class, thankYouData);

                finish();
            } else {
                LoginManager.getInstance().logOut();
                // Any msg other than "success" is shown to the user as is.
                Toast.makeText(SignupActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Timber.e(e.toString());
        }
    }

    @Override
    protected void onActivityResult(int rqstCode, int rsltCode, Intent i) {
        super.onActivityResult(rqstCode, rsltCode, i);
        // Forwarding the result is what lets the LoginButton's registered callback run after the
        // Facebook login screen returns.
        callbackManager.onActivityResult(rqstCode, rsltCode, i);
    }


    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.create_user_title);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was set just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        initviews();
    }

    private void initviews() {

        securityno = findViewById(R.id.securityno);
        wholename = findViewById(R.id.wholename);
        reg_town = findViewById(R.id.reg_town);
        reg_email = findViewById(R.id.reg_email);
        reg_username = findViewById(R.id.reg_username);
        password = findViewById(R.id.password);
        retype_pass = findViewById(R.id.retype_pass);
        reg_createme = findViewById(R.id.reg_createme);
        cbxTerms = findViewById(R.id.cbxTerms);
        cbxTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbxTerms.setChecked(cbxTerms.isChecked());
            }
        });
        viewsettings();
    }

    private void viewsettings() {


        wholename.setTypeface(Global.customFont(SignupActivity.this, "open_bold"));
        reg_town.setTypeface(Global.customFont(SignupActivity.this, "open_bold"));
        reg_email.setTypeface(Global.customFont(SignupActivity.this, "open_bold"));
        reg_username.setTypeface(Global.customFont(SignupActivity.this, "open_bold"));
        password.setTypeface(Global.customFont(SignupActivity.this, "open_bold"));
        retype_pass.setTypeface(Global.customFont(SignupActivity.this, "open_bold"));
        reg_createme.setTypeface(Global.customFont(SignupActivity.this, "open_bold"));
        reg_createme.setOnClickListener(this);
        FacebookSignup();
        // In Facebook mode the login starts at once and the create button is hidden.
        if (type.contentEquals("facebook")) {
            loginButton.performClick();
            reg_createme.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View view) {
        // Both reg_createme and the facebook text view register this activity as their listener,
        // so the id decides the action.
        switch (view.getId()) {
            case R.id.reg_createme:
                register();
                break;
            case R.id.facebook:
                // attempt login on click facebook button
                Global.loader(SignupActivity.this, getResources().getString(R.string.message_row_txt));
                loginButton.performClick();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes the activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
