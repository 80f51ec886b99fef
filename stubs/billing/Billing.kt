// Stand-in for the Play billing client (com.android.billingclient.api), which no registry serves:
// only the members the app calls. It connects at once and answers unpaid: no purchase is owned and
// a purchase flow ends as cancelled by the user. Only a test's own call to set purchasedProductId
// makes it own a purchase; then it reports that purchase and acknowledges it. It logs under the tag
// "BillingStub".
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.util.Log

class BillingResult(val responseCode: Int)

class ProductDetails(val productId: String)

class Purchase(val products: List<String>, val purchaseToken: String, val isAcknowledged: Boolean) {
    /**
     * Every purchase here is PURCHASED, whereas a real purchase can also be PENDING.
     */
    val purchaseState = PurchaseState.PURCHASED

    object PurchaseState {
        const val PURCHASED = 1
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

class AcknowledgePurchaseParams private constructor() {
    class Builder {
        fun setPurchaseToken(purchaseToken: String) = this

        fun build() = AcknowledgePurchaseParams()
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor() {
    class Builder {
        fun setProductType(productType: String) = this

        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String) {
        class Builder {
            private var productId = ""

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = this

            fun build() = Product(productId)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }

        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private lateinit var productDetails: ProductDetails

            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

            fun build() = ProductDetailsParams(productDetails)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<ProductDetailsParams>()

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }

        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener!!)
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        Log.i(TAG, "connected")
        // Setup finishes synchronously inside startConnection, whereas the real client reports it
        // later.
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, responseListener: PurchasesResponseListener) {
        responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned().toMutableList())
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) {
        // Gives details for every product id asked for, whereas the real client returns only
        // products set up in the store.
        val details = params.productList.map { ProductDetails(it.productId) }
        responseListener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details.toMutableList())
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val wanted = params.productDetailsParamsList.map { it.productDetails.productId }
        val bought = owned().filter { it.products.any(wanted::contains) }
        if (bought.isEmpty()) {
            // The listener runs before launchBillingFlow returns and no purchase screen appears;
            // the real client answers only after the user acts.
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        } else {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), bought)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        acknowledged = true
        Log.i(TAG, "acknowledged")
        responseListener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    companion object {
        private const val TAG = "BillingStub"
        private var acknowledged = false

        /** The product the store holds as bought: none (unpaid) unless a test's own call sets one. */
        var purchasedProductId: String? = null
            set(value) {
                field = value
                acknowledged = false
            }

        @JvmStatic fun newBuilder(context: Context) = Builder()

        private fun owned() = listOfNotNull(purchasedProductId).map { Purchase(listOf(it), "token-$it", acknowledged) }
    }
}
