package app.calendar;

import F1.k_2;
import app.billing.BillingUtil;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

public abstract class BillingActivity extends AppCompatActivity {
    private BillingUtil billingUtil;

    /**
     * Implemented by subclasses and called from the loadPrices listener with both price maps and
     * both ownership flags.
     */
    protected abstract void onPricesLoaded(Map mapPricesInApp, boolean oneTimeProductsOwned, Map mapPricesSubscription, boolean subscriptionOwned);

    /**
     * Only valid after onCreate has assigned billingUtil; before that the field is null.
     */
    protected final void launchPurchase(BillingUtil.ProductPrice price, BillingUtil.PurchaseListener purchaseListener) {
        k_2.e(price, "price");
        k_2.e(purchaseListener, "purchaseListener");
        BillingUtil billingUtil = this.billingUtil;
        if (billingUtil == null) {
            k_2.n("billingUtil");
            billingUtil = null;
        }
        billingUtil.launchPurchaseFlow(this, price, purchaseListener);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BillingUtil billingUtil = BillingUtil.Companion.getInstance(this);
        this.billingUtil = billingUtil;
        if (billingUtil == null) {
            k_2.n("billingUtil");
            billingUtil = null;
        }
        // The listener is registered before super.onCreate. If prices arrive early, a subclass's
        // onPricesLoaded cannot rely on its own onCreate setup having run.
        billingUtil.loadPrices(new BillingUtil.PricesLoadedListener() {
            @Override
            public void onPricesLoaded(Map mapPricesInApp, boolean oneTimeProductsOwned, Map mapPricesSubscription, boolean subscriptionOwned) {
                k_2.e(mapPricesInApp, "pricesInApp");
                k_2.e(mapPricesSubscription, "pricesSubscription");
                BillingActivity.this.onPricesLoaded(mapPricesInApp, oneTimeProductsOwned, mapPricesSubscription, subscriptionOwned);

            }
        });
        super.onCreate(savedInstanceState);
    }
}
