// Stand-in for the MobilePay SDK's country.
package dk.mobilepay.sdk;

public enum Country {
    DENMARK
}
