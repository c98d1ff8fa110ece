// Stand-in for the MobilePay SDK: the app is never installed and no payment is ever made.
package dk.mobilepay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dk.mobilepay.sdk.model.FailureResult;
import dk.mobilepay.sdk.model.Payment;

public class MobilePay {
    private static final MobilePay INSTANCE = new MobilePay();
    private String merchantId;
    private Country country;

    public static MobilePay getInstance() {
        return INSTANCE;
    }

    public void init(String merchantId, Country country) {
        this.merchantId = merchantId;
        this.country = country;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public Country getCountry() {
        return country;
    }

    public boolean isMobilePayInstalled(Context context) {
        return false;
    }

    public Intent createPaymentIntent(Payment payment) {
        return new Intent("dk.mobilepay.sdk.PAYMENT").putExtra("orderid", payment.getOrderId())
                .putExtra("price", String.valueOf(payment.getProductPrice()));
    }

    public Intent createDownloadMobilePayIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dk.danskebank.mobilepay"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public void handleResult(int resultCode, Intent data, ResultCallback callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel(data == null ? null : data.getStringExtra("orderid"));
        } else {
            callback.onFailure(new FailureResult("MobilePay is not available"));
        }
    }
}
