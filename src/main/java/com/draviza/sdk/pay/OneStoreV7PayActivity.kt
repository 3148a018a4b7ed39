/*
 * Runs one in-app purchase, or the recovery of purchases the user already owns, through the gaa
 * PurchaseClient. initPay connects the client and then calls queryOwnedProduct. In the normal
 * path, details for mProductId are fetched and passed to createOrder, and launchPurchase starts
 * the store flow. Verified results from onPurchasesUpdated go to verifyPayResult, and startConsume
 * consumes them. In purchase-fix mode (isPurchaseFix), one dialog is shown per owned purchase, and
 * the activity finishes once purchaseList empties. Login and update flows end the connection and
 * rerun initPay, which replaces mPurchaseClient.
 */
package com.draviza.sdk.pay

import android.app.AlertDialog
import android.os.Bundle
import com.draviza.sdk.area.asia.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.UploadPayInfo
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.LogUtil
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Because the builder in initPay registers this activity with setListener(this), purchase-flow
 * results arrive in onPurchasesUpdated.
 */
class OneStoreV7PayActivity : BasePayActivity(), PurchasesUpdatedListener {

    /**
     * This is only assigned in initPay, so every other method, onDestroy included, needs initPay
     * to have run first.
     */
    private lateinit var mPurchaseClient: PurchaseClient
    /**
     * Filled only in purchase-fix mode. Each consumed purchase is removed, and the activity
     * finishes when the list is empty.
     */
    private val purchaseList = mutableListOf<PurchaseData>()
    /**
     * Set to the purchase being verified just before each verifyPayResult call.
     */
    lateinit var purchase: PurchaseData
    /**
     * Holds the last detail seen in the normal path. uploadAppFlyer sends no event while this is
     * null.
     */
    var skuDetail: ProductDetail? = null
    var mPrice = ""
    var mProductName = ""

    override fun initPay() {
        // purchaseAppKey is only replaced when a "one_key" string resource resolves to a non-zero
        // id. Otherwise it keeps its existing value.
        if (getStringId(this, "one_key") != 0) {
            purchaseAppKey = getString(getStringId(this, "one_key"))
        }
        // The key has to be stored before the builder reads it back through getPublicKey.
        OneStoreAppSecurity.setPublicKey(purchaseAppKey)

        mPurchaseClient = PurchaseClient.newBuilder(this)
            .setListener(this)
            .setBase64PublicKey(OneStoreAppSecurity.getPublicKey())
            .build()

        // The connection is asynchronous. Success continues to the owned-purchase query, codes 10
        // and 11 go to the login and update flows, and any other code is reported through
        // payError.
        mPurchaseClient.startConnection(object : PurchaseClientStateListener {
            override fun onSetupFinished(iapResult: IapResult) {
                if (iapResult.isSuccess) {
                    queryOwnedProduct()
                } else if (iapResult.responseCode == 10) {
                    loadLoginFlow()
                } else if (iapResult.responseCode == 11) {
                    loadUpdateFlow()
                } else {
                    payError(iapResult.responseCode, iapResult.message)
                }
            }

            // A dropped service connection is reported as error code 1.
            override fun onServiceDisconnected() {
                payError(1, "Service disconnected")
            }
        })
    }

    fun queryOwnedProduct() {
        mPurchaseClient.queryPurchasesAsync("inapp") { iapResult, purchaseResultList ->
            if (iapResult.isSuccess) {
                val productList = ArrayList<String>()
                var ownedList = purchaseResultList

                // In fix mode, nothing new is bought. Every owned purchase is gathered so its
                // details can be shown and it can be consumed.
                if (isPurchaseFix()) {
                    if (ownedList != null && ownedList.size > 0) {
                        for (purchaseData in ownedList) {
                            productList.add(purchaseData.productId)
                        }
                        purchaseList.addAll(ownedList)
                        queryProductDetail(productList)
                    } else {
                        AlertDialog.Builder(this)
                            .setMessage(getString(R.string.bbg_text_pay_dialog_1_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.bbg_text_pay_dialog_1_btn)) { _, _ ->
                                finish()
                            }
                            .show()
                    }
                } else {
                    // Outside fix mode, owned purchases are ignored and only the configured
                    // product is queried.
                    productList.add(mProductId)
                    queryProductDetail(productList)
                }

            } else if (iapResult.responseCode == 10) {
                loadLoginFlow()

            } else if (iapResult.responseCode == 11) {
                loadUpdateFlow()
            } else {
                payError(iapResult.responseCode, iapResult.message)
            }
        }
    }

    private fun queryProductDetail(productList: List<String>) {
        val productDetailsParam = ProductDetailsParams.newBuilder()
            .setProductIdList(productList)
            .setProductType("inapp")
            .build()

        mPurchaseClient.queryProductDetailsAsync(productDetailsParam) { iapResult, productDetailList ->
            if (iapResult.isSuccess) {
                // A null list skips this block and reaches the error in the run branch.
                productDetailList?.let {
                    if (isPurchaseFix()) {
                        showDialogPurchaseFix(it)
                    } else {
                        if (it.isNotEmpty()) {
                            // Each returned detail overwrites skuDetail, mPrice and mProductName,
                            // then calls createOrder with the fixed currency "KRW" and the store's
                            // price string.
                            for (skuDetail in it) {
                                this.skuDetail = skuDetail
                                mPrice = skuDetail.price
                                mProductName = skuDetail.title
                                createOrder("KRW", mPrice)
                            }
                        } else {
                            payError(1, "queryProductsAsync onError:ProductDetail is null")
                        }
                    }
                } ?: run {
                    payError(1, "queryProductsAsync onError:ProductDetail is null")
                }
            } else if (iapResult.responseCode == 10) {
                loadLoginFlow()
            } else if (iapResult.responseCode == 11) {
                loadUpdateFlow()
            } else {
                payError(iapResult.responseCode, iapResult.message)
            }
        }
    }

    /**
     * Dialogs are shown for every purchase in purchaseList at once, and each is non-cancelable. If
     * no detail matches a purchase, its title and price stay empty strings.
     */
    private fun showDialogPurchaseFix(productDetails: List<ProductDetail>) {
        for (purchase in purchaseList) {
            var title = ""
            var price = ""
            for (detail: ProductDetail in productDetails) {
                if (purchase.productId == detail.productId) {
                    title = detail.title
                    // The price and currency code are joined with no separator, so "1100" and
                    // "KRW" become "1100KRW".
                    price = detail.price + detail.priceCurrencyCode
                    break
                }
            }
            // 24-hour time; the default locale and time zone apply.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // purchaseTime is treated as epoch milliseconds, which is what Date(long) expects.
            val purchaseTime = Date(purchase.purchaseTime)
            AlertDialog.Builder(this)
                .setMessage(
                    getString(
                        R.string.bbg_text_pay_dialog_2_message,
                        title,
                        price,
                        format.format(purchaseTime)
                    )
                )
                .setCancelable(false)
                .setPositiveButton(getString(R.string.bbg_text_pay_dialog_2_btn)) { _, _ ->
                    val uploadPayInfo = UploadPayInfo()
                    uploadPayInfo.orderNum = purchase.developerPayload
                    uploadPayInfo.channelOrderNum = purchase.orderId
                    uploadPayInfo.payResult = purchase.originalJson
                    uploadPayInfo.oneStoreVersion = "21"
                    uploadPayInfo.payToken = purchase.purchaseToken
                    uploadPayInfo.signature = purchase.signature
                    this.purchase = purchase
                    verifyPayResult(purchase.developerPayload, uploadPayInfo)
                }
                .show()
        }
    }

    /**
     * The order string becomes the developer payload. It returns as purchase.developerPayload and
     * is uploaded as orderNum. Quantity is always 1.
     */
    override fun launchPurchase(order: String) {

        val purchaseFlowParamsBuilder = PurchaseFlowParams.newBuilder()
            .setProductId(mProductId)
            .setProductType("inapp")
            .setDeveloperPayload(order)
            .setQuantity(1)
            .setProductName("")
            .setGameUserId("")
            .setPromotionApplicable(false)

        mPurchaseClient.launchPurchaseFlow(this, purchaseFlowParamsBuilder.build())
    }

    override fun onPurchasesUpdated(
        iapResult: IapResult,
        purchaseDataList: MutableList<PurchaseData>?,
    ) {
        // A successful result with a null list fails this test and is routed by the response-code
        // branches below.
        if (iapResult.isSuccess && purchaseDataList != null) {
            for (purchase in purchaseDataList) {
                // The purchase is checked locally against the public key stored in initPay before
                // anything is uploaded.
                val result = OneStoreAppSecurity.verifyPurchase(
                    purchase.originalJson,
                    purchase.signature
                )
                if (result) {
                    val uploadPayInfo = UploadPayInfo()
                    uploadPayInfo.orderNum = purchase.developerPayload
                    uploadPayInfo.channelOrderNum = purchase.orderId
                    uploadPayInfo.payResult = purchase.originalJson
                    uploadPayInfo.oneStoreVersion = "21"
                    uploadPayInfo.payToken = purchase.purchaseToken
                    uploadPayInfo.signature = purchase.signature
                    this.purchase = purchase
                    verifyPayResult(purchase.developerPayload, uploadPayInfo)
                    // The analytics event is published only for purchases whose signature passed.
                    uploadAppFlyer(purchase)
                } else {
                    // Each purchase with a bad signature raises its own payError.
                    payError(
                        1, "Signature 정보가 유효하지 않습니다.\n\nSignature information is invalid."
                    )
                }
            }
        } else if (iapResult.responseCode == 1) {
            // In this callback, code 1 means cancellation. Elsewhere, code 1 is passed to
            // payError.
            payCancle()
        } else if (iapResult.responseCode == 10) {
            loadLoginFlow()
        } else if (iapResult.responseCode == 11) {
            loadUpdateFlow()
        } else {
            payError(iapResult.responseCode, iapResult.message)
        }
    }

    override fun startConsume(uploadPayInfo: UploadPayInfo) {

        // A fresh PurchaseData is built from the uploaded JSON, signature and app key, so
        // consuming does not depend on the purchase field.
        val purchaseData = PurchaseData(
            uploadPayInfo.payResult,
            uploadPayInfo.signature,
            purchaseAppKey
        )
        val consumeParams = ConsumeParams.newBuilder()
            .setDeveloperPayload(uploadPayInfo.orderNum)
            .setPurchaseData(purchaseData)
            .build()

        mPurchaseClient.consumeAsync(consumeParams) { iapResult: IapResult?, purchase: PurchaseData? ->
            if (iapResult!!.isSuccess) {
                if (isPurchaseFix()) {
                    // In fix mode, each consumption waits for the user to confirm in its own
                    // dialog.
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.bbg_text_pay_dialog_3_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.bbg_text_pay_dialog_3_btn)) { _, _ ->
                            purchaseList.remove(purchase)
                            LoadingDialog.dismiss()
                            // The activity only closes after every recovered purchase has been
                            // consumed and confirmed.
                            if (purchaseList.size == 0) {
                                finish()
                            }
                        }
                        .show()
                } else {
                    paySuccess()
                }
            } else if (iapResult.responseCode == 11) {
                loadUpdateFlow()
            } else {
                payError(iapResult.responseCode, iapResult.message)
            }
        }
    }

    private fun loadUpdateFlow() {
        // When the update or install succeeds, the old connection is ended and initPay rebuilds
        // the client and reconnects.
        mPurchaseClient.launchUpdateOrInstallFlow(this) { iapResult: IapResult ->
            if (iapResult.isSuccess) {
                // Reinitialising builds a new PurchaseClient and reconnects, so the earlier client
                // is ended first.
                mPurchaseClient.endConnection()
                initPay()
            } else {
                payError(iapResult.responseCode, iapResult.message)
            }
        }
    }

    private fun loadLoginFlow() {
        // A successful login restarts the whole setup: the old client is ended and initPay runs
        // again.
        mPurchaseClient.launchLoginFlowAsync(this) { iapResult: IapResult ->
            if (iapResult.isSuccess) {
                mPurchaseClient.endConnection()
                initPay()
            } else {
                payError(iapResult.responseCode, iapResult.message)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mPurchaseClient.endConnection()
    }

    /**
     * Publishes event 1001 with price, currency, product and order data. It does nothing when
     * skuDetail is null.
     */
    private fun uploadAppFlyer(purchaseData: PurchaseData) {
        skuDetail?.let {
            EventPublisher.instance().publish(
                1001,
                this,
                "purchase_event",
                Bundle().apply {
                    putString("price", it.price)
                    putString("title", it.title)
                    putString("description", it.title)
                    putString("priceCurrencyCode", it.priceCurrencyCode)
                    putString("type", it.type)
                    putString("payChannel", "iapOneStore")
                    putDouble("af_revenue", it.price.toDouble())
                    putString("af_currency", it.priceCurrencyCode)
                    putString("af_content_type", it.type)
                    putString("af_content_id", purchaseData.productId)
                    putString("productId", purchaseData.productId)
                    putString("orderId", purchaseData.orderId)
                    putString("orderNum", purchaseData.developerPayload)
                    // Inside apply, toString refers to the Bundle, so the full event payload is
                    // logged.
                    LogUtil.d(toString())
                }
            )
        }

    }
}
