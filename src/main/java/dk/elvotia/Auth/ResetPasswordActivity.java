/*
 * Lets a user whose id arrived in the launching intent set a new password. Once a non-empty,
 * matching pair has been entered, the password is hashed and sent as an updatePassword request.
 * sendApiRequest posts it on an IO thread and passes the reply to apiResponse on the main thread,
 * where the status field decides which alert appears. Binding in onCreate must happen before any
 * click can reach resetPassword.
 */
package dk.elvotia.Auth;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dk.elvotia.R;
import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ResetPasswordActivity extends AppCompatActivity {

    @BindView(R.id.etxtPassword)
    EditText etxtPassword;

    @BindView(R.id.etxtCPassword)
    EditText etxtCPassword;


    @BindView(R.id.rootView)
    LinearLayout rootView;


    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();


    /**
     * Stays empty when the activity starts without extras; LoginActivity's newpassword branch
     * supplies it under the key userid.
     */
    private String userid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Timber.v("current Page " + this.getLocalClassName());
        setContentView(R.layout.activity_reset_password);
        ButterKnife.bind(this);
        Bundle data = getIntent().getExtras();

        if (data != null) {
            userid = data.getString("userid");
        }


        initToolbar();

    }

    /**
     * The checks run in order: first an empty password, then a mismatch. An empty confirmation
     * with a non-empty password counts as a mismatch. For example, "abc" with "abc" sends the
     * request, while "abc" with "ab" marks the confirmation field.
     */
    @OnClick(R.id.btnResetPassword)
    public void resetPassword() {
        String password = etxtPassword.getText().toString();
        String cpassword = etxtCPassword.getText().toString();

        if (password.isEmpty()) {
            etxtPassword.setError(getString(R.string.passwordempty));
            return;
        }
        if (!cpassword.contentEquals(password)) {
            etxtCPassword.setError(getString(R.string.passdontmatch));
            return;
        }

        Map map = new HashMap();
        map.put("type", "updatePassword");
        map.put("id", userid);
        map.put("password", Global.sha256(password));
        sendApiRequest(map);

    }

    /**
     * Same request pipeline as in LoginActivity: the loader shows on subscribe and stops on
     * completion, and errors are reported against rootView.
     */
    void sendApiRequest(Map map) {
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(map))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(this::apiResponse, e -> Global.parseCommError(ResetPasswordActivity.this, e, rootView));

        mCompositeDisposable.add(disposable);
    }

    /**
     * Only status "fail" is treated as a failure; any other status shows msg through the overload
     * that takes the extra true argument. A reply missing status or msg throws, and only the stack
     * trace is printed.
     */
    private void apiResponse(JsonElement success) {
        try {
            JSONObject object = new JSONObject(success.toString());
            String status = object.getString("status");

            if (status.contentEquals("fail")) {
                Global.AlertDialog(getString(R.string.alert), object.getString("msg"), this);
                return;
            }
            Global.AlertDialog(getString(R.string.alert), object.getString("msg"), this, true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void initToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.reset_password));
        setSupportActionBar(toolbar);
        // The up arrow shown here is handled in onOptionsItemSelected, which closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
