/*
 * Lets a signed-in user withdraw part of a stored balance, either to a bank account or through
 * Stripe Connect. Balance, bank_no, reg_no and stripe_bank_no come from Global's stored user data,
 * and initviews copies three of them into fields that the option dialog later checks. A tap on the
 * withdraw button runs the amount checks in withdraw. The dialog then either forwards to the
 * account or Stripe setup screens or posts a request through sendApiRequest. Every server reply
 * lands in apiResponse, which branches on its type, status and msg keys.
 */
package dk.elvotia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mindorks.paracamera.Camera;
import com.theartofdev.edmodo.cropper.CropImage;

import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

import timber.log.Timber;

public class WithdrawActivity extends AppCompatActivity {
    EditText etxtCardRegNo, etxtBankNo, etxtWithrawAmount;
    TextView txtBalance;
    LinearLayout withdrawLay, stripeLay;
    @BindView(R.id.withdrawbtn)
    TextView withdrawbtn;
    @BindView(R.id.btnStripeConnect)
    Button btnStripeConnect;
    @BindView(R.id.rootView)
    LinearLayout rootView;

    Boolean imageChoosen = false;

    Camera camera;
    private Bitmap bitmap;
    String fname, lname, dob, email, accNo;

    CheckBox chbTerms;

    Calendar myCalendar = Calendar.getInstance();
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * These are snapshots of stored user data, refreshed by initviews on each init call from
     * onCreate and again from onResume; the option dialog reads these fields rather than the
     * stored values.
     */
    private String bank_no = "";
    private String stripe_bank_no = "";
    private String reg_no = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.withdraw);
        ButterKnife.bind(this);


        etxtCardRegNo = findViewById(R.id.etxtCardRegNo);
        etxtBankNo = findViewById(R.id.etxtBankNo);
        txtBalance = findViewById(R.id.txtBalance);
        etxtWithrawAmount = findViewById(R.id.etxtWithrawAmount);
        withdrawLay = findViewById(R.id.withdrawLay);
        // init runs here and again in onResume, so on first start the stored values are read
        // twice.
        init();
        initEditText();
        initImage();

    }


    @OnClick(R.id.withdrawbtn)
    public void withdraw() {
        // An empty stored balance leaves nothing to compare against, so the method stops before
        // any parsing.
        if (Global.getCurrentUserData(this, "balance", false).equals("")) {
            Toast.makeText(this, getResources().getString(R.string.getwithdrawtxt2), Toast.LENGTH_SHORT).show();
            return;
        }

        if (etxtWithrawAmount.getText().toString().equals("")) {
            Toast.makeText(this, R.string.getwithdrawtxt3, Toast.LENGTH_SHORT).show();
            return;
        } else {

            if (!etxtWithrawAmount.getText().toString().equals("")) {

                // Both the stored balance and the typed amount must parse as doubles for this
                // comparison; an amount that is no number (a lone "." or "-") asks for an amount.
                try {
                    // Rejects an amount above the balance: with balance "100" and amount "150" it
                    // shows getwithdrawtxt1 and stops.
                    if ((Double.parseDouble(Global.getCurrentUserData(this, "balance", false)) < Double.parseDouble(etxtWithrawAmount.getText().toString()))) {
                        Toast.makeText(this, getResources().getString(R.string.getwithdrawtxt1), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (19 >= Double.parseDouble(etxtWithrawAmount.getText().toString())) {

                        // Amounts of 19 or less are refused, so "19" stops here while "20", with
                        // enough balance, goes on to the option dialog.
                        Toast.makeText(this, R.string.getwithdrawtxt3, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(this, R.string.getwithdrawtxt3, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Reached only when the amount parsed, is above 19 and is not above the balance.
        showwithrawoptions();
    }

    /**
     * Shows a two-item list where index 0 is the bank route and index 1 the Stripe route. Each
     * choice builds the same base params and reads the amount from the text field at tap time, not
     * at validation time.
     */
    private void showwithrawoptions() {
        String[] options ={"Withraw with Bank","Withdraw with Stripe"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select your prefered withdrawal option");
        builder.setCancelable(true);
        builder.setItems(options, (dialog, which) -> {

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("type", "withdraw");
            params.put("amount", etxtWithrawAmount.getText().toString());
            params.put("userid", Global.getCurrentUserData(this, "id", false));

            if (which == 0) {
                // A bank_no of "0" or a blank reg_no counts as missing bank details, so the user
                // is sent to AcountInformationActivity with Global.from set to "withdraw" and no
                // request is sent.
                if(bank_no.contentEquals("0") || reg_no.trim().contentEquals("")){
                    Global.goToClass(WithdrawActivity.this, AcountInformationActivity.class);
                    Global.from = "withdraw";
                    dialog.cancel();
                    return;
                }

                params.put("withrawtype","bank");

            }
            else{
                // An empty stripe_bank_no means no connected account yet, so the Stripe Connect
                // authorization page opens in WebViewActivity with action stripe_connect instead
                // of a request being sent.
                if(stripe_bank_no.contentEquals("")){
                    HashMap<String, String> extra = new HashMap<>();
                    extra.put("url","https://connect.stripe.com/express/oauth/authorize?response_type=code&client_id="+
                            Global.STRIPE_CLIENT_ID+"&scope=read_write&stripe_user[business_type]=individual");
                    extra.put("title","Stripe Connect");
                    extra.put("action", "stripe_connect");
                    Global.goToActivity(this, WebViewActivity.class, extra);
                    dialog.cancel();
                    return;

                }


            }
            // The Stripe route reaches here with no withrawtype key, so only the bank route tags
            // its request.
            sendApiRequest(params);
            dialog.cancel();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks the server for a connect_dashboard_url for the stored stripe_bank_no, and apiResponse
     * opens the returned URL in WebViewActivity. It sends the request whether or not
     * stripe_bank_no is set.
     */
    @OnClick(R.id.btnStripeConnect)
    public void showStripeConnect(){

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", "connect_dashboard_url");
        params.put("connectAcc", stripe_bank_no);
        params.put("userid", Global.getCurrentUserData(this, "id", false));
        sendApiRequest(params);
    }

    private void init() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because a toolbar was just set as the action bar;
        // the up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initviews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Camera.REQUEST_TAKE_PHOTO) {

            // Keeps the camera bitmap and marks an image as chosen; a null bitmap only raises a
            // toast.
            bitmap = camera.getCameraBitmap();
            imageChoosen = true;

            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), "Picture not taken!", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    // A successful crop replaces bitmap with the image at the returned URI, while
                    // a load failure is only printed and leaves the earlier bitmap in place.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), result.getUri());

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Select profile image again " + result.getError(), Toast.LENGTH_LONG).show();

            }

        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera's image file is deleted only when a Camera instance exists.
        if (camera != null) {
            camera.deleteImage();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        etxtCardRegNo.setText(Global.getCurrentUserData(this, "reg_no", false));
        etxtBankNo.setText(Global.getCurrentUserData(this, "bank_no", false));

        // With no registration number stored, the user is forwarded to AcountInformationActivity;
        // the rest of onResume still runs.
        if (Global.getCurrentUserData(this, "reg_no", false).equals("")) {
            Global.from = "withdraw";
            Global.goToClass(WithdrawActivity.this, AcountInformationActivity.class);

        }

        if (!Global.getCurrentUserData(this, "balance", false).equals("")) {
            // The stored string is shown as is with a kr suffix, so "250" becomes "250 kr".
            txtBalance.setText(Global.getCurrentUserData(this, "balance", false) + " kr");
        }

        // Re-reads stripe_bank_no, bank_no and reg_no so that values changed on the account or
        // Stripe screens reach the option dialog.
        init();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes the screen.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    private void initEditText() {
    }

    private void initviews(){
        stripe_bank_no = Global.getCurrentUserData(this, "stripe_bank_no", false);
        bank_no = Global.getCurrentUserData(this, "bank_no", false);
        reg_no = Global.getCurrentUserData(this, "reg_no", false);

        // Only a stripe_bank_no longer than five characters switches the button text; an empty
        // value keeps the layout's text.
        if(stripe_bank_no.length() >5 ){
            btnStripeConnect.setText(R.string.view_stripe_transaction);
        }
    }

    private void initImage() {
    }

    void sendApiRequest(HashMap<String, Object> params) {

        Timber.v(params.toString());
        // Gson serializes params, and the result is parsed back into a JsonElement for normalapi.
        // The call runs on the IO scheduler with results delivered on the main thread. The loader
        // appears on subscribe and stops on completion, while errors go to parseCommError with
        // rootView.
        Disposable disposable = ApiClient.getApi().normalapi(new JsonParser().parse(new Gson().toJson(params)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(WithdrawActivity.this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(jsonElement -> apiResponse(jsonElement), throwable -> Global.parseCommError(WithdrawActivity.this, throwable, rootView));

        // The subscription is held in mCompositeDisposable together with the others from this
        // screen.
        mCompositeDisposable.add(disposable);
    }

    private void apiResponse(JsonElement jsonElement) {
        try {
            Timber.v(jsonElement.toString());
            JSONObject reply = new JSONObject(jsonElement.toString());
            Timber.v(reply.toString());
            // The dashboard reply is handled first and returns, so its status never reaches the
            // later branches.
            if (reply.getString("type").equals("connect_dashboard_url")) {
                if (reply.getString("status").equals("success")) {
                    HashMap<String, String> extra = new HashMap<>();
                    extra.put("url",reply.getString("url"));
                    extra.put("title","Stripe Connect");
                    extra.put("action","stripe_connect");

                    Global.goToActivity(WithdrawActivity.this, WebViewActivity.class,extra);
                } else {

                    Toast.makeText(this, reply.getString("msg"), Toast.LENGTH_LONG).show();

                }
                return;

            }
            if (reply.getString("status").equals("success") && reply.getString("type").equals("stripe_account")) {
                // A stripe_account success stores the new account number and swaps withdrawLay in
                // for stripeLay.
                Global.UpdateCurrentUserData(this, "stripe_bank_no", reply.getString("stripe_bank_no"));
                withdrawLay.setVisibility(View.VISIBLE);
                stripeLay.setVisibility(View.GONE);
            } else {

                // Any other reply is judged by msg rather than status: msg "success" opens
                // ThankYouActivity with type withdraw and stores the returned balance, and
                // anything else is shown as a toast.
                if(reply.getString("msg").equals("success")){
                    Global.goToClassWithData(WithdrawActivity.this, ThankYouActivity.class, new JSONObject().put("type", "withdraw"));
                    Global.UpdateCurrentUserData(this, "balance", reply.getString("balance"));
                }else {

                    Toast.makeText(this, reply.getString("msg"), Toast.LENGTH_LONG).show();

                }
            }

        }catch (Exception e){
            // A missing key or a reply that is not a JSON object raises here and is only logged,
            // so the user sees nothing.
            Timber.e(e.toString());
        }
    }


}
