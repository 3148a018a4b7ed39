/*
 * Runs one Google Play in-app purchase, or in isPurchaseFix mode settles purchases left
 * unconsumed, through the Play Billing client. initPay connects and checks for existing purchases.
 * Then either querySkuDetail feeds createOrder, or existing purchases go to onPurchasesUpdated or
 * to one confirmation dialog each. After verifyPayResult, startConsume consumes the token and
 * reports success or removes the settled purchase. The purchasesUpdating flag blocks a second
 * onPurchasesUpdated batch until a consume callback clears it, and billingClient must be built by
 * initPay before any other billing call.
 */
package com.draviza.sdk.pay

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.google.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.UploadPayInfo
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Registers itself as the PurchasesUpdatedListener, so results of launchBillingFlow come back
 * through onPurchasesUpdated.
 */
class GoogleKrPayActivity: BasePayActivity(), PurchasesUpdatedListener{

    /**
     * Set only by querySkuDetail in normal mode; launchPurchase needs it, and uploadAppsFlyer
     * publishes nothing while it is null.
     */
    private var skuDetails: ProductDetails? = null
    private lateinit var billingClient : BillingClient
    /**
     * Unconsumed purchases found at start in isPurchaseFix mode; the consume dialog removes
     * entries, and the activity finishes once the list is empty.
     */
    private val purchaseList = mutableListOf<Purchase>()
    /**
     * The purchase whose fix dialog was confirmed last; the consume dialog removes it from
     * purchaseList.
     */
    lateinit var purchase: Purchase
    /**
     * Set when a batch of purchase updates starts and cleared only in the consumeAsync callback,
     * so updates arriving in between are dropped.
     */
    var purchasesUpdating = false
    /**
     * Connection is asynchronous; all later steps run from onBillingSetupFinished, and any setup
     * failure or disconnect ends in payError.
     */
    override fun initPay() {
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==BillingResponseCode.OK) {
                    // Without PRODUCT_DETAILS support, the else branch hands the same intent
                    // extras to GoogleKrPayV4Activity and closes this one.
                    val featureSupported : BillingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
                    if(featureSupported.responseCode == BillingResponseCode.OK){
                        val params = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                        // Existing INAPP purchases are checked first, so an owned but unconsumed
                        // item is handled before a new one is bought.
                        billingClient.queryPurchasesAsync(
                            params){ billingResult, purchaseResultList ->
                            if(purchaseResultList.isEmpty()){
                                // In fix mode, no pending purchase means nothing to settle; the
                                // user is told so and the activity closes on the button.
                                if(isPurchaseFix){
                                    runOnUiThread {
                                        AlertDialog.Builder(this@GoogleKrPayActivity)
                                            .setMessage(getString(R.string.bbg_text_pay_dialog_1_message))
                                            .setCancelable(false)
                                            .setPositiveButton(getString(R.string.bbg_text_pay_dialog_1_btn)){
                                                    _,_ -> finish()
                                            }
                                            .show()
                                    }
                                }else{
                                    // Normal mode with nothing pending: look up only mProductId to
                                    // get its price for createOrder.
                                    val skuList = mutableListOf<QueryProductDetailsParams.Product>()
                                    val product = QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(mProductId)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                                    skuList.add(product)
                                    querySkuDetail(skuList)
                                }
                            }else{
                                // Every pending purchase is kept, and all of its product ids are
                                // queried together so the dialogs can show titles and prices.
                                if(isPurchaseFix){
                                    val skuList = mutableListOf<QueryProductDetailsParams.Product>()
                                    purchaseResultList.forEach {
                                        purchaseList.add(it)
                                        it.products.forEach { sku ->
                                            val product = QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(sku)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()
                                            skuList.add(product)
                                        }
                                    }
                                    querySkuDetail(skuList)
                                }else{
                                    // Normal mode with leftovers: treat them like fresh purchases
                                    // so they are verified and consumed first.
                                    onPurchasesUpdated(billingResult,purchaseResultList)
                                }
                            }
                        }

                    }else{
                        // Product details API not supported: fall back to the legacy billing screen
                        startActivity(Intent(this@GoogleKrPayActivity,GoogleKrPayV4Activity::class.java)
                            .putExtras(intent))
                        finish()
                    }
                }else{
                    payError(BillingResponseCode.SERVICE_UNAVAILABLE, "SERVICE_UNAVAILABLE:${billingResult.debugMessage}")
                }
            }
            override fun onBillingServiceDisconnected() {
                payError(BillingResponseCode.SERVICE_DISCONNECTED, "error:onBillingServiceDisconnected")
            }
        })
    }

    /**
     * A failed query or an empty result both map to ITEM_UNAVAILABLE.
     */
    private fun querySkuDetail(skuList: MutableList<QueryProductDetailsParams.Product>){
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(skuList)
            .build()
        billingClient.queryProductDetailsAsync(params,
            ProductDetailsResponseListener { billingResult, skuDetailsList ->
                if(billingResult.responseCode == BillingResponseCode.OK && skuDetailsList.isNotEmpty()){
                    if(isPurchaseFix){
                        showDialogPurchaseFix(skuDetailsList)
                    }else{
                        skuDetailsList.forEach {
                            skuDetails = it
                            // The price is sent as a decimal string of micros divided by one
                            // million, e.g. 1990000 micros becomes "1.99". skuDetails keeps the
                            // last entry in the list.
                            createOrder(
                                it.oneTimePurchaseOfferDetails!!.priceCurrencyCode,
                                "${it.oneTimePurchaseOfferDetails!!.priceAmountMicros / 1000000.00}"
                            )
                        }
                    }
                }else{
                    payError(BillingResponseCode.ITEM_UNAVAILABLE, "onSkuDetailsResponse:${billingResult.debugMessage}")
                }
            })
    }

    /**
     * Called with the server order number, which is stored as the purchase's profile id and read
     * back from accountIdentifiers when the purchase returns.
     */
    override fun launchPurchase(order: String) {
        if(skuDetails != null){
            LoadingDialog.dismiss()
            val skuDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(skuDetails!!)
                    .build()
            )
            val builder = BillingFlowParams.newBuilder()
                .setObfuscatedProfileId(order)
                .setObfuscatedAccountId(mRoleId)
                .setProductDetailsParamsList(skuDetailsParamsList)
            val currentLoginUser = SharePrefUtil.readObject(
                this,
                "sp_current_login_user"
            )
            // If a logged-in user is stored, the account id becomes HttpHeader.gameId followed by
            // userUid, and the uid part is used only when userId is non-null. This replaces
            // mRoleId.
            if (currentLoginUser is CurrentLoginUser){
                currentLoginUser.apply {
                    val id = "${HttpHeader.gameId}${userId?.let { userUid }}"
                    builder.setObfuscatedAccountId(id)
                }
            }
            // The outcome arrives later in onPurchasesUpdated, not as a return value here.
            billingClient.launchBillingFlow(this, builder.build())
        }else{
            LoadingDialog.dismiss()
            payError(BillingResponseCode.ITEM_UNAVAILABLE, "item unavailable")
        }
    }

    /**
     * For each pending purchase, name and price come from the product detail whose productId
     * matches one of its skus. They stay empty if none matches.
     */
    private fun showDialogPurchaseFix(productDetails: MutableList<ProductDetails>){
        purchaseList.forEach { purchase ->
            var name = ""
            var price = ""
            productDetails.forEach {skuDetail ->
                purchase.skus.forEach { sku ->
                    if(sku == skuDetail.productId){
                        name = skuDetail.title
                        price = skuDetail.oneTimePurchaseOfferDetails!!.formattedPrice
                        // This return only leaves the current sku lambda, so checking continues
                        // with the remaining skus and details.
                        return@forEach
                    }
                }
            }
            // Dialogs are built on the UI thread because this runs from a billing callback. One
            // non-cancelable dialog appears per purchase.
            runOnUiThread {
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.bbg_text_pay_dialog_2_message,
                        name,
                        price,
                        SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(Date(purchase.purchaseTime))))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.bbg_text_pay_dialog_2_btn)){
                        _,_ ->
                        val uploadPayInfo = UploadPayInfo()
                        uploadPayInfo.apply {
                            orderNum = purchase.accountIdentifiers?.obfuscatedProfileId
                            payResult = purchase.originalJson
                            payToken = purchase.purchaseToken
                            signature = purchase.signature
                            channelOrderNum = purchase.orderId
                        }
                        // Remembered so the consume-success dialog knows which entry to drop from
                        // purchaseList.
                        this.purchase = purchase
                        // Requires the purchase to carry a profile id; a purchase without one
                        // throws here.
                        verifyPayResult(uploadPayInfo.orderNum!!,uploadPayInfo)
                    }
                    .show()
            }
        }
    }

    /**
     * Receives both billing-flow results and the leftover purchases passed from initPay.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        if(purchasesUpdating){
            return
        }
        // Set before any branch; in this class only startConsume's callback clears it.
        purchasesUpdating = true
        if (billingResult.responseCode == BillingResponseCode.OK
            && purchases != null) {
            for (purchase in purchases) {
                // A missing profile id is sent as an empty order number, while
                // uploadPayInfo.orderNum stays null.
                val orderNum = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
                val uploadPayInfo = UploadPayInfo()
                uploadPayInfo.apply {
                    this.orderNum = purchase.accountIdentifiers?.obfuscatedProfileId
                    payResult = purchase.originalJson
                    payToken = purchase.purchaseToken
                    signature = purchase.signature
                    channelOrderNum = purchase.orderId
                }
                // Each purchase is verified and reported to analytics independently, in list
                // order.
                verifyPayResult(orderNum,uploadPayInfo)
                uploadAppsFlyer(purchase)
            }
        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            // USER_CANCELED is kept apart from other errors so cancellation is reported
            // separately.
            payCancle()
        } else {
            payError(billingResult.responseCode, billingResult.debugMessage)
        }
    }
    /**
     * The consume callback takes the purchase token as its second argument, which is unused here.
     */
    @Suppress("DEPRECATION")
    override fun startConsume(uploadPayInfo: UploadPayInfo) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(uploadPayInfo.payToken!!)
            .build()
        // Consuming by token lets the same product be bought again.
        billingClient.consumeAsync(consumeParams){
                billingResult: BillingResult, _:String ->
            purchasesUpdating = false
            if (billingResult.responseCode == BillingResponseCode.OK) {
                // Fix mode keeps the activity open until every pending purchase has been confirmed
                // and consumed.
                if(isPurchaseFix){
                    runOnUiThread{
                        AlertDialog.Builder(this)
                            .setMessage(getString(R.string.bbg_text_pay_dialog_3_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.bbg_text_pay_dialog_3_btn)){
                                    _,_ -> purchaseList.remove(purchase)
                                LoadingDialog.dismiss()
                                // Closes only after the last settled purchase is removed.
                                if(purchaseList.size == 0) finish()
                            }
                            .show()
                    }
                }else{
                    paySuccess()
                }
            }else{
                payError(billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    /**
     * Skipped when skuDetails is null, as for purchases settled in fix mode or handed over from
     * initPay.
     */
    private fun uploadAppsFlyer(purchase: Purchase) {
        skuDetails?.let {
            EventPublisher.instance().publish(1001, this,"purchase_event",
                Bundle().apply {
                    putString("price", it.oneTimePurchaseOfferDetails?.formattedPrice)
                    putString("title", it.title)
                    putString("description", it.description)
                    putString("priceCurrencyCode", it.oneTimePurchaseOfferDetails?.priceCurrencyCode)
                    putString("type", it.productType)
                    putString("payChannel", "google play")
                    // Revenue is micros over one million, e.g. 4990000 becomes 4.99; this line
                    // requires one-time offer details.
                    putDouble("af_revenue", it.oneTimePurchaseOfferDetails!!.priceAmountMicros / 1000000.0)
                    putString("af_currency", it.oneTimePurchaseOfferDetails?.priceCurrencyCode)
                    putString("af_content_type", it.title)
                    putString("af_content_id", it.productId)
                    putString("productId", it.productId)
                    putString("orderId", purchase.orderId)
                    putString("orderNum", "${purchase.accountIdentifiers?.obfuscatedProfileId}")
                    // Inside apply, this is the Bundle, so the logged text is the filled event
                    // payload.
                    LogUtil.d(this.toString())
                })
        }
    }

    /**
     * Ends the billing connection before the activity's own teardown; this needs initPay to have
     * built billingClient.
     */
    override fun onDestroy() {
        billingClient.endConnection()
        super.onDestroy()
    }

}
