/*
 * Hosts a card payment page in a WebView and polls it for a result through a JavaScript bridge. A
 * loader covers the first ten seconds of page load. A second timer then asks the page once a
 * second for its pid and err values.
 */
package dk.elvotia;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import dk.elvotia.helper.Global;

import timber.log.Timber;

public class CreditcardDepositActivity extends AppCompatActivity {
    WebView webView;
    CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.neidverification);
        ButterKnife.bind(this);
        webView = findViewById(R.id.webView1);
        Global.loader(this, getString(R.string.loading));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(Global.SERVER_URL + "ccpayment/cc.php");
        // Hides the loader after 10000 ms. Its ticks do nothing.
        countDownTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Global.stoploader();
            }
        }.start();

        CCScriptInterface ccsi = new CCScriptInterface();
        webView.addJavascriptInterface(ccsi, "HTMLOUT");

        // Polls the payment page every second, passing its result back through HTMLOUT
        countDownTimer = new CountDownTimer(600000, 1000) {
            // Over the 600000 ms window at 1000 ms steps this runs about 600 times. Each run
            // evaluates the page's pid and err globals and passes them to resultCallback.
            public void onTick(long millisUntilFinished) {
                webView.loadUrl("javascript:( function (){  window.HTMLOUT.resultCallback(pid,err); } ) ()");
            }

            public void onFinish() {
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // The field was reassigned to the polling timer, so only that timer is cancelled here. The
        // 10-second timer runs to its end.
        countDownTimer.cancel();
        super.onDestroy();
    }

    class CCScriptInterface {
        @JavascriptInterface
        public void resultCallback(String pid, String err) {

        }

    }

}
