/*
 * Runs a card payment inside a WebView. It loads the server's card page for Global.total, then
 * polls the page once a second through a JavaScript bridge for its payment id and error. The first
 * usable answer sets done; a payment id is then credited to the user with an "updated_balance"
 * call. Each outcome ends the screen with a "success" or "fail" status in the extras, and
 * onDestroy stops the timer and drops any pending call.
 */
package dk.elvotia;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Pays Global.total by card on the server's card page, credits it with "updated_balance" and
 * returns the reply to PayInActivity (request code 456).
 */
public class CreditcardPaymentActivity extends AppCompatActivity {
    WebView webView;
    CountDownTimer countDownTimer;
    /**
     * Read and set only on the main thread; once true, later ticks still reach result but stop at
     * its guard.
     */
    boolean done;
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.neidverification);
        webView = findViewById(R.id.webView1);
        Global.loader(this, getString(R.string.loading));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Global.stoploader();
            }
        });
        webView.addJavascriptInterface(new CCScriptInterface(), "HTMLOUT");
        webView.loadUrl(Global.SERVER_URL + "ccpayment/cc.php?amount=" + Global.total);

        // Polls the page's pid and err globals every second for ten minutes.
        countDownTimer = new CountDownTimer(600000, 1000) {
            // Evaluates the page's pid and err and hands them to resultCallback; ticks keep firing
            // after done is set, so result does the filtering.
            public void onTick(long millisUntilFinished) {
                webView.loadUrl("javascript:( function (){  window.HTMLOUT.resultCallback(pid,err); } ) ()");
            }

            public void onFinish() {
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    /**
     * Exposed to the page as window.HTMLOUT. Bridge methods run on a background thread, so the
     * call moves to the UI thread, where done is kept.
     */
    public class CCScriptInterface {
        @JavascriptInterface
        public void resultCallback(String pid, String err) {
            runOnUiThread(() -> result(pid, err));
        }
    }

    /** pid is the page's payment id once the card is paid; an err without one means unpaid. */
    private void result(String pid, String err) {
        // && binds tighter than ||, so this returns while there is no id yet (null, "undefined",
        // "null") or while pid and err are both empty, and polling goes on. pid "" with err
        // "declined" passes and fails the payment; pid "12345" passes and is credited.
        if (done || pid == null || pid.equals("undefined") || pid.equals("null") || pid.isEmpty() && (err == null || err.isEmpty())) return;
        done = true;
        if (pid.isEmpty()) {
            finishWith("fail", "");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "updated_balance");
        params.put("user_id", Global.getCurrentUserData(this, "id", false));
        params.put("trxid", pid);
        // Built from the current epoch milliseconds and the user id, e.g. card_<millis>_42 for
        // user 42.
        params.put("orderid", "card_" + new Date().getTime() + "_" + Global.getCurrentUserData(this, "id", false));
        params.put("amount", Global.total);
        mCompositeDisposable.add(ApiClient.getApi().normalapi(new Gson().toJsonTree(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(this::apiResponse, e -> {
                    Global.parseCommError(this, e, webView);
                    finishWith("fail", "");
                }));
    }

    private void apiResponse(JsonElement response) {
        finishWith("success", response.toString());
    }

    private void finishWith(String status, String jsondata) {
        Intent data = new Intent();
        data.putExtra("action", "Card Payment");
        data.putExtra("status", status);
        data.putExtra("jsondata", jsondata);
        // RESULT_OK is set for both outcomes; the caller tells them apart by the "status" extra.
        setResult(RESULT_OK, data);
        finish();
    }
}
