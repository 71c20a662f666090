/*
 * Connects to Google Play Billing, looks up two monthly subscription products and tracks whether
 * the user holds the standard or the Plus tier. Tier flags are stored in SharedPreferences, so
 * isPremium and isPlus start from the last saved state before Play answers. Once setup succeeds,
 * product details and existing purchases are queried; new purchases arrive through the listener,
 * are acknowledged when needed and merged into the stored tier. Tier changes go only through
 * setTier and availability changes only through updateAvailability, and each fires onStatusChanged
 * only when a value actually differs.
 */
package com.sylaria.aitunes

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Google Play subscription billing for AITunes Premium and Premium Plus.
 *
 * If billing can't connect or Play returns none of the subscription products,
 * billing reports unavailable (coming-soon mode); otherwise the purchase flow
 * is live.
 */
class BillingManager(private val context: Context) {

    companion object {
        const val TAG = "BillingManager"
        const val PRODUCT_ID = "aitunes_premium_monthly"
        const val PRODUCT_ID_PLUS = "aitunes_premium_plus_monthly"
        private const val PREFS = "aitunes_prefs"
        private const val KEY_PREMIUM = "premium"
        private const val KEY_PLUS = "premium_plus"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Read once here from prefs; later changes are written back by setTier.
     */
    var isPremium: Boolean = prefs.getBoolean(KEY_PREMIUM, false)
        private set
    var isPlus: Boolean = prefs.getBoolean(KEY_PLUS, false)
        private set

    /** Callback fired the instant premium status changes (purchase OR availability). */
    var onStatusChanged: (() -> Unit)? = null

    /** True only when we successfully connected AND a product is configured. */
    var billingAvailable: Boolean = false
        private set

    /**
     * Filled only by queryProducts and limited to the two known IDs; launchPurchase and
     * canPurchase read it.
     */
    private val productDetails = mutableMapOf<String, ProductDetails>()

    /**
     * Receives the outcome of flows started by launchPurchase; any non-OK result, such as the user
     * backing out, is only logged and the tier stays as it was.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) handlePurchase(purchase)
        } else {
            Log.w(TAG, "Purchase flow ended: ${result.responseCode} ${result.debugMessage}")
        }
    }

    /** Created defensively so a failure here leaves the app in no-billing mode. */
    private val billingClient: BillingClient? = try {
        BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    } catch (t: Exception) {
        Log.w(TAG, "Play Billing not available on this device", t)
        null
    }

    /**
     * Property initializers and init blocks run in declaration order, so billingClient already
     * exists when connect runs here.
     */
    init {
        try {
            connect()
        } catch (t: Exception) {
            Log.w(TAG, "Billing init failed; running in no-billing mode", t)
            updateAvailability(false)
        }
    }

    private fun connect() {
        val client = try { billingClient } catch (t: Exception) { Log.w(TAG, "billingClient access failed", t); null }
        // billingAvailable keeps its default of false, so the app stays in coming-soon mode.
        if (client == null) {
            Log.i(TAG, "No billing client; running in no-billing mode")
            return
        }
        try {
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The product and purchase queries both run asynchronously and do not depend
                    // on each other; either callback may arrive first.
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.i(TAG, "Billing connected")
                        queryProducts()
                        restorePurchases()
                    } else {
                        Log.w(TAG, "Billing setup failed: ${result.debugMessage}")
                        updateAvailability(false)
                    }
                }
                override fun onBillingServiceDisconnected() {
                    Log.w(TAG, "Billing service disconnected")
                    // canPurchase then returns false even though productDetails still holds the
                    // entries.
                    updateAvailability(false)
                }
            })
        } catch (t: Exception) {
            Log.w(TAG, "startConnection threw; running in no-billing mode", t)
            updateAvailability(false)
        }
    }

    private fun queryProducts() {
        val client = billingClient ?: return
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(PRODUCT_ID, PRODUCT_ID_PLUS).map { id ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }
            )
            .build()
        client.queryProductDetailsAsync(params) { result, detailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Example: if Play returns only the Plus product, the map holds one key,
                // availability becomes true, and canPurchase(PRODUCT_ID) is still false.
                for (details in detailsList) {
                    if (details.productId != PRODUCT_ID && details.productId != PRODUCT_ID_PLUS) continue
                    productDetails[details.productId] = details
                }
                // A product is ONLY "available" if Play actually returned it.
                // If querying fails or returns nothing, fall back to coming-soon mode.
                updateAvailability(productDetails.isNotEmpty())
                Log.i(TAG, "Subscription products found: ${productDetails.keys}")
            } else {
                Log.w(TAG, "Product query failed (code ${result.responseCode}); coming-soon mode")
                updateAvailability(false)
            }
        }
    }

    private fun restorePurchases() {
        val client = billingClient ?: return
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        // A non-OK result leaves the stored tier untouched.
        client.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Example: with only a purchased Plus subscription, hasStandard is false and
                // hasPlus is true, and setTier turns both flags on; with no purchases, both stored
                // flags are cleared.
                val hasStandard = purchases.any { it.products.contains(PRODUCT_ID) && it.purchaseState == Purchase.PurchaseState.PURCHASED }
                val hasPlus = purchases.any { it.products.contains(PRODUCT_ID_PLUS) && it.purchaseState == Purchase.PurchaseState.PURCHASED }
                setTier(hasStandard, hasPlus)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending and other non-purchased states grant nothing.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        val isStandard = purchase.products.contains(PRODUCT_ID)
        val isPlusPurchase = purchase.products.contains(PRODUCT_ID_PLUS)
        if (!isStandard && !isPlusPurchase) return
        // The tier is granted only after Play confirms the acknowledgement; if acknowledging
        // fails, nothing is granted.
        if (!purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            billingClient?.acknowledgePurchase(params) { result ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) grantPurchase(isStandard, isPlusPurchase)
            }
        } else {
            grantPurchase(isStandard, isPlusPurchase)
        }
    }

    /** Adds the purchased tier on top of what is already stored; Plus implies Premium. */
    private fun grantPurchase(isStandard: Boolean, isPlusPurchase: Boolean) {
        // Example: with stored premium true and plus false, a Plus purchase gives setTier(true,
        // true).
        setTier(
            prefs.getBoolean(KEY_PREMIUM, false) || isStandard || isPlusPurchase,
            prefs.getBoolean(KEY_PLUS, false) || isPlusPurchase
        )
    }

    /**
     * Launch the Play Billing purchase flow for the given subscription.
     * Does nothing if the product's details weren't returned by Play.
     */
    fun launchPurchase(activity: Activity, productId: String = PRODUCT_ID) {
        val client = billingClient ?: return
        val details = productDetails[productId] ?: return
        // The first offer Play lists for the product is used; with no offers, the call returns
        // without launching.
        val offerToken = details.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: return
        val flowParams = com.android.billingclient.api.BillingFlowParams
            .newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
                        .newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offerToken)
                        .build()
                )
            )
            .build()
        // The result comes back through purchasesUpdatedListener, not through this call.
        client.launchBillingFlow(activity, flowParams)
    }

    /** True only when the subscription product is configured and purchasable (live mode). */
    fun canPurchase(productId: String): Boolean = billingAvailable && productDetails.containsKey(productId)

    private fun setTier(standard: Boolean, plus: Boolean) {
        // Plus implies Premium: setTier(false, true) sets both isPremium and isPlus.
        val newPremium = standard || plus
        var changed = false
        if (isPremium != newPremium) {
            isPremium = newPremium
            // apply() writes to disk asynchronously, while the in-memory field is already updated.
            prefs.edit().putBoolean(KEY_PREMIUM, newPremium).apply()
            changed = true
        }
        if (isPlus != plus) {
            isPlus = plus
            prefs.edit().putBoolean(KEY_PLUS, plus).apply()
            changed = true
        }
        if (changed) onStatusChanged?.invoke()
    }

    private fun updateAvailability(value: Boolean) {
        // Repeated reports of the same value do not trigger the callback.
        if (billingAvailable != value) {
            billingAvailable = value
            onStatusChanged?.invoke()
        }
    }
}
