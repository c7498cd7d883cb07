// STAND-IN for Google Play Billing (com.android.billingclient.api and its Kotlin extensions), which no
// registry here serves. The billing service is not rebuilt: this client connects at once, offers each
// product asked for at one price, and answers every purchase query and purchase flow as unpaid (no
// purchases; the flow ends "user cancelled"). Only a test's own call to completePurchaseForTest makes
// it report a purchase. Just the members that app.billing calls, in the real API's names.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int)

class Purchase internal constructor(val products: List<String>, val purchaseToken: String, internal val productType: String) {
	/**
	 * Every purchase reports PURCHASED in this stub, whereas the real Purchase can also report
	 * PENDING.
	 */
	val purchaseState: Int = PurchaseState.PURCHASED
	var isAcknowledged: Boolean = false
		internal set

	object PurchaseState {
		const val PURCHASED = 1
	}
}

class ProductDetails internal constructor(val productId: String, productType: String) {
	class OneTimePurchaseOfferDetails(val formattedPrice: String)
	class PricingPhase(val formattedPrice: String)
	class PricingPhases(val pricingPhaseList: List<PricingPhase>)
	class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

	val oneTimePurchaseOfferDetails = if (productType == "inapp") OneTimePurchaseOfferDetails(PRICE) else null
	val subscriptionOfferDetails = if (productType == "subs")
		listOf(SubscriptionOfferDetails("offer-$productId", PricingPhases(listOf(PricingPhase(PRICE))))) else null

	private companion object {
		const val PRICE = "$1.99"
	}
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

fun interface PurchasesUpdatedListener {
	fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface AcknowledgePurchaseResponseListener {
	fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

interface BillingClientStateListener {
	fun onBillingServiceDisconnected()
	fun onBillingSetupFinished(billingResult: BillingResult)
}

class PendingPurchasesParams private constructor() {
	class Builder {
		fun enableOneTimeProducts() = this
		fun build() = PendingPurchasesParams()
	}

	companion object {
		fun newBuilder() = Builder()
	}
}

class QueryProductDetailsParams private constructor(val products: List<Product>) {
	class Product private constructor(val productId: String, val productType: String) {
		class Builder {
			private var productId = ""
			private var productType = ""
			fun setProductId(productId: String) = apply { this.productId = productId }
			fun setProductType(productType: String) = apply { this.productType = productType }
			fun build() = Product(productId, productType)
		}

		companion object {
			fun newBuilder() = Builder()
		}
	}

	class Builder {
		private var products = listOf<Product>()
		fun setProductList(products: List<Product>) = apply { this.products = products }
		fun build() = QueryProductDetailsParams(products)
	}

	companion object {
		fun newBuilder() = Builder()
	}
}

class QueryPurchasesParams private constructor(val productType: String) {
	class Builder {
		private var productType = ""
		fun setProductType(productType: String) = apply { this.productType = productType }
		fun build() = QueryPurchasesParams(productType)
	}

	companion object {
		fun newBuilder() = Builder()
	}
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
	class Builder {
		private var purchaseToken = ""
		fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
		fun build() = AcknowledgePurchaseParams(purchaseToken)
	}

	companion object {
		fun newBuilder() = Builder()
	}
}

class BillingFlowParams private constructor() {
	class ProductDetailsParams private constructor() {
		class Builder {
			fun setProductDetails(productDetails: ProductDetails) = this
			fun setOfferToken(offerToken: String) = this
			fun build() = ProductDetailsParams()
		}

		companion object {
			fun newBuilder() = Builder()
		}
	}

	class SubscriptionUpdateParams private constructor() {
		class Builder {
			fun setOldPurchaseToken(purchaseToken: String) = this
			fun build() = SubscriptionUpdateParams()
		}

		companion object {
			fun newBuilder() = Builder()
		}
	}

	class Builder {
		fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = this
		fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = this
		fun build() = BillingFlowParams()
	}

	companion object {
		fun newBuilder() = Builder()
	}
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
	object BillingResponseCode {
		const val OK = 0
		const val USER_CANCELED = 1
	}

	var isReady: Boolean = false
		private set

	class Builder(private val context: Context) {
		private var listener: PurchasesUpdatedListener? = null
		fun enablePendingPurchases(params: PendingPurchasesParams) = this
		fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
		fun build() = BillingClient(listener).also { lastClient = it }
	}

	fun startConnection(listener: BillingClientStateListener) {
		isReady = true
		listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
	}

	fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
		listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
		return BillingResult(BillingResponseCode.OK)
	}

	/**
	 * This stub answers at once on the caller's thread, with OK whatever the token. The real
	 * client answers through the listener after calling the Play service.
	 */
	fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
		synchronized(purchases) { purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true } }
		listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
	}

	internal fun purchasesOfType(productType: String) =
		synchronized(purchases) { purchases.filter { it.productType == productType } }

	companion object {
		private val purchases = mutableListOf<Purchase>()
		private var lastClient: BillingClient? = null

		fun newBuilder(context: Context) = Builder(context)

		/** Test hook, the only way to a purchase: the product counts as bought and the listener hears of it. */
		fun completePurchaseForTest(productId: String, productType: String = "inapp") {
			val purchase = Purchase(listOf(productId), "token-$productId-${purchases.size}", productType)
			synchronized(purchases) { purchases.add(purchase) }
			lastClient?.listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
		}
	}
}

/**
 * This stub offers details for every product asked for, whereas the real call returns only
 * products set up in Play.
 */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) = ProductDetailsResult(
	BillingResult(BillingClient.BillingResponseCode.OK),
	params.products.map { ProductDetails(it.productId, it.productType) })

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) =
	PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK), purchasesOfType(params.productType))
