/*
 * Shows a confirmation screen whose headline, visible texts and button target depend on the "type"
 * field of a JSON string passed in the "activity_data" intent extra. onCreate parses that string
 * into jsonObject, and init sets up the toolbar and then calls initviews, which picks the message
 * for the type and finally applies fonts in viewsettings. onClick reads the same "type" again to
 * choose the next activity, so both initviews and onClick depend on the parse in onCreate having
 * succeeded.
 */
package dk.elvotia;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import dk.elvotia.Auth.LoginActivity;
import dk.elvotia.helper.Global;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ThankYouActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView thanks_wecometxt;
    private TextView thanks_goto, thanks_wecomelongtxt2, thanks_wecomelongtxt;
    /**
     * Parsed form of the "activity_data" extra, shared by initviews and onClick; each of them
     * reads "type" again instead of caching it.
     */
    private JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.activity_after_signup);

        ButterKnife.bind(this);


        Bundle bundle = getIntent().getExtras();
        // The extra must hold a JSON object with "type"; some types need more keys: "deposited"
        // for updated_balance, "codeamount" for redeemcode and "email" for signup.
        String activityData = bundle.getString("activity_data");
        try {
            jsonObject = new JSONObject(activityData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Must run after the parse above, because initviews reads jsonObject straight away.
        init();

    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.create_user_contratz);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initviews();
    }

    private void initviews() {
        thanks_wecometxt = findViewById(R.id.thanks_wecometxt);
        thanks_goto = findViewById(R.id.thanks_goto);
        thanks_wecomelongtxt2 = findViewById(R.id.thanks_wecomelongtxt2);
        thanks_wecomelongtxt = findViewById(R.id.thanks_wecomelongtxt);

        thanks_goto.setOnClickListener(this);
        try {
            // Types are compared exactly with contentEquals, and a type matching no branch leaves
            // the layout's default texts. A missing key throws JSONException, which skips the rest
            // of this block, but viewsettings still runs.
            if (jsonObject.getString("type").contentEquals("savedrive")) {
                thanks_wecometxt.setText(getResources().getString(R.string.successposteddrive));
                thanks_wecomelongtxt2.setVisibility(View.INVISIBLE);
                thanks_wecomelongtxt.setVisibility(View.INVISIBLE);

            } else if (jsonObject.getString("type").contentEquals("withdraw")) {
                // The withdraw message gets a smaller size of 14; setTextSize(float) treats the
                // value as scaled pixels.
                thanks_wecometxt.setTextSize(14);
                thanks_wecometxt.setText(getResources().getString(R.string.banktrasnfertxt));
                thanks_wecomelongtxt2.setVisibility(View.INVISIBLE);
                thanks_wecomelongtxt.setVisibility(View.INVISIBLE);
                thanks_goto.setText("Close");
            } else if (jsonObject.getString("type").contentEquals("updated_balance")) {
                // For example, deposited "250" gives depositedtxt1 + "250" + " " + depositedtxt2.
                thanks_wecometxt.setText(
                        getResources().getString(R.string.depositedtxt1)
                                + jsonObject.getString("deposited")
                                + " "
                                + getResources().getString(R.string.depositedtxt2));
                thanks_wecomelongtxt2.setVisibility(View.INVISIBLE);
                thanks_wecomelongtxt.setVisibility(View.INVISIBLE);
            } else if (jsonObject.getString("type").contentEquals("get_post_driven")) {
                thanks_wecometxt.setText(getResources().getString(R.string.successposteddrive));
                thanks_wecomelongtxt2.setVisibility(View.INVISIBLE);
                thanks_wecomelongtxt.setVisibility(View.INVISIBLE);
            } else if (jsonObject.getString("type").contentEquals("requesttodrive")) {
                thanks_wecometxt.setText(getResources().getString(R.string.successrequesteddrive));
                thanks_wecomelongtxt2.setVisibility(View.INVISIBLE);
                thanks_wecomelongtxt.setVisibility(View.INVISIBLE);
            } else if (jsonObject.getString("type").contentEquals("driveoffer") || jsonObject.getString("type").contentEquals("checkequest")) {
                thanks_wecometxt.setText(getResources().getString(R.string.successpostedoffer));
                thanks_wecomelongtxt2.setVisibility(View.INVISIBLE);
                thanks_wecomelongtxt.setVisibility(View.INVISIBLE);
            } else if (jsonObject.getString("type").contentEquals("save_request")) {
                thanks_wecometxt.setText(getResources().getString(R.string.saverequest2));
                thanks_wecomelongtxt2.setVisibility(View.INVISIBLE);
                thanks_wecomelongtxt.setVisibility(View.INVISIBLE);
            } else if (jsonObject.getString("type").contentEquals("redeemcode")) {
                // For example, codeamount "100" gives redeemtxt + " 100 kr".
                thanks_wecometxt.setText(getResources().getString(R.string.redeemtxt) + " " + jsonObject.getString("codeamount") + " kr");
                thanks_wecomelongtxt2.setVisibility(View.INVISIBLE);
                thanks_wecomelongtxt.setVisibility(View.INVISIBLE);
                thanks_goto.setText("Go to SaldoActivity");
            } else if (jsonObject.getString("type").contentEquals("signup")) {
                // Signup is the only branch that leaves both long texts visible; it puts the
                // thanks text followed by the user's email into thanks_wecomelongtxt.
                thanks_wecomelongtxt.setText(getResources().getString(R.string.thanks_wecomelongtxt2) + " " + jsonObject.getString("email"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        viewsettings();
    }

    private void viewsettings() {
        // thanks_wecomelongtxt is not given the bold font here, so it keeps the layout's typeface.
        thanks_wecometxt.setTypeface(Global.customFont(this, "open_bold"));
        thanks_goto.setTypeface(Global.customFont(this, "open_bold"));
        thanks_wecomelongtxt2.setTypeface(Global.customFont(this, "open_bold"));
    }

    @Override
    public void onClick(View v) {
        // Routing by type: withdraw goes to SaldoActivity and signup to LoginActivity, and both
        // return before finish(); redeemcode and payfordrive go to SaldoActivity and everything
        // else to DefaultActivity, and in those cases this activity finishes.
        if (v.getId() == R.id.thanks_goto) {
            try {
                if (jsonObject.getString("type").contentEquals("withdraw")) {
                    Global.goToClass(this, SaldoActivity.class);
                    return;
                } else if (jsonObject.getString("type").contentEquals("signup")) {
                    Global.goToClass(this, LoginActivity.class);
                    return;
                } else if (jsonObject.getString("type").contentEquals("redeemcode") || jsonObject.getString("type").contentEquals("payfordrive")) {
                    Global.goToClass(this, SaldoActivity.class);
                } else {
                    Global.goToClass(this, DefaultActivity.class);
                }
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in init, simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
