/*
 * Shows the current user's stored profile and bank details in editable fields and sends edits back
 * to the server. onCreate inflates the layout and binds rootView. init looks up the fields and the
 * toolbar. initviews reads the static Global.from to learn whether the screen was opened for a
 * withdrawal, and viewsettings fills the fields from stored user data. Tapping info_btn_txt sends
 * the fields as an "updateprofile" request. apiResponse then saves the returned user data and, for
 * a withdrawal opening, closes the screen.
 */
package dk.elvotia;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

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

public class AcountInformationActivity extends AppCompatActivity implements View.OnClickListener {
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Holds "withdraw" when the screen was opened from the withdrawal flow, otherwise stays empty;
     * apiResponse uses it to decide whether to finish after a successful save.
     */
    private String action = "";
    /**
     * The stored bank number; the value "0" leaves the account field blank instead of showing it.
     */
    private String bank_no = "";
    EditText etxtBankAccNo;
    EditText etxtBankRegNo;
    Button info_btn_txt;
    EditText info_change_txt;
    EditText info_email_txt;
    EditText infor_name_txt;
    EditText infor_phone_txt;
    EditText infor_street_txt;
    EditText infor_town_txt;
    EditText infor_zip_txt;
    @BindView(R.id.rootView)
    LinearLayout rootView;
    TextView txtBankInfo;
    EditText username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.fragment_information);
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        this.infor_name_txt = findViewById(R.id.infor_name_txt);
        this.infor_town_txt = findViewById(R.id.infor_town_txt);
        this.info_email_txt = findViewById(R.id.info_email_txt);
        this.info_change_txt = findViewById(R.id.info_change_txt);
        this.info_btn_txt = findViewById(R.id.info_btn_txt);
        this.infor_phone_txt = findViewById(R.id.infor_phone_txt);
        this.infor_street_txt = findViewById(R.id.infor_street_txt);
        this.infor_zip_txt = findViewById(R.id.infor_zip_txt);
        this.etxtBankRegNo = findViewById(R.id.etxtBankRegNo);
        this.etxtBankAccNo = findViewById(R.id.etxtBankAccNo);
        this.txtBankInfo = findViewById(R.id.txtBankInfo);
        this.txtBankInfo.setText(R.string.bank_information);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because the toolbar was set as action bar just
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initviews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
        if (menu_item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menu_item);
    }

    /**
     * Focuses the view. getLocalVisibleRect returns false when no part of the view is visible, and
     * only then is a task posted to the main looper. That task scrolls to the view's bottom
     * coordinate, shows the bank-details toast and starts an animation.
     */
    public void scrollToView(final ScrollView scrollView, final View view) {
        view.requestFocus();
        Rect rect = new Rect();
        scrollView.getHitRect(rect);
        if (!view.getLocalVisibleRect(rect)) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, view.getBottom());
                    view.setFocusable(true);
                    Toast.makeText(AcountInformationActivity.this, R.string.enter_bank_details, Toast.LENGTH_LONG).show();
                    view.animate();
                }
            });
        }
    }

    private void initviews() {
        ScrollView scrollView = findViewById(R.id.scroll);
        // Global.from is shared static state; after it is read as "withdraw" it is reset to "", so
        // the flag applies to this one opening only. Any other value leaves action empty.
        if (Global.from != null && Global.from.equals("withdraw")) {
            this.action = Global.from;
            Global.from = "";
        }
        this.info_btn_txt.setOnClickListener(this);
        this.username = findViewById(R.id.username);
        viewsettings();
    }

    private void viewsettings() {
        this.info_change_txt.setTypeface(Global.customFont(this, "open_regular"));
        this.info_email_txt.setTypeface(Global.customFont(this, "open_regular"));
        this.infor_name_txt.setTypeface(Global.customFont(this, "open_regular"));
        this.infor_town_txt.setTypeface(Global.customFont(this, "open_regular"));
        this.username.setTypeface(Global.customFont(this, "open_regular"));
        // Name, town, username, street and zip are passed through Html.fromHtml, so stored HTML
        // entities display as text; email, phone and the bank fields are shown as stored.
        this.infor_name_txt.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));
        this.infor_town_txt.setText(Html.fromHtml(Global.getCurrentUserData(this, "town", false)));
        this.info_email_txt.setText(Global.getCurrentUserData(this, "email", false));
        this.username.setText(Html.fromHtml(Global.getCurrentUserData(this, "username", false)));
        this.infor_street_txt.setText(Html.fromHtml(Global.getCurrentUserData(this, "street", false)));
        this.infor_phone_txt.setText(Global.getCurrentUserData(this, "phone", false));
        this.infor_zip_txt.setText(Html.fromHtml(Global.getCurrentUserData(this, "zipcode", false)));
        this.etxtBankRegNo.setText(Global.getCurrentUserData(this, "reg_no", false).trim());
        this.bank_no = Global.getCurrentUserData(this, "bank_no", false);
        // For example, a stored "0" leaves etxtBankAccNo empty, while "12345" is shown as is.
        if (!this.bank_no.contentEquals("0")) {
            this.etxtBankAccNo.setText(this.bank_no);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.info_btn_txt) {
            JSONObject profileData = new JSONObject();
            try {
                // The fields that were HTML-decoded for display go through
                // Global.convertSpecialStr before sending; email, phone, zip and the bank fields
                // are sent exactly as typed.
                profileData.put("username", Global.convertSpecialStr(this.username.getText().toString()));
                profileData.put("town", Global.convertSpecialStr(this.infor_town_txt.getText().toString()));
                profileData.put("email", this.info_email_txt.getText().toString());
                profileData.put("whole_name", Global.convertSpecialStr(this.infor_name_txt.getText().toString()));
                // The id comes from stored user data rather than from any field, so the update
                // always targets the signed-in user.
                profileData.put("id", Global.getCurrentUserData(this, "id", false));
                profileData.put("phone", this.infor_phone_txt.getText().toString());
                profileData.put("street", Global.convertSpecialStr(this.infor_street_txt.getText().toString()));
                profileData.put("zipcode", this.infor_zip_txt.getText().toString());
                profileData.put("reg_no", this.etxtBankRegNo.getText().toString());
                profileData.put("bank_no", this.etxtBankAccNo.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
                Timber.v(e.getMessage());
            }
            // The profile travels as a JSON string nested in the outer map:
            // {"type":"updateprofile","data":"{...}"}.
            HashMap<String, String> params = new HashMap<>();
            params.put("type", "updateprofile");
            params.put("data", profileData.toString());
            sendApiRequest(params);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes any update request still in flight so its reply is not delivered to a finished
        // activity.
        this.mCompositeDisposable.clear();
        super.onDestroy();
    }

    void sendApiRequest(Map<String, String> map) {
        // Same pipeline as elsewhere: IO thread for the call, main thread for apiResponse and for
        // the error handler that reports on rootView.
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(map)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(this::apiResponse, error -> Global.parseCommError(this, error, this.rootView));
        this.mCompositeDisposable.add(disposable);
    }

    private void apiResponse(JsonElement jsonElement) {
        try {
            JSONObject reply = new JSONObject(jsonElement.toString());
            // Success means the "msg" text contains "success" anywhere; any other reply is
            // ignored, and a missing key falls into the catch below.
            if (reply.getString("msg").contains("success")) {
                // Replaces the stored user data with the server's "data", so later
                // getCurrentUserData calls return the updated profile.
                Global.saveToPreference(this, "userdata", reply.getString("data"), "currentuserdata");
                Toast.makeText(this, getResources().getString(R.string.profileupdated), Toast.LENGTH_SHORT).show();
                // Only a withdrawal opening closes after saving, returning to the withdrawal
                // screen; otherwise the user stays on the form.
                if (this.action.contentEquals("withdraw")) {
                    finish();
                }
            }
        } catch (Exception e) {
            // Every failure, including a malformed reply, is only logged; the user gets no message
            // from this path.
            Timber.e(e.toString());
        }
    }
}
