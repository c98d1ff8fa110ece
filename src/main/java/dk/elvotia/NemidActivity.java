/*
 * Runs NemID verification in a WebView and reports the result to the server. onCreate loads the
 * verification page for the current user and exposes NEMIDScriptInterface to the page as HTMLOUT.
 * It also starts a timer whose ticks make the page hand its pid and err values to resultCallback.
 * A non-empty pid is sent as a "nemidverififcation" request. A "success" reply sets the user's
 * nemid_verified flag and moves on to PreviewDriveActivity or VerificationActivity. The timer is
 * cancelled on the first non-empty result and in onDestroy.
 */
package dk.elvotia;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class NemidActivity extends AppCompatActivity {
    private WebView webView;
    TextView loading;
    boolean loadingFinished = true;
    boolean redirect = false;
    private CountDownTimer countDownTimer;
    @BindView(R.id.rootView)
    LinearLayout rootView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.neidverification);
        ButterKnife.bind(this);

        webView = findViewById(R.id.webView1);
        // The loader stays up until onPageFinished below stops it.
        Global.loader(this, getString(R.string.loading));

        // JavaScript is needed both for the page and for the javascript: URLs the timer loads into
        // it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://nemid.verify-portal.example?userid=" + Global.getCurrentUserData(this, "id", false));


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Timber.v("url " + url);
                Timber.v("title " + view.getTitle());

                Global.stoploader();
            }
        });
        NEMIDScriptInterface scriptInterface = new NEMIDScriptInterface();
        // The name must match window.HTMLOUT in the polling script; only methods marked
        // @JavascriptInterface are reachable from the page.
        webView.addJavascriptInterface(scriptInterface, "HTMLOUT");
        // polls the page every second for its pid/err result, for up to ten minutes
        countDownTimer = new CountDownTimer(600000, 1000) {
            @Override
            public void onTick(long remainingTime) {
                // Until the page defines globals pid and err, this script throws a ReferenceError,
                // no callback happens, and the next tick simply tries again.
                webView.loadUrl("javascript:( function (){  window.HTMLOUT.resultCallback(pid,err); } ) ()");
            }

            // After ten minutes polling stops with no further action, leaving the page open.
            @Override
            public void onFinish() {
            }
        }.start();
        init();


    }

    private void init() {

        toolbar.setTitle(R.string.nemid_verify);
        setSupportActionBar(toolbar);
        // The up arrow this shows is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks from loading scripts into the WebView of a destroyed activity.
        countDownTimer.cancel();
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    /**
     * Being an inner class lets the callback reach countDownTimer and sendApiRequest of the
     * enclosing activity.
     */
    class NEMIDScriptInterface {


        @JavascriptInterface
        public void resultCallback(String pid, String err) {
            Timber.v("pid " + pid + " " + err);
            // Both values must be non-null and at least one non-empty: pid "" with err "" is
            // ignored and polling goes on, while pid "" with err "x" cancels polling and goes
            // straight to VerificationActivity without a server call.
            if ((pid != null && err != null) && (pid.length() > 0 || err.length() > 0)) {
                // a non-empty pid means the verification succeeded
                countDownTimer.cancel();
                if (pid.length() >
                        0) { // send to server

                    Map map = new HashMap();
                    map.put("type", "nemidverififcation");
                    map.put("pid", pid);
                    map.put("id", Global.getCurrentUserData(NemidActivity.this, "id", false));
                    sendApiRequest(map);

                } else { // just  redirect
                    Global.goToClass(NemidActivity.this, VerificationActivity.class);
                    finish();
                }

            }
        }
    }

    void sendApiRequest(Map map) {

        // Same request pipeline as elsewhere: io scheduler for the call, main thread for the
        // reply, loader shown on subscribe and stopped on completion.
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(map)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(NemidActivity.this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(this::apiResponse, e -> {
                    Global.parseCommError(NemidActivity.this, e, rootView);

                });
        mCompositeDisposable.add(disposable);

    }

    private void apiResponse(JsonElement response) {
        try {
            JSONObject reply = new JSONObject(response.toString());
            Object msg = reply.get("msg");
            // msg is compared as an Object, so only the string "success" matches. Any other reply
            // leaves the screen as is, and since the timer was already cancelled, no further
            // polling happens.
            if (msg.equals("success")) {
                Global.UpdateCurrentUserData(NemidActivity.this, "nemid_verified", "1");
                // When the flow began from "previewdrive", it returns there and resets Global.from
                // to "", so later verifications take the default path.
                if (Global.from != null && Global.from.equals("previewdrive")) {
                    Global.goToClass(NemidActivity.this,PreviewDriveActivity.class);
                    Global.from = "";
                    finish();
                    Global.stoploader();
                } else {
                    startActivity(new Intent(NemidActivity.this, VerificationActivity.class));
                    finish();
                }


            }

        } catch (JSONException e) {
            // A reply without "msg" ends up here and is only printed.
            e.printStackTrace();
        }

    }

}
