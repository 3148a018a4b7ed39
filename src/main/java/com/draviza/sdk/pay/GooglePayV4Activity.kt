/*
 * Runs a Google Play in-app purchase inside a pay activity using the SkuDetails-based billing API.
 * initPay connects the billing client and first replays any unconsumed purchases; if there are
 * none, it looks up the product's price and hands it to createOrder. launchPurchase then opens the
 * billing sheet tagged with the order number. Play reports results to onPurchasesUpdated, which
 * passes each purchase to verifyPayResult and publishes a purchase event, and startConsume
 * consumes the purchase and ends in paySuccess or payError. The billingClient, the cached
 * skuDetails and the purchasesUpdating flag are shared across these callbacks, so initPay must run
 * before any other billing call.
 */
package com.draviza.sdk.pay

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
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.UploadPayInfo
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil
import java.util.ArrayList

internal class GooglePayV4Activity : BasePayActivity(), PurchasesUpdatedListener {
    private lateinit var billingClient: BillingClient

    /**
     * Filled by querySkuDetail and null until that lookup succeeds; while it is null,
     * launchPurchase reports item unavailable and uploadAppsFlyer publishes nothing.
     */
    private var skuDetails: SkuDetails? = null

    /**
     * Guards onPurchasesUpdated against reentry: it is set on the first call and, within this
     * class, cleared only in startConsume's callback, so later updates are ignored until a consume
     * finishes.
     */
    var purchasesUpdating = false

    public override fun initPay() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Unconsumed in-app purchases are checked first, so an earlier purchase is
                    // finished before a new order is created.
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(
                                    BillingClient.ProductType.INAPP
                            ).build()
                    ) { result, purchaseList ->
                        if (purchaseList.isEmpty()) {
                            querySkuDetail()
                        } else {
                            // Existing purchases take the same path as new ones: verify, event,
                            // then consume. skuDetails is still null at this point, so no purchase
                            // event is published for them.
                            this@GooglePayV4Activity.onPurchasesUpdated(result, purchaseList)
                        }
                    }
                } else {
                    // Any non-OK setup code is reported as SERVICE_UNAVAILABLE, with Play's debug
                    // message appended.
                    payError(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "SERVICE_UNAVAILABLE:" + billingResult.debugMessage)
                }
            }

            override fun onBillingServiceDisconnected() {
                // No reconnect is attempted; a disconnect at any point ends in payError.
                payError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "error:onBillingServiceDisconnected")
            }
        })
    }

    private fun querySkuDetail() {
        val skuList: MutableList<String> = ArrayList()
        skuList.add(mProductId)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(params.build()
        ) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                for (skuDetails in skuDetailsList) {
                    this@GooglePayV4Activity.skuDetails = skuDetails
                    // priceAmountMicros is in millionths of the currency unit, so 4990000 becomes
                    // the string 4.99. If several details come back, each one triggers createOrder
                    // and the last one stays cached.
                    createOrder(skuDetails.priceCurrencyCode, (skuDetails.priceAmountMicros / 1000000.0).toString())
                }
            } else {
                payError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "onSkuDetailsResponse:" +
                        billingResult.debugMessage)
            }

        }
    }

    public override fun launchPurchase(order: String) {
        skuDetails?.let {
            LoadingDialog.dismiss()
            val flowParams = BillingFlowParams.newBuilder()
            flowParams.setSkuDetails(it)
            flowParams.setObfuscatedProfileId(order)
            flowParams.setObfuscatedAccountId(mRoleId)
            val currentLoginUser = SharePrefUtil.readObject(this, "sp_current_login_user")
            if (currentLoginUser is CurrentLoginUser) {
                // When a logged-in user is stored, this replaces the role id with gameId followed
                // by uid; for example, gameId 12 and uid 345 give 12345.
                flowParams.setObfuscatedAccountId((HttpHeader.gameId + currentLoginUser.uid))
            }
            billingClient.launchBillingFlow(
                    this,
                    flowParams.build()
            )
        } ?: run {
            LoadingDialog.dismiss()
            payError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "item unavailable")
        }
    }

    override fun onPurchasesUpdated(
            billingResult: BillingResult,
            purchases: List<Purchase>?
    ) {
        if (purchasesUpdating) {
            return
        }
        purchasesUpdating = true
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // The double orEmpty yields an empty string when identifiers or the profile id are
                // missing, while payInfo.orderNum below keeps null.
                val orderNum = purchase.accountIdentifiers?.obfuscatedProfileId?.orEmpty().orEmpty()
                val payInfo = UploadPayInfo()
                payInfo.orderNum = purchase.accountIdentifiers?.obfuscatedProfileId
                payInfo.payResult = purchase.originalJson
                payInfo.payToken = purchase.purchaseToken
                payInfo.signature = purchase.signature
                payInfo.channelOrderNum = purchase.orderId
                verifyPayResult(orderNum, payInfo)
                uploadAppsFlyer(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            payCancle()
        } else {
            // Every other code, including ITEM_ALREADY_OWNED, is passed on with Play's own
            // response code.
            payError(billingResult.responseCode, billingResult.debugMessage)
        }
    }

    /**
     * payToken must be non-null, or the assertion below throws. purchasesUpdating is cleared
     * before the result is checked, so the next purchase update is handled whether the consume
     * succeeded or failed.
     */
    public override fun startConsume(uploadPayInfo: UploadPayInfo) {
        // 支持消耗型商品
        billingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(uploadPayInfo.payToken!!).build()
        ) { billingResult, _ ->
            purchasesUpdating = false
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                paySuccess()
            } else {
                payError(billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }


    private fun uploadAppsFlyer(purchase: Purchase) {
        if (skuDetails != null) {
            EventPublisher.instance().publish(
                1001,
                this,
                "purchase_event",
                Bundle().apply {
                    putString("price", skuDetails!!.price)
                    putString("title", skuDetails!!.title)
                    putString("description", skuDetails!!.description)
                    putString("priceCurrencyCode", skuDetails!!.priceCurrencyCode)
                    putString("type", skuDetails!!.type)
                    putString("payChannel", "google play")
                    // Revenue as a number, computed the same way as the price string passed to
                    // createOrder.
                    putDouble("af_revenue", skuDetails!!.priceAmountMicros / 1000000.0)
                    putString("af_currency", skuDetails!!.priceCurrencyCode)
                    putString("af_content_type", skuDetails!!.title)
                    putString("af_content_id", skuDetails!!.sku)
                    putString("productId", skuDetails!!.sku)
                    putString("orderId", purchase.orderId)
                    // Appending an empty string turns a missing profile id into the text null
                    // rather than leaving the key out.
                    putString("orderNum",purchase.accountIdentifiers?.obfuscatedProfileId+"")
                    LogUtil.d(toString())
                }
            )
        }
    }

    override fun onDestroy() {
        // Releases the Play billing connection before the activity itself is destroyed.
        billingClient.endConnection()
        super.onDestroy()
    }
}
