/*
 * Base activity that, on creation, obtains a BillingUtil, asks it to load product prices and hands
 * the result to the subclass through the abstract onPricesLoaded hook; subclasses start a purchase
 * with launchPurchase. The billingUtil field is set only in onCreate, so launchPurchase must not
 * be called before onCreate has run.
 */
package app.calendar;

import kotlin.jvm.internal.Intrinsics;
import app.billing.BillingUtil;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

public abstract class BillingActivity extends AppCompatActivity {
    private BillingUtil billingUtil;

    protected abstract void onPricesLoaded(Map<String, BillingUtil.ProductPrice> mapPricesInApp, boolean oneTimeProductsOwned, Map<String, BillingUtil.ProductPrice> mapPricesSubscription, boolean subscriptionOwned);

    protected final void launchPurchase(BillingUtil.ProductPrice price, BillingUtil.PurchaseListener purchaseListener) {
        Intrinsics.checkNotNullParameter(price, "price");
        Intrinsics.checkNotNullParameter(purchaseListener, "purchaseListener");
        // When onCreate has not yet assigned the field, this throws
        // UninitializedPropertyAccessException rather than failing later with a
        // NullPointerException.
        BillingUtil billingUtil = this.billingUtil;
        if (billingUtil == null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingUtil");
            billingUtil = null;
        }
        billingUtil.launchPurchaseFlow(this, price, purchaseListener);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BillingUtil billingUtil = BillingUtil.Companion.getInstance(this);
        // Stored before loadPrices is called, so a purchase launched from inside the price
        // callback already finds the field set.
        this.billingUtil = billingUtil;
        if (billingUtil == null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingUtil");
            billingUtil = null;
        }
        billingUtil.loadPrices(new BillingUtil.PricesLoadedListener() {
            @Override
            public void onPricesLoaded(Map mapPricesInApp, boolean oneTimeProductsOwned, Map mapPricesSubscription, boolean subscriptionOwned) {
                // The listener receives raw Maps, rejects a null map with an exception, and passes
                // both maps unchanged to the subclass hook.
                Intrinsics.checkNotNullParameter(mapPricesInApp, "pricesInApp");
                Intrinsics.checkNotNullParameter(mapPricesSubscription, "pricesSubscription");
                BillingActivity.this.onPricesLoaded(mapPricesInApp, oneTimeProductsOwned, mapPricesSubscription, subscriptionOwned);

            }
        });
        super.onCreate(savedInstanceState);
    }
}
