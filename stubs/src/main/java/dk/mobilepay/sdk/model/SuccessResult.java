// Stand-in for the MobilePay SDK's success result (the stand-in never produces one).
package dk.mobilepay.sdk.model;

import java.math.BigDecimal;

public class SuccessResult {
    private final String orderId;
    private final String transactionId;
    private final BigDecimal amountWithdrawnFromCard;

    public SuccessResult(String orderId, String transactionId, BigDecimal amountWithdrawnFromCard) {
        this.orderId = orderId;
        this.transactionId = transactionId;
        this.amountWithdrawnFromCard = amountWithdrawnFromCard;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public BigDecimal getAmountWithdrawnFromCard() {
        return amountWithdrawnFromCard;
    }
}
