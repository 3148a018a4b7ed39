/*
 * Starts the payment screens and answers product queries, both reporting results through
 * EventPublisher. pay picks a store activity and passes the call's parameters to it. querySkus
 * opens a short-lived Google Play BillingClient, publishes one result, and closes the connection.
 * Purchase events that the pay screens publish as 1001 go to AppsFlyer through onPurchaseEvent,
 * which is called only after pay has registered this object.
 */
package com.draviza.sdk.pay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.appsflyer.AppsFlyerLib
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.event.Subscribe
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.model.SDKParams
import org.json.JSONArray
import org.json.JSONObject

/**
 * DraviZaSdk's pay and querySkus, and the receiver that logs the pay screens' purchase events
 * (event 1001) to AppsFlyer; it is registered by the first pay.
 */
internal object PayEntry : SDKEventReceiver() {

    /**
     * Opens the store screen of pay_way: "samsung", "onestore", otherwise Google Play
     * (pay_version "v4": the SkuDetails screen GooglePayV4Activity).
     */
    fun pay(activity: Activity, params: SDKParams) {
        // Registering here is what connects onPurchaseEvent to event 1001. Before the first pay,
        // nothing is logged.
        EventPublisher.instance().register(this)
        // The value is compared as an object, so a missing or unknown pay_way falls to Google
        // Play. For example, {pay_way: "onestore"} opens OneStoreV7PayActivity, while no pay_way
        // with pay_version "v4" opens GooglePayV4Activity.
        val screen = when (params[SDKParamKey.PAY_WAY]) {
            "samsung" -> SamsungV6PayActivity::class.java
            "onestore" -> OneStoreV7PayActivity::class.java
            else -> if (params[SDKParamKey.PAY_VERSION] == "v4") GooglePayV4Activity::class.java
            else GoogleKrPayActivity::class.java
        }
        // SDKParams is a HashMap, so it travels as a Serializable extra that BasePayActivity reads
        // back as a Map.
        activity.startActivity(Intent(activity, screen).putExtra(SDKParamKey.SDK_PARAMS, params))
    }

    /** Asks Google Play for the product: event 3001 with a JSON array of products, or 3002. */
    fun querySkus(activity: Activity, params: SDKParams) {
        // Captured by answer, so only the first outcome is published, even if the service
        // disconnects after a result.
        var answered = false
        // The purchases listener ignores updates because this client only queries product details.
        val client = BillingClient.newBuilder(activity).setListener { _, _ -> }.enablePendingPurchases().build()
        // Publishes once and ends the billing connection, whichever callback finishes first.
        fun answer(event: Int, text: String) {
            if (answered) return
            answered = true
            client.endConnection()
            EventPublisher.instance().publish(event, text)
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    // Setup that does not return OK ends the query with 3002 and the library's
                    // debug message.
                    return answer(3002, "billing unavailable: ${billingResult.debugMessage}")
                }
                // A missing product id is passed as the text "null".
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(params[SDKParamKey.PRODUCT_ID].toString())
                    .setProductType(BillingClient.ProductType.INAPP).build()
                client.queryProductDetailsAsync(
                    QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
                ) { result, details ->
                    if (result.responseCode != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                        // An error response, or an OK response with no products, both give 3002.
                        answer(3002, "no product: ${result.debugMessage}")
                    } else {
                        // Products without a one-time offer give null price fields, and org.json's
                        // put removes a key whose value is null, so those keys are absent.
                        // priceAmountMicros is the price times 1,000,000; for example, 1.99 is
                        // 1990000.
                        answer(3001, JSONArray(details.map {
                            val offer = it.oneTimePurchaseOfferDetails
                            JSONObject().put("productId", it.productId).put("title", it.title)
                                .put("description", it.description).put("price", offer?.formattedPrice)
                                .put("priceCurrencyCode", offer?.priceCurrencyCode)
                                .put("priceAmountMicros", offer?.priceAmountMicros)
                        }).toString())
                    }
                }
            }

            // Ignored if a result has already been published; otherwise the query ends with 3002.
            override fun onBillingServiceDisconnected() = answer(3002, "billing service disconnected")
        })
    }

    /**
     * The publisher of event 1001 must pass an Activity, an event name and a Bundle, in that
     * order.
     */
    @Subscribe(event = 1001)
    fun onPurchaseEvent(activity: Activity, name: String, event: Bundle) {
        // Bundle.get is deprecated; it copies each extra into a map keyed by the same names for
        // AppsFlyer.
        @Suppress("DEPRECATION")
        AppsFlyerLib.getInstance().logEvent(activity, name, event.keySet().associateWith { event.get(it) })
    }
}
