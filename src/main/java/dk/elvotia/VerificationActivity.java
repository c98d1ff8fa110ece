/*
 * Lets the user verify phone and email by requesting a code and entering it in a dialog, and opens
 * NemidActivity for the third check. Each time the screen resumes it sends "checkverifications"
 * and marks confirmed items with the verified drawable, disables their rows and stores the flags
 * through Global.UpdateCurrentUserData. Every request goes through sendApiRequest, which posts the
 * parameter map as JSON and passes the reply to apiResponse on the main thread. apiResponse
 * branches on the reply's "type" and uses the dialog views that Verify creates.
 */
package dk.elvotia;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

public class VerificationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds every request subscription so onDestroy can dispose them and no reply reaches the
     * views after the activity is gone.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    @BindView(R.id.rootView)
    RelativeLayout rootView;
    TextView verifyphone, verifyemail, verifyidpallet;
    ImageView phone_verified, appalet_verified, email_verified;
    private Button requestverifybtn, verifybtn;
    private EditText enter_code;
    /**
     * Recreated on each Verify call; enter_code, verifybtn and requestverifybtn always point at
     * the views of the most recent dialog, which apiResponse changes.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.verification);

        ButterKnife.bind(this);


        init();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.verificationtitxtx));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initviews();
    }

    private void initviews() {
        verifyphone = findViewById(R.id.verifyphone);
        phone_verified = findViewById(R.id.phone_verified);
        verifyemail = findViewById(R.id.verifyemail);
        email_verified = findViewById(R.id.email_verified);
        verifyidpallet = findViewById(R.id.verifyidpallet);
        appalet_verified = findViewById(R.id.appalet_verified);
        verifyphone.setOnClickListener(this);
        verifyemail.setOnClickListener(this);
        verifyidpallet.setOnClickListener(this);

        TextView nemidtxtv = findViewById(R.id.nemidtxtv);
        // The null check comes first because Global.from may be unset; the label appears only when
        // from is "previewdrive".
        if (Global.from != null && Global.from.equals("previewdrive")) {
            nemidtxtv.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.verifyemail) {

            // Verify builds and shows the dialog and assigns the dialog fields first. If a code
            // was already sent earlier (emailcode_sent is "1"), the new dialog then switches
            // straight to code-entry mode.
            Verify("email");
            if (Global.getCurrentUserData(this, "emailcode_sent", false).equals("1")) {

                dialog.setTitle(getResources().getString(R.string.codetxt));
                verifybtn.setVisibility(View.VISIBLE);
                enter_code.setVisibility(View.VISIBLE);
                // In code-entry mode the request button stays visible but is relabelled, so it can
                // be used to resend the code.
                requestverifybtn.setText("Send Code");

            }
        }
        if (v.getId() == R.id.verifyphone) {
            Verify("phone");
            if (Global.getCurrentUserData(this, "phonecode_sent", false).equals("1")) {
                dialog.setTitle(getResources().getString(R.string.verifynumtxt));
                verifybtn.setVisibility(View.VISIBLE);
                enter_code.setVisibility(View.VISIBLE);
                requestverifybtn.setText("Send Code");
            }
        }
        if (v.getId() == R.id.verifyidpallet) {
            // The third row does not use the code dialog; it only offers to open NemidActivity.
            showNemIdDialogue();
        }
    }

    private void showNemIdDialogue() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("");
        alertDialogBuilder.setMessage(getString(R.string.nemid_desc));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok),
                (di, i) -> {
                    startActivity(new Intent(this,NemidActivity.class));
                    di.cancel();
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel_txt),
                (di, i) -> di.cancel());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    @Override
    protected void onResume() {
        // Runs on first display and again after returning from NemidActivity or any other screen,
        // so the ticks follow the server's current state.
        super.onResume();
        HashMap<String, String> param = new HashMap<>();
        param.put("type", "checkverifications");
        param.put("id", Global.getCurrentUserData(this, "id", false));
        sendApiRequest(param);
    }

    public void Verify(String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Any type other than "phone" gets the email title.
        if (type.equals("phone")) {
            builder.setTitle(getString(R.string.verify_phone));
        } else {
            builder.setTitle(getString(R.string.verify_email));
        }

        View view = getLayoutInflater().inflate(R.layout.veridialog, null);
        builder.setView(view);
        dialog = builder.create();

        enter_code = view.findViewById(R.id.verificationcode);
        verifybtn = view.findViewById(R.id.verifybtn);
        requestverifybtn = view.findViewById(R.id.requestverifybtn);

        // The "appalet" type hides the request button, leaving only code entry.
        if (type.contentEquals("appalet")) {
            requestverifybtn.setVisibility(View.GONE);
        }

        requestverifybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the type to the request name: phone becomes sendphoneverificationcode,
                // email becomes sendemailverificationcode, and any other type becomes an empty
                // string.
                String apiRequestType = type.equals("phone") ? "sendphoneverificationcode" : "";
                apiRequestType = type.equals("email") ? "sendemailverificationcode" : apiRequestType;
                HashMap<String, String> param = new HashMap<>();
                param.put("type", apiRequestType);
                param.put("action", type);
                param.put("id", Global.getCurrentUserData(VerificationActivity.this, "id", false));
                sendApiRequest(param);
            }
        });
        verifybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code shows an inline error on the field and sends nothing.
                if (enter_code.getText().toString().contentEquals("")) {
                    enter_code.setError("Code can't be empty");
                } else {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("type", "verification");
                    // The reply echoes "action", which apiResponse uses to decide which flag and
                    // row to update.
                    param.put("action", type);
                    param.put("code", enter_code.getText().toString());
                    param.put("id", Global.getCurrentUserData(VerificationActivity.this, "id", false));
                    sendApiRequest(param);
                }
            }
        });

        dialog.show();
    }

    void sendApiRequest(Map params) {
        // Gson turns the map into a JSON tree; the call runs on the io scheduler and the reply is
        // handled on the main thread. The loader is shown on subscribe and stopped on completion,
        // and errors go to parseCommError.
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(element -> apiResponse(element), t -> Global.parseCommError(this, t, rootView));
        mCompositeDisposable.add(disposable);
    }

    @Override
    protected void onDestroy() {
        // clear() disposes every request still in flight.
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    private void apiResponse(JsonElement element) {
        try {
            JSONObject jsonObject = new JSONObject(element.toString());
            // Expects all three keys; a missing key throws, skips the checks after it and is only
            // logged below. The server's "phonenumber_verified" is stored locally as
            // "phone_verified".
            if (jsonObject.getString("type").equals("checkverifications")) {
                if (jsonObject.getString("email_verified").equals("1")) {
                    email_verified.setImageDrawable(getResources().getDrawable(R.drawable.verfified));
                    verifyemail.setEnabled(false);
                    Global.UpdateCurrentUserData(this, "email_verified", "1");
                }

                if (jsonObject.getString("phonenumber_verified").equals("1")) {
                    phone_verified.setImageDrawable(getResources().getDrawable(R.drawable.verfified));

                    verifyphone.setEnabled(false);
                    Global.UpdateCurrentUserData(this, "phone_verified", "1");
                }

                if (jsonObject.getString("nemid_verified").equals("1")) {
                    appalet_verified.setImageDrawable(getResources().getDrawable(R.drawable.verfified));

                    verifyidpallet.setEnabled(false);
                    Global.UpdateCurrentUserData(this, "nemid_verified", "1");
                }
            } else {
                if (jsonObject.getString("type").equals("verification")) {
                    if (jsonObject.getString("msg").equals("success")) {
                        // Stores action + "_verified"; for example, action "email" gives
                        // "email_verified", the same key the checkverifications branch writes.
                        Global.UpdateCurrentUserData(this, jsonObject.getString("action") + "_verified", "1");
                        if (jsonObject.getString("action").equals("phone")) {
                            Global.AlertDialog(getString(R.string.success), getString(R.string.phone_verified), this);
                            verifyphone.setEnabled(false);
                            phone_verified.setImageDrawable(getResources().getDrawable(R.drawable.verfified));
                        }
                        if (jsonObject.getString("action").equals("email")) {
                            Global.AlertDialog(getString(R.string.success), getString(R.string.email_verified), this);
                            verifyemail.setEnabled(false);
                            email_verified.setImageDrawable(getResources().getDrawable(R.drawable.verfified));
                        }
                        // The dialog closes only on success; after a failed code it stays open so
                        // the user can try again.
                        dialog.dismiss();
                    } else {
                        // The failure text starts with the action, for example "phone " followed
                        // by the verificationfailed string.
                        Global.AlertDialog("", jsonObject.getString("action") + " " + getResources().getString(R.string.verificationfailed), this);
                    }
                } else {
                    // Any other reply type is handled as the answer to a send-code request.
                    if (jsonObject.getString("msg").equals("success")) {
                        // After a code is sent, the dialog switches to entry mode and hides the
                        // request button.
                        enter_code.setVisibility(View.VISIBLE);
                        requestverifybtn.setVisibility(View.GONE);
                        verifybtn.setVisibility(View.VISIBLE);
                        if (jsonObject.getString("type").equals("sendphoneverificationcode")) {
                            // This stored flag makes onClick open the next dialog directly in
                            // code-entry mode.
                            Global.UpdateCurrentUserData(this, "phonecode_sent", "1");
                            Global.AlertDialog(getString(R.string.success), getResources().getString(R.string.checkphonetxt), this);
                        } else if (jsonObject.getString("type").equals("sendemailverificationcode")) {
                            Global.UpdateCurrentUserData(this, "emailcode_sent", "1");
                            Global.AlertDialog(getString(R.string.success), getResources().getString(R.string.checkemailtxt), this);
                        }
                    }else {
                        // On failure the server's "reason" is shown and the dialog is closed.
                        Global.AlertDialog("", jsonObject.getString("reason"), this);
                        dialog.dismiss();
                    }
                }
            }
        } catch (JSONException e) {
            Timber.e(e.getMessage());
        }
    }
}
