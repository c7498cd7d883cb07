/*
 * Instances come only from the two factories, which fix pricingPhase; the one-time factory does
 * not read its offer, and the subscription factory throws NoSuchElementException when the offer
 * lists no pricing phase.
 */
package app.billing

import com.android.billingclient.api.ProductDetails

/**
 * The offer a price came from: a subscription offer's first pricing phase, or none for a one-time
 * product (which then needs no offer token in the purchase flow).
 */
class PriceDetails private constructor(val pricingPhase: ProductDetails.PricingPhase?) {
	companion object {
		fun fromOneTimeOffer(offer: ProductDetails.OneTimePurchaseOfferDetails) = PriceDetails(null)

		fun fromSubscriptionOffer(offer: ProductDetails.SubscriptionOfferDetails) =
			PriceDetails(offer.pricingPhases.pricingPhaseList.first())
	}
}
