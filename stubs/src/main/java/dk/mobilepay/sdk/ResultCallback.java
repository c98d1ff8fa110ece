// Stand-in for the MobilePay SDK's payment result callback.
package dk.mobilepay.sdk;

import dk.mobilepay.sdk.model.FailureResult;
import dk.mobilepay.sdk.model.SuccessResult;

public interface ResultCallback {
    void onSuccess(SuccessResult result);

    void onFailure(FailureResult result);

    void onCancel(String orderId);
}
