/*
 * Hosts a WebView that either shows a bundled asset page or loads a remote URL and watches it for
 * an authorization code. onCreate reads url, title and action from the extras, then sets up the
 * toolbar and the WebView. The WebViewClient callbacks, sendApiRequest and apiResponse share the
 * Global loader: it starts at each page start and at each request, and stops when a page finishes
 * without a code, when a request completes or when a reply is handled.
 */
package dk.elvotia;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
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
import com.google.gson.JsonParser;

import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Shows the bundled terms page when action is "termscondition". Otherwise it loads url and checks each
 * finished page for a "code" query parameter, which it sends to the server to connect a Stripe
 * account.
 */
public class WebViewActivity extends AppCompatActivity {
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * These defaults apply only when the intent has no extras; when extras exist, all three fields
     * are overwritten, and any key missing from the bundle becomes null.
     */
    String url = "https://stripe.com/en-dk/connect-account/legal", title = "", action = "";
    @BindView(R.id.webView)
    WebView webView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.txtContentView)
    TextView txtContentView;
    @BindView(R.id.rootView)
    LinearLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.activity_web_view);

        ButterKnife.bind(this);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            url = b.getString("url");
            title = b.getString("title");
            action = b.getString("action");
        }
        initToolbar();
        initWebview();
    }

    private void initToolbar() {
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initWebview() {

        // The open call only checks that the asset can be opened and does not read it; an
        // IOException is printed and the page is loaded anyway.
        if(action.contentEquals("termscondition")){
            try {
                getResources().getAssets().open("terms&conditions_da.html");
            } catch (IOException e) {
                e.printStackTrace();
            }

            webView.loadUrl("file:///android_asset/terms&conditions_da.html");
        }else{
            // JavaScript is enabled only for the remote page, not for the bundled terms.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            Timber.v(url);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String newurl) {
                    Timber.v("url " + newurl);
                    Timber.v("title " + view.getTitle());

                    Uri uri = Uri.parse(newurl);

                    String authorizationCode = uri.getQueryParameter("code");

                    // The code must be non-null and longer than 5 characters; for example,
                    // "?code=abc" is ignored and only stops the loader, while a 6-character code
                    // is sent.
                    if (authorizationCode != null && authorizationCode.length() > 5) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("type", "connectStripeAccount");
                        params.put("code", authorizationCode);
                        params.put("userid", Global.getCurrentUserData(WebViewActivity.this, "id", false));
                        sendApiRequest(params);

                        // After the request is queued the WebView moves to a fixed page, and that
                        // page's finish runs this same code check.
                        webView.loadUrl("https://parcel-app.example/");
                    } else {
                        Global.stoploader();
                    }
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The loader starts for every page load, including redirects, and
                    // onPageFinished stops it when no code is found.
                    Global.loader(WebViewActivity.this, getString(R.string.loading));

                }
            });
        }

    }

    void sendApiRequest(HashMap<String, Object> params) {
        // The loader is shown here and again in doOnSubscribe below.
        Global.loader(this,getString(R.string.loading));
        Timber.v(params.toString());
        // The map is serialized to a JSON string and parsed back into the JsonElement that
        // normalapi takes.
        Disposable disposable = ApiClient.getApi().normalapi(new JsonParser().parse(new Gson().toJson(params)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(element -> apiResponse(element), t -> Global.parseCommError(this,t,rootView));
        mCompositeDisposable.add(disposable);
    }

    private void apiResponse(JsonElement respose) {
        Global.stoploader();
        try {
            Timber.v(respose.toString());
            JSONObject jsonObject = new JSONObject(respose.toString());
            Timber.v(jsonObject.toString());
            // Only connectStripeAccount replies are handled. Success stores stripe_bank_no, both
            // outcomes show the server's "msg", and any exception, including a missing key, is
            // only logged.
            if (jsonObject.getString("type").equals("connectStripeAccount")) {
                if (jsonObject.getString("status").equals("success")) {
                    Global.UpdateCurrentUserData(this,"stripe_bank_no",jsonObject.getString("stripe_bank_no"));
                    Global.AlertDialog(getString(R.string.congratulations),jsonObject.getString("msg"),this,true);
                } else {
                    Global.AlertDialog(getString(R.string.alert),jsonObject.getString("msg"),this,true);
                }
            }
        } catch (Exception e) {
            Timber.e(e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
