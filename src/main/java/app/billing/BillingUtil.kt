/*
 * Wraps the Play Billing client as one shared instance: construction starts a connection, and once
 * setup finishes it caches existing purchases and then product details. billingReady opens after
 * the purchases are cached and productsReady after the products. checkPurchased blocks a worker
 * thread on billingReady and answers from the cached purchases, while loadPrices blocks a
 * coroutine on productsReady and turns product details into ProductPrice entries.
 * launchPurchaseFlow records the listener and product id that onPurchasesUpdated later uses to
 * report the result, acknowledge new purchases and refresh the cache. Every listener callback is
 * posted to the main looper.
 */
package app.billing

import android.app.Activity
import android.content.Context
import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper
import app.calendar.PrefKeys
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Wrapper class for billing library.
 * It uses billingReady and productsReady to wait for some completion. For example all calls
 * to billingClient methods must be done after continuation of [runWhenReady].
 * loadPrices must wait for productsReady.
 * checkPurchased must wait for billingReady.
 * It stores user purchases and sku products queried during initialization.
 */
class BillingUtil private constructor(
	context: Context,
	private val inAppSkus: Array<String>,
	private val subsSkus: Array<String>
) : PurchasesUpdatedListener {
	/**
	 * Carries listener callbacks to the main thread, because the queries run on worker threads or
	 * coroutines.
	 */
	private val handler = Handler(Looper.getMainLooper())
	/**
	 * Opened once the purchases are cached, or right away when setup fails; it is never closed, so
	 * later block calls return at once.
	 */
	private val billingReady = ConditionVariable()
	/**
	 * Opened after both product detail queries finish, or right away when setup fails.
	 */
	private val productsReady = ConditionVariable()
	private var billingResponseCode: Int = 0
	/**
	 * Cached purchase results per product type; they stay null until setup succeeds and are
	 * replaced after each purchase update.
	 */
	private var subsPurchases: PurchasesResult? = null
	private var inAppPurchases: PurchasesResult? = null
	/**
	 * Product details per type; they stay null when setup fails or the matching SKU array is
	 * empty, and loadPrices turns that into an empty map with no failure flag.
	 */
	private var inAppProducts: ProductDetailsResult? = null
	private var subsProducts: ProductDetailsResult? = null
	/**
	 * Built with this object as the purchases listener, so every purchase outcome arrives in
	 * onPurchasesUpdated.
	 */
	private var billingClient: BillingClient = BillingClient
		.newBuilder(context)
		.enablePendingPurchases(
			PendingPurchasesParams.newBuilder()
				.enableOneTimeProducts()
				.build()
		)
		.setListener(this)
		.build()

	/**
	 * Set by launchPurchaseFlow just before the billing dialog opens; onPurchasesUpdated reports
	 * to it and uses pendingSku to decide success.
	 */
	private var purchaseListener: PurchaseListener? = null
	private var pendingSku: String? = null

	init {
		// The connection starts during construction, so setup may finish and fill the caches
		// before any public method is called.
		runWhenReady(this::onSetupFinished)
	}

	/**
	 * sku holds the product-type string the billing queries take, so type.sku can go straight into
	 * QueryPurchasesParams.
	 */
	enum class PurchaseType(val sku: String) {
		INAPP("inapp"), SUBS("subs")
	}

	/**
	 * One priced product; collectPrices sets purchased when a purchased entry lists this product
	 * id.
	 */
	class ProductPrice(
		val price: String,
		private val priceDetails: PriceDetails,
		val productDetails: ProductDetails
	) {
		var purchased: Boolean = false

		/**
		 * launchPurchaseFlow uses this to decide whether to attach the first subscription offer
		 * token.
		 */
		fun hasPricingPhase(): Boolean {
			return priceDetails.pricingPhase !== null
		}
	}

	/**
	 * success is true for an owned or just-bought product, false when it is not owned or the
	 * purchase did not match, and null when the purchase query failed.
	 */
	fun interface PurchaseListener {
		fun onPurchased(success: Boolean?, purchase: Purchase?)
	}

	/**
	 * A failed flag is true only when a query was sent and its result is missing or not OK; a
	 * skipped query gives an empty map and false.
	 */
	fun interface PricesLoadedListener {
		fun onPricesLoaded(
			inAppPrices: Map<String, ProductPrice>,
			inAppFailed: Boolean,
			subsPrices: Map<String, ProductPrice>,
			subsFailed: Boolean,
		)
	}

	/**
	 * Returns at once; the query runs on a new thread because it may block until billing setup
	 * ends.
	 */
	fun checkPurchased(purchasedListener: PurchaseListener, type: PurchaseType, vararg purchaseSkus: String) {
		thread {
			queryPurchasedSkus(purchaseSkus, this, type, purchasedListener)
		}
	}

	/**
	 * util is always this instance here. Every matching purchase posts its own onPurchased(true,
	 * ...), so two owned purchases that each hold a listed SKU give two calls; break only leaves
	 * the inner SKU loop.
	 */
	private fun queryPurchasedSkus(skus: Array<out String>, util: BillingUtil, type: PurchaseType, listener: PurchaseListener) {
		println("BillingUtil.isPurchased: " + skus.joinToString(", "))
		// Waits for the cached purchases; after a failed setup the cache stays null, so the error
		// branch runs.
		util.billingReady.block()
		println("BillingUtil.isPurchased2: " + skus.joinToString (", "))

		val purchases = when (type) {
			PurchaseType.INAPP -> util.inAppPurchases
			PurchaseType.SUBS -> util.subsPurchases
		}
		if (purchases !== null) {
			val result = purchases.billingResult
			if (result !== null && result.responseCode === 0) {
				var found = false
				for (purchase in purchases.purchasesList) {
					for (sku in skus) {
						if (purchase.purchaseState === 1 && purchase.products.contains(sku)) {
							util.handler.post { notifyPurchased(listener, purchase) }
							found = true
							break
						}
					}
				}
				// One negative answer is posted when nothing matched, including when the purchase
				// list is empty.
				if (!found) {
					util.handler.post { notifyNotPurchased(listener) }
				}
				println("BillingUtil.isPurchased3: " + found.toString())
				return
			}
		}
		// Reached when the cache is null after a failed setup, or when the cached query did not
		// return OK.
		util.handler.post { notifyError(listener) }
	}

	private fun notifyPurchased(listener: PurchaseListener, purchase: Purchase) {
		listener.onPurchased(true, purchase)
	}

	private fun notifyNotPurchased(listener: PurchaseListener) {
		listener.onPurchased(false, null)
	}

	private fun notifyError(listener: PurchaseListener) {
		listener.onPurchased(null, null)
	}

	/**
	 * Subscriptions are queried before one-time products; the fields are replaced even when a
	 * query fails, so checkPurchased then reports an error.
	 */
	private suspend fun queryAllPurchases(client: BillingClient): Unit {
		println("BillingUtil.onBillingSetupFinished loading purchases")
		val subsParams = QueryPurchasesParams.newBuilder().setProductType("subs").build()
		subsPurchases = client.queryPurchasesAsync(subsParams)

		val inAppParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build()
		inAppPurchases = client.queryPurchasesAsync(inAppParams)
	}

	// the acknowledge result is not used
	private fun ignoreResult(result: BillingResult) {
	}

	/**
	 * runBlocking holds the connection callback's thread until both product queries finish.
	 * billingReady opens before the products load, so purchase checks need not wait for prices.
	 */
	private fun onSetupFinished(client: BillingClient?, responseCode: Int) {
		billingResponseCode = responseCode
		if (client !== null && responseCode === 0) {
			runBlocking {
				queryAllPurchases(client)
				billingReady.open()

				println("BillingUtil.onBillingSetupFinished loading products IAP")
				if (inAppSkus.isNotEmpty()) {
					val builder = QueryProductDetailsParams.newBuilder()
					// Each SKU becomes one inapp product entry, and all of them go into a single
					// details query.
					val list = inAppSkus.map {
						QueryProductDetailsParams.Product.newBuilder()
							.setProductId(it)
							.setProductType("inapp")
							.build()
					}
					val params = builder.setProductList(list).build()
					inAppProducts = client.queryProductDetails(params)
				}
				println("BillingUtil.onBillingSetupFinished loading products Subs")
				if (subsSkus.isNotEmpty()) {
					val builder = QueryProductDetailsParams.newBuilder()
					val list = subsSkus.map {
						QueryProductDetailsParams.Product.newBuilder()
							.setProductId(it)
							.setProductType("subs")
							.build()
					}
					val params = builder.setProductList(list).build()
					subsProducts = client.queryProductDetails(params)
				}
				println("BillingUtil.onBillingSetupFinished loaded products")
				productsReady.open()
			}
		} else {
			// On failure both gates open with the caches left null, so waiting callers go on and
			// see no data.
			billingReady.open()
			productsReady.open()
		}
	}

	/**
	 * Maps product id to price. One-time products use their one-time offer; subscriptions use the
	 * first offer and its first pricing phase, so a trial phase followed by a monthly phase gives
	 * the trial's price text. Products without the matching kind of offer are left out. A fresh
	 * purchase query then flags the owned entries; if that query fails, every flag stays false.
	 */
	private suspend fun collectPrices(productsResult: ProductDetailsResult, type: PurchaseType): Map<String, ProductPrice> {
		val result = HashMap<String, ProductPrice>()
		productsResult.productDetailsList?.forEach { product ->
			when (type) {
				PurchaseType.INAPP -> {
					val offer = product.oneTimePurchaseOfferDetails
					if (offer !== null) {
						val productId = product.productId // get productId
						val formattedPrice = offer.formattedPrice // get price text
						val details = PriceDetails.fromOneTimeOffer(offer)
						result.put(productId, ProductPrice(formattedPrice, details, product))
					}
				}
				PurchaseType.SUBS -> {
					val offers = product.subscriptionOfferDetails
					if (offers !== null) {
						val productId = product.productId
						val phases = offers.first().pricingPhases.pricingPhaseList
						val formattedPrice = phases.first().formattedPrice // get price text
						val details = PriceDetails.fromSubscriptionOffer(offers.first())

						result.put(productId, ProductPrice(formattedPrice, details, product))
					}
				}
			}
		}
		// Queries live instead of reading the cache, so purchases made since setup count too.
		val params = QueryPurchasesParams.newBuilder().setProductType(type.sku).build()
		val purchasesResult = billingClient.queryPurchasesAsync(params)
		if (purchasesResult.billingResult.responseCode === 0) {
			for (purchase in purchasesResult.purchasesList) {
				if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED)
					continue
				for (sku in purchase.products) {
					// Ids with no priced entry, such as products outside the SKU arrays, are
					// ignored.
					result[sku]?.purchased = true
				}
			}
		}
		return result
	}

	/**
	 * Runs in a GlobalScope coroutine and posts the results to the main thread.
	 */
	fun loadPrices(pricesLoadedListener: PricesLoadedListener) {
		GlobalScope.launch {
			productsReady.block()// TODO think of this potential infinite wait. Maybe should return with empty results.
			val inAppPrices = inAppProducts?.let {
				collectPrices(it, PurchaseType.INAPP)
			}
			val subsPrices = subsProducts?.let {
				collectPrices(it, PurchaseType.SUBS)
			}
			// Failure means a query was sent but returned no OK result; a null product cache
			// counts as not failed.
			val inAppFailed = inAppProducts?.let {
				val result = it.billingResult
				!(result !== null && result.responseCode == BillingClient.BillingResponseCode.OK)
			} ?: false

			val subsFailed = subsProducts?.let {
				val result = it.billingResult
				!(result !== null && result.responseCode == BillingClient.BillingResponseCode.OK)
			} ?: false
			handler.post { pricesLoadedListener
				.onPricesLoaded(inAppPrices ?: emptyMap(), inAppFailed, subsPrices ?: emptyMap(), subsFailed) }
		}
	}

	/**
	 * Runs on the main dispatcher, where launchBillingFlow is called with the activity.
	 */
	fun launchPurchaseFlow(activity: Activity, price: ProductPrice, purchaseListener: PurchaseListener) {
		GlobalScope.launch(Dispatchers.Main) {
			// Fix me: delete this
			val purchasesResult = billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build())
			// When any subscription is owned, the first listed purchase's token is passed as the
			// old purchase, which turns the flow into a subscription replacement.
			val purchase = if (purchasesResult.billingResult.responseCode === BillingClient.BillingResponseCode.OK
				&& purchasesResult.purchasesList.isNotEmpty()) purchasesResult.purchasesList.first() else null

			val productDetails = price.productDetails
			val paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
			if (price.hasPricingPhase()) {
				val list = price.productDetails.subscriptionOfferDetails
				val offer = list?.first()
				// Takes the first subscription offer, the same one collectPrices priced.
				paramsBuilder.setOfferToken(offer!!.offerToken)
			}
			val productParams = paramsBuilder.build()

			val list = mutableListOf(productParams)
			val flowParamsBuilder = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(list)

			// Fix me: delete this
			if (purchase !== null)
				flowParamsBuilder.setSubscriptionUpdateParams(
					BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(purchase.purchaseToken).build()
				)

			// setup purchase listener
			this@BillingUtil.purchaseListener = purchaseListener
			// Only one flow is tracked, so a second launch overwrites both the listener and the
			// product id.
			pendingSku = price.productDetails.productId

			// show billing dialog
			billingClient.launchBillingFlow(activity, flowParamsBuilder.build())
		}
	}

	/**
	 * Runs command at once with code 0 when the client is connected; otherwise it runs after
	 * setup, with the client on success or with null and the error code. A disconnect is only
	 * logged and no reconnect is tried.
	 */
	private fun runWhenReady(command: (BillingClient?, Int) -> Unit) {
		if (billingClient.isReady) {
			command(billingClient, 0)
		} else {
			billingClient.startConnection(object : BillingClientStateListener {
				override fun onBillingServiceDisconnected() {
					println("BillingUtil.onBillingServiceDisconnected")
				}

				override fun onBillingSetupFinished(billingResult: BillingResult) {
					println("BillingUtil.onBillingSetupFinished " + billingResult.responseCode)
					if (billingResult.responseCode === 0) {
						command(billingClient, 0)
					} else {
						command(null, billingResult.responseCode)
					}
				}
			})
		}
	}

	/**
	 * Acknowledges each purchased item that is not yet acknowledged, reports to the last launch
	 * listener, and then refreshes the purchase cache in the background.
	 */
	override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?)
	{
		list?.forEach { purchase ->
			if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
				println("BillingUtil.onPurchasesUpdated: acknowledge purchase "+purchase.purchaseToken)
				val acknowledge =
					AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
				billingClient.acknowledgePurchase(acknowledge, this::ignoreResult)
			}
		}
		// With an OK code, a list holding a purchased X and pendingSku X, this gives true; a
		// cancel with a null list gives false and a null purchase.
		purchaseListener?.onPurchased(
			billingResult.responseCode === 0 &&
					containsSku(list, pendingSku),
			list?.first()
		)
		GlobalScope.launch {
			queryAllPurchases(billingClient)
		}
	}

	/**
	 * Collects the products of purchased items only, so a pending purchase of the SKU returns
	 * false.
	 */
	private fun containsSku(list: MutableList<Purchase>?, sku: String?): Boolean {
		if (sku === null)
			return false
		if (list === null)
			return false
		val all = mutableListOf<String>()
		for (purchase in list) {
			if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
				all.addAll(purchase.products)
		}
		return all.contains(sku)
	}

	/**
	 * Returns the arrays themselves, not copies.
	 */
	val inAppSkusList: Array<out String>
		get(): Array<out String> = inAppSkus

	val subsSkusList: Array<out String>
		get(): Array<out String> = subsSkus

	/**
	 * Creates one shared instance on first use; the lock makes concurrent first calls build one
	 * client. The context counts only on that first call, which sets one in-app SKU from PrefKeys
	 * and no subscriptions.
	 */
	companion object {
		private var instance: BillingUtil? = null
		@Synchronized
		fun getInstance(context: Context): BillingUtil {
			if (instance== null) {
				instance = BillingUtil(context, arrayOf(PrefKeys.getAutoSyncKey()), arrayOf())
			}
			return instance!!
		}
	}
}
