/*
 * Takes a deposit for the current drive and, once it is paid, saves the drive on the server. The
 * amount comes from Global.currentdrive, rounded up, and the pay button routes by depositype
 * either to the MobilePay app (request code 1337) or to CreditcardPaymentActivity (request code
 * 456). Both results come back through onActivityResult: a card result is fed straight to
 * apiResponse, while a MobilePay success first posts an updated_balance request. apiResponse then
 * chains the server replies: updated_balance with response "true" triggers savedrive with the
 * stored order and transaction ids, and a successful savedrive opens ThankYouActivity and
 * finishes.
 */
package dk.elvotia;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dk.mobilepay.sdk.Country;
import dk.mobilepay.sdk.MobilePay;
import dk.mobilepay.sdk.ResultCallback;
import dk.mobilepay.sdk.model.FailureResult;
import dk.mobilepay.sdk.model.Payment;
import dk.mobilepay.sdk.model.SuccessResult;
import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class PayInActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener{
    @BindView(R.id.rootView)
    LinearLayout rootView;
    TextView card_checkbox_label,paybtn,paybtn1,paypaltotal;
    EditText summary_total_price,reg_no,reg_safeno,card_reg_name,card_reg_no;
    LinearLayout cc,paypallinearLayout,mobilepaylayout;
    CheckBox card_checkbox;
    ImageView paypal_icon,mobilepay,visa;
    int MY_CHILD_ACTIVITY = 1;
    /**
     * depositype starts as "mobilepay", so pressing the pay button before tapping any icon
     * launches MobilePay; total holds the whole-number amount as a string.
     */
    String total = "0",depositype = "mobilepay";
    /**
     * Separates the MobilePay result from the card result, which uses the literal 456.
     */
    int MOBILEPAY_PAYMENT_REQUEST_CODE = 1337;
    JSONObject jsonObject;
    /**
     * Filled from the MobilePay success result before updated_balance is sent, and read later when
     * apiResponse builds the savedrive request.
     */
    String order_id="",trx_id="";
    /**
     * Holds every request started through sendApiRequest.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page "+getLocalClassName());
        setContentView(R.layout.activity_payin);
        ButterKnife.bind(this);
        init();

    }




    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A null data intent or a missing action or status extra throws inside this try and
            // ends in the catch below, which reports the message to the server.
            if (requestCode == 456) {
                if (data.getStringExtra("action").contentEquals("Card Payment")) {
                    if (data.getStringExtra("status").contentEquals("success")) {

                        // The card screen returns a server reply as a JSON string; parsing it lets
                        // apiResponse handle it exactly like a reply from sendApiRequest.
                        JsonParser parser = new JsonParser();
                        JsonElement NewObject = parser.parse(data.getStringExtra("jsondata"));
                        apiResponse(NewObject);


                    } else {
                        // Any status other than "success" only shows an alert with an empty
                        // message; nothing is sent to the server.
                        Global.AlertDialog(getString(R.string.alert), "", PayInActivity.this);
                    }
                }
            }else if (requestCode == MOBILEPAY_PAYMENT_REQUEST_CODE) {
                // handleResult decodes the MobilePay reply into the callbacks below; only
                // onSuccess continues the flow, while failure and cancel are just logged.
                MobilePay.getInstance().handleResult(resultCode, data, new ResultCallback() {
                    @Override
                    public void onSuccess(SuccessResult result) {

                        Timber.v("MobilePay result");
                        Timber.v(new Gson().toJson(result));
                        Timber.v("onActivityResult " + Global.getFromPreferences(PayInActivity.this,"drivedata","drivedata"));
                        order_id = result.getOrderId();
                        trx_id = result.getTransactionId();

                        // The server's updated_balance reply is what triggers the savedrive
                        // request in apiResponse.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("type", "updated_balance");
                        params.put("user_id", Global.getCurrentUserData(PayInActivity.this,"id",false));
                        params.put("trxid", result.getTransactionId());
                        params.put("orderid", result.getOrderId());
                        // Sends the amount MobilePay reports as charged, in BigDecimal string
                        // form, rather than the local total.
                        params.put("amount", result.getAmountWithdrawnFromCard().toString());
                        sendApiRequest(params);
                    }

                    @Override
                    public void onFailure(FailureResult result) {
                        Timber.v("onFailure " + result.getErrorMessage());
                    }

                    @Override
                    public void onCancel(String orderId) {
                        Timber.v("onCancel ");
                    }
                });
            }
        }catch (Exception e){

            // This error report is fire-and-forget: it is not added to mCompositeDisposable, and
            // its result is only logged, on the io thread.
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "error");
            params.put("where", "PayInActivity");
            params.put("error", e.getMessage());
            ApiClient.getApi().normalapi(new Gson().toJsonTree(params)).subscribeOn(Schedulers.io())
                    .subscribe(o -> Timber.v(o.toString()), Timber::e);
        }
    }
    private void showSaveDriveDialogue() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.congratulations));
        builder.setMessage(getString(R.string.successposteddrive));
        builder.setCancelable(true);

        builder.setPositiveButton(getString(R.string.ok), (dialog, id) -> {
            Global.goToActivity(PayInActivity.this, DefaultActivity.class,new HashMap<>());
            dialog.cancel();
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Enables the up arrow; its press arrives in onOptionsItemSelected as android.R.id.home
        // and finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initviews();
    }

    private void initviews() {


        card_checkbox_label = findViewById(R.id.card_checkbox_label);
        summary_total_price = findViewById(R.id.summary_total_price);
        // Rounds the deposit up to a whole number and keeps it without decimals, e.g. 12.3 becomes
        // "13" and 15.0 becomes "15"; this string later feeds both the MobilePay price and
        // Global.total for the card screen.
        total=""+(long)Math.ceil(Double.parseDouble(""+Global.currentdrive.getDepositExtra()));
        summary_total_price.setText(total);
        // The amount is shown read-only; the charged value comes from total, not from this field.
        summary_total_price.setEnabled(false);
        // PayPal
        paypaltotal = findViewById(R.id.paypaltotal);

        paybtn = findViewById(R.id.depositbtn);

        paypal_icon = findViewById(R.id.paypal_icon);
        mobilepay = findViewById(R.id.mobilepay);
        visa = findViewById(R.id.visa);

        card_reg_name = findViewById(R.id.card_reg_name);
        card_reg_no= findViewById(R.id.card_reg_no);
        card_checkbox = findViewById(R.id.card_checkbox);
        paypallinearLayout = findViewById(R.id.paypal);
        mobilepaylayout = findViewById(R.id.mobilepaylaput);

        // Must run after the lookups above, since it sets fonts and click listeners on those
        // views.
        viewsettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void viewsettings() {
        card_reg_no.setTypeface(Global.customFont(PayInActivity.this,"open_bold"));
        card_reg_name.setTypeface(Global.customFont(PayInActivity.this,"open_bold"));
        card_checkbox_label.setTypeface(Global.customFont(PayInActivity.this,"open_bold"));
        paypal_icon.setOnClickListener(this);
        mobilepay.setOnClickListener(this);
        visa.setOnClickListener(this);
        paybtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every click id is handed to Global.MenusView before the local handling below.
        Global.MenusView(id,PayInActivity.this);
        // Each icon branch shows the tapped icon with its plain drawable, the other two with their
        // "2" variants, and records the choice in depositype.
        if(id == R.id.paypal_icon){
            paypal_icon.setImageResource(R.drawable.paypal_icon);
            mobilepay.setImageResource(R.drawable.mobile_pay2);
            visa.setImageResource(R.drawable.visa_icon2);
            depositype = "paypal";
        }

        if(id == R.id.mobilepay){
            paypal_icon.setImageResource(R.drawable.paypal_icon2);
            mobilepay.setImageResource(R.drawable.mobile_pay);
            visa.setImageResource(R.drawable.visa_icon2);
            depositype = "mobilepay";
        }

        if(id == R.id.visa){
            paypal_icon.setImageResource(R.drawable.paypal_icon2);
            mobilepay.setImageResource(R.drawable.mobile_pay2);
            visa.setImageResource(R.drawable.visa_icon);
            depositype = "creditcard";
        }

        // Only "mobilepay" and "creditcard" start a payment from the pay button.
        if(id == R.id.depositbtn){
            if(depositype.contentEquals("mobilepay")) {
                MobilePayDepositMethod();
            }

            if(depositype.contentEquals("creditcard")) {
                // The amount goes through Global.total rather than an intent extra; the reply
                // comes back under request code 456.
                Global.total=total;
                HashMap<String, String> intentpasses = new HashMap<>();
                startActivityForResult(new Intent(PayInActivity.this, CreditcardPaymentActivity.class), 456);
            }

        }
    }


    private void MobilePayDepositMethod() {
        // The SDK is initialised with the merchant id and Denmark on every pay press, before the
        // install check and intent creation.
        MobilePay.getInstance().init(Global.MERCHANT_ID, Country.DENMARK);

        if (MobilePay.getInstance().isMobilePayInstalled(getApplicationContext())) {

            // MobilePay is installed. Begin a payment.
            Payment payment = new Payment();
            // total is a whole-number string, so the price has no fraction, e.g. "13".
            payment.setProductPrice(new BigDecimal(total));
            // Order id joins "mobilea_", the current epoch milliseconds and the user id with
            // underscores, e.g. mobilea_<millis>_42, so two payments by one user differ unless
            // started in the same millisecond.
            payment.setOrderId("mobilea_"+new Date().getTime()+"_"+Global.getCurrentUserData(PayInActivity.this,"id",false));
            Intent paymentIntent = MobilePay.getInstance().createPaymentIntent(payment);
            try {
                // If the payment intent cannot be started, the user is sent to the download intent
                // instead.
                startActivityForResult(paymentIntent, MOBILEPAY_PAYMENT_REQUEST_CODE);
            }catch (Exception e){
                startActivity(MobilePay.getInstance().createDownloadMobilePayIntent(getApplicationContext()));
            }

        } else {
            startActivity(MobilePay.getInstance().createDownloadMobilePayIntent(getApplicationContext()));
            // MobilePay is not installed. Use the returned intent to direct users to the relevant app store.
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Global.MenusView(item.getItemId(),PayInActivity.this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Shows the loader on subscribe, delivers the reply to apiResponse on the main thread and
     * stops the loader on completion; errors go to Global.parseCommError with rootView. Each reply
     * can start the next request through this same method, which forms the updated_balance,
     * savedrive, notify chain.
     */
    void sendApiRequest(Map map){
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(map))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> {
                    Global.loader(PayInActivity.this,getString(R.string.loading));
                })
                .doOnComplete(() -> {
                    Global.stoploader();
                })
                .subscribe(o -> {
                    apiResponse(o);

                }, e -> {
                    Global.parseCommError(PayInActivity.this, e, rootView);
                });
        mCompositeDisposable.add(disposable);
    }


    /**
     * Routes replies, from the server or from the card screen, by their "type": updated_balance
     * and savedrive are acted on, and any other type, such as a notify reply, is only logged. A
     * JSON error, e.g. a missing "type" or "response" key, is caught and logged, which ends the
     * chain.
     */
    private void apiResponse(JsonElement o) {
        try {
            Timber.v(o.toString());

            JSONObject jsonObject = new JSONObject(o.toString());
            Timber.v(jsonObject.getString("type"));

            if (jsonObject.getString("type").contentEquals("savedrive")) {

                // The driver is notified only for searchdriver drives that saved successfully and
                // came back with a non-null driver_id.
                if(Global.currentdrive.getApirequesttype().contentEquals("searchdriver")) {
                    if (jsonObject.getString("response").contentEquals("success")) {

                    if (!jsonObject.isNull("driver_id")) {


                        HashMap<String, String> mParams = new HashMap<>();
                        mParams.put("type", "notify");
                        mParams.put("title", "Congratulations");
                        mParams.put("from_id", Global.getCurrentUserData(PayInActivity.this, "id", false));
                        mParams.put("to_id", jsonObject.getString("driver_id"));
                        mParams.put("push_type", "getnotificationdata");
                        mParams.put("drivetype", jsonObject.getString("drivetype"));
                        mParams.put("driveid", jsonObject.getString("drive_id"));
                        mParams.put("message", "Your drive offer has been requested, click here for more details");

                        sendApiRequest(mParams);

                    }


                } }


                // Runs independently of the notify branch above, so a successful save still opens
                // the thank-you screen and finishes while the notify request is in flight.
                if (jsonObject.getString("response").contentEquals("success")) {

                    Global.saveItemGeofire(jsonObject.get("drive_id").toString(), "drives");
                    // Overwrites the stored drive data with an empty string once the save
                    // succeeds.
                    Global.saveToPreference(PayInActivity.this, "drivedata", "", "drivedata");
                    Global.goToClassWithData(PayInActivity.this, ThankYouActivity.class, jsonObject);
                    Global.UpdateCurrentUserData(PayInActivity.this,"balance",jsonObject.getString("balance"));
                    finish();


                } else {

                    // On failure the server's response text itself is shown to the user.
                    Toast.makeText(PayInActivity.this, jsonObject.getString("response"), Toast.LENGTH_LONG).show();
                }

            }else if (jsonObject.getString("type").contentEquals("updated_balance")) {

                        // The balance reply must carry response "true", not "success", before the
                        // drive is saved; any other value stops the chain without a message.
                        if(jsonObject.getString("response").contentEquals("true")) {

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("type", "savedrive");
                            params.put("orderid", order_id);
                            params.put("trxid", trx_id);
                            // The drive payload is the JSON string kept in the drivedata
                            // preference, sent as it is.
                            params.put("data",Global.getFromPreferences(PayInActivity.this,"drivedata","drivedata"));
                            sendApiRequest(params);
                        }

            }
        } catch (Exception e) {
            Timber.e(e.toString());
        }
    }
}
