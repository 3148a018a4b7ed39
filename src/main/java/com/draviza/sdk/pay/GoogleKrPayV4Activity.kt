/*
 * Runs an in-app purchase through the Play Billing library inside an activity whose base class
 * supplies order creation, verification and result reporting. initPay connects and then looks at
 * in-app purchases the account already owns. In normal mode it either starts a new purchase of
 * mProductId (details query, then createOrder with the price) or passes owned purchases straight
 * to onPurchasesUpdated; when isPurchaseFix() is true it instead shows each owned purchase in a
 * dialog for the user to redeem. Reported purchases become UploadPayInfo for verifyPayResult, and
 * startConsume consumes them by token, while skuDetails, purchase, purchaseList and
 * purchasesUpdating carry state between these asynchronous callbacks.
 */
package com.draviza.sdk.pay

import android.app.AlertDialog
import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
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

class GoogleKrPayV4Activity : BasePayActivity(), PurchasesUpdatedListener {
    private lateinit var billingClient: BillingClient
    private var skuDetails: SkuDetails? = null
    /**
     * Blocks re-entry into onPurchasesUpdated: it is set on the first call and cleared only in the
     * consume callback, so any report arriving in between, including cancels and errors, is
     * dropped.
     */
    var purchasesUpdating = false
    /**
     * Set only by the redeem dialog in fix mode; startConsume's confirmation removes this entry
     * from purchaseList, so it must be assigned before that consume completes.
     */
    lateinit var purchase: Purchase
    /**
     * Owned purchases collected at start in fix mode; the activity finishes once the last one is
     * consumed and confirmed.
     */
    private val purchaseList = mutableListOf<Purchase>()

    override fun initPay() {
        // Registers this activity as the listener, so the outcome of launchBillingFlow arrives in
        // onPurchasesUpdated rather than in launchPurchase.
        billingClient = BillingClient.newBuilder(this).setListener(this)
            .enablePendingPurchases()
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    ) { billingResult, purchaseResultList ->
                        if (purchaseResultList.isEmpty()) {
                            // Nothing to redeem in fix mode: a non-cancelable dialog whose only
                            // button closes the activity, posted to the UI thread from the query
                            // callback.
                            if (isPurchaseFix()) {
                                this@GoogleKrPayV4Activity.runOnUiThread {
                                    AlertDialog.Builder(this@GoogleKrPayV4Activity)
                                        .setMessage(getString(R.string.bbg_text_pay_dialog_1_message))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.bbg_text_pay_dialog_1_btn)) { _, _ ->
                                            finish()
                                        }
                                        .show()
                                }
                            } else {
                                // Normal mode with nothing owned starts a new purchase by fetching
                                // details for the single requested product.
                                val ids: MutableList<String> = java.util.ArrayList()
                                ids.add(mProductId)
                                querySkuDetail(ids)
                            }
                        } else {
                            if (isPurchaseFix()) {
                                val ids: MutableList<String> = java.util.ArrayList()
                                // A purchase may hold several skus; all of them are queried so
                                // each redeem dialog can find its title and price.
                                for (item in purchaseResultList) {
                                    purchaseList.add(item)
                                    ids.addAll(item.skus)
                                }
                                querySkuDetail(ids)
                            } else {
                                // Owned purchases in normal mode go through the same
                                // verify-and-consume path as freshly bought ones.
                                onPurchasesUpdated(billingResult, purchaseResultList)
                            }
                        }
                    }
                } else {
                    // Setup failure is reported as SERVICE_UNAVAILABLE with the library's debug
                    // message appended.
                    payError(
                        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                        "SERVICE_UNAVAILABLE:" + billingResult.debugMessage
                    )
                }
            }

            override fun onBillingServiceDisconnected() {
                // A lost connection is not retried here; it is reported as an error.
                payError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "error:onBillingServiceDisconnected")
            }
        })
    }

    private fun querySkuDetail(productIds: @JvmSuppressWildcards MutableList<String>) =
        billingClient.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder()
                .setSkusList(productIds).setType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size > 0) {
                if (isPurchaseFix()) {
                    showDialogPurchaseFix(skuDetailsList)
                } else {
                    // With the single id from initPay this runs once; the price is converted from
                    // micros, e.g. 4990000 becomes "4.99". With several details, skuDetails ends
                    // up holding the last one.
                    skuDetailsList.forEach {
                        skuDetails = it
                        createOrder(
                            it.priceCurrencyCode, "${it.priceAmountMicros / 1000_000.0}"
                        )
                    }
                }
            } else {
                payError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "onSkuDetailsResponse:" + billingResult.debugMessage)
            }
        }

    override fun launchPurchase(order: String) {
        var billingResult: BillingResult? = null
        if (skuDetails != null) {
            LoadingDialog.dismiss()
            val builder = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails!!)
                .setObfuscatedProfileId(order)
                .setObfuscatedAccountId(mRoleId)
            // A logged-in user's game id + uid replaces the role id as account id
            val user = SharePrefUtil.readObject(this, "sp_current_login_user")
            if (user is CurrentLoginUser) {
                builder.setObfuscatedAccountId("${HttpHeader.gameId}${user.uid}")
            }
            val flowParams = builder.build()
            billingResult = billingClient.launchBillingFlow(this, flowParams)
        }
        // billingResult is null only when skuDetails was never set; the code returned by
        // launchBillingFlow is not checked here because the result comes through
        // onPurchasesUpdated.
        if (billingResult == null) {
            LoadingDialog.dismiss()
            payError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "item unavailable")
        }
    }

    private fun showDialogPurchaseFix(productDetails: List<SkuDetails>) {
        // One dialog per collected purchase; title and price stay empty when no queried detail
        // matches its skus.
        for (item in purchaseList) {
            var productName = ""
            var priceStr = ""
            for (detail in productDetails) {
                for (sku in item.skus) {
                    if (sku == detail.sku) {
                        productName = detail.title
                        priceStr = detail.originalPrice
                        // The break leaves only the inner sku loop, so the outer loop keeps
                        // scanning details and a later match overwrites the name and price.
                        break
                    }
                }
            }
            this@GoogleKrPayV4Activity.runOnUiThread {
                AlertDialog.Builder(this@GoogleKrPayV4Activity)
                    .setMessage(
                        getString(
                            R.string.bbg_text_pay_dialog_2_message,
                            productName, priceStr,
                            SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(
                                Date(
                                    item.purchaseTime
                                )
                            )
                        )
                    )
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.bbg_text_pay_dialog_2_btn)) { _, _ ->
                        val info = UploadPayInfo()
                        item.accountIdentifiers?.obfuscatedProfileId.let {
                            info.orderNum = it
                        }
                        info.payResult = item.originalJson
                        info.payToken = item.purchaseToken
                        info.signature = item.signature
                        info.channelOrderNum = item.orderId
                        // Remembered so that the consume confirmation in startConsume can remove
                        // this purchase from purchaseList.
                        purchase = item
                        // orderNum must be non-null here, so the purchase has to carry the profile
                        // id set in launchPurchase.
                        verifyPayResult(info.orderNum!!, info)
                    }
                    .show()
            }
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (purchasesUpdating) return
        purchasesUpdating = true
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // A missing profile id becomes an empty order string for verifyPayResult.
                val order: String =
                    purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
                val info = UploadPayInfo()
                purchase.accountIdentifiers?.obfuscatedProfileId.let {
                    info.orderNum = it
                }
                info.payResult = purchase.originalJson
                info.payToken = purchase.purchaseToken
                info.signature = purchase.signature
                info.channelOrderNum = purchase.orderId
                verifyPayResult(order, info)

                // Publishes only when skuDetails is set, which is not the case for owned purchases
                // handed over directly from initPay.
                uploadAppsFlyer(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            payCancle()
        } else {
            payError(billingResult.responseCode, billingResult.debugMessage)
        }
    }


    /**
     * payToken must be non-null. purchasesUpdating is cleared whatever the result, so the next
     * onPurchasesUpdated call is processed again.
     */
    override fun startConsume(uploadPayInfo: UploadPayInfo) {
        billingClient.consumeAsync(
            ConsumeParams.newBuilder()
                .setPurchaseToken(uploadPayInfo.payToken!!).build()
        ) { billingResult, outToken ->
            purchasesUpdating = false
            if (billingResult.responseCode === BillingClient.BillingResponseCode.OK) {
                if (isPurchaseFix()) {
                    runOnUiThread {
                        AlertDialog.Builder(this)
                            .setMessage(getString(R.string.bbg_text_pay_dialog_3_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.bbg_text_pay_dialog_3_btn)) { _, _ ->
                                purchaseList.remove(purchase)
                                // Finishes only after the last pending purchase is confirmed;
                                // otherwise the remaining redeem dialogs stay on screen.
                                LoadingDialog.dismiss()
                                if (purchaseList.size == 0) {
                                    finish()
                                }
                            }
                            .show()
                    }
                } else {
                    paySuccess()
                }
            } else {
                payError(billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    private fun uploadAppsFlyer(purchase: Purchase) {
        if (skuDetails != null) {
            EventPublisher.instance()
                .publish(1001, this, "purchase_event", Bundle().apply {
                    putString("price", skuDetails!!.price)
                    putString("title", skuDetails!!.title)
                    putString("description", skuDetails!!.description)
                    putString("priceCurrencyCode", skuDetails!!.priceCurrencyCode)
                    putString("type", skuDetails!!.type)
                    putString("payChannel", "google play")

                    putDouble("af_revenue", skuDetails!!.priceAmountMicros / 1000_000.0)
                    putString("af_currency", skuDetails!!.priceCurrencyCode)
                    putString("af_content_type", skuDetails!!.title)
                    putString("af_content_id", skuDetails!!.sku)

                    putString("productId", skuDetails!!.sku)
                    putString("orderId", purchase.orderId)
                    putString("orderNum", "${purchase.accountIdentifiers?.obfuscatedProfileId}")
                    // Inside apply, this is the Bundle being filled, so the log shows the entries
                    // put so far.
                    LogUtil.d(this.toString())
                })
        }
    }

    override fun onDestroy() {
        // Releases the billing connection before the base class teardown runs.
        billingClient.endConnection()
        super.onDestroy()
    }
}
