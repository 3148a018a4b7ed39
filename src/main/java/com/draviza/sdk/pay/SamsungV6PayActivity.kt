/*
 * Runs Samsung in-app billing for one product, and can also replay purchases that are already
 * owned. initPay asks the helper for owned items. In normal mode it loads the product's price and
 * calls createOrder. launchPurchase then pays with the order as the pass-through value and sends
 * the decoded order to verifyPayResult. In recovery mode (isPurchaseFix) owned consumables fill
 * consumeItemMap and purchaseList, and a dialog is shown for each owned item. startConsume
 * consumes the chosen purchase ID. It then reports success, or, in recovery mode, closes the
 * activity once every recorded consumable has been confirmed.
 */
package com.draviza.sdk.pay

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.Base64
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.google.R
import com.draviza.sdk.model.UploadPayInfo
import com.draviza.sdk.util.LogUtil
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import org.json.JSONObject
import kotlin.text.Charsets

class SamsungV6PayActivity : BasePayActivity() {

    /**
     * Assigned only in initPay; launchPurchase and startConsume use it, so calling them before
     * initPay throws UninitializedPropertyAccessException.
     */
    private lateinit var mIapHelper: IapHelper
    /**
     * Purchase ID to item ID for owned consumables found in recovery mode. Entries are removed as
     * consumption succeeds, and in recovery mode the activity finishes when the map becomes empty.
     */
    private val consumeItemMap: HashMap<String?, String?> = HashMap()
    /**
     * Purchase ID of the last consumable bought through launchPurchase. Outside recovery mode it
     * is the ID startConsume consumes, and it is reset to empty after a successful consume.
     */
    private var mConsumablePurchaseIDs = ""
    /**
     * Every owned product returned in recovery mode, consumable or not. It drives the dialogs and
     * the purchase ID lookup in startConsume.
     */
    private val purchaseList: ArrayList<OwnedProductVo> = ArrayList<OwnedProductVo>()

    override fun initPay() {
        val context: Context = this
        mIapHelper = IapHelper.getInstance(context)

        // Test mode is chosen when the developer-mode flag is set or the LogUtil.logToFile check
        // for "galaxy.debug" returns true; otherwise production mode is used.
        mIapHelper.setOperationMode(
            if (getDeveloperMode() || LogUtil.logToFile(context, "galaxy.debug"))
                HelperDefine.OperationMode.OPERATION_MODE_TEST
            else
                HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION
        )


        // Success requires a non-null error object with code 0. A null error object is treated as
        // a failure and ends in payError.
        mIapHelper.getOwnedList("all") { _errorVo, ownedProductList ->
            if (_errorVo != null && _errorVo.errorCode == 0) {
                //Check Purchase fix
                val purchaseFix = isPurchaseFix()
                if (purchaseFix) {
                    if (ownedProductList != null && ownedProductList.size > 0) {
                        val builder = StringBuffer()
                        val cnt = ownedProductList.size
                        for (i in 0 until cnt) {
                            val ownedProductVo = ownedProductList[i]
                            if (ownedProductVo.isConsumable) {
                                try {
                                    // Keying on purchase ID skips a purchase already recorded. For
                                    // example, owned consumables with item IDs A and B plus one
                                    // non-consumable give the map two entries and the query string
                                    // "A,B".
                                    if (consumeItemMap.get(ownedProductVo.purchaseId) == null) {
                                        consumeItemMap[ownedProductVo.purchaseId] =
                                            ownedProductVo.itemId
                                        if (builder.length == 0) {
                                            builder.append(ownedProductVo.itemId)
                                        } else {
                                            builder.append(",").append(ownedProductVo.itemId)
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        // Non-consumables are added too, so each owned item gets its own dialog,
                        // even though only consumables went into the map.
                        purchaseList.addAll(ownedProductList)
                        // The detail query is only used for names and prices in the dialogs, so
                        // its error value is ignored and a failed query gives no details.
                        mIapHelper.getProductsDetails(builder.toString()) { _errorVo, productList ->
                            showDialogPurchaseFix(productList ?: ArrayList())
                        }

                    } else {
                        // Recovery mode with nothing owned: the only button closes the activity.
                        AlertDialog.Builder(this)
                            .setMessage(getString(R.string.bbg_text_pay_dialog_1_message))
                            .setCancelable(false)
                            .setPositiveButton(
                                getString(R.string.bbg_text_pay_dialog_1_btn)
                            ) { _, _ ->
                                finish()
                            }
                            .show()
                    }
                } else {
                    // One createOrder call per returned detail, using its currency and price. An
                    // empty or null list with code 0 makes no call and reports no error.
                    mIapHelper.getProductsDetails(mProductId) { _errorVo, productList ->
                        if (_errorVo != null && _errorVo.errorCode == 0) {
                            if (productList != null && productList.size > 0) {
                                for (item in productList) {
                                    createOrder(item.currencyCode, item.itemPrice.toString())
                                }
                            }
                        } else {
                            val errorString: String =
                                if (_errorVo != null) _errorVo.errorString else "_errorVo is null"
                            payError(1, errorString)
                        }
                    }
                }
            } else {
                payError(1, "onGetOwnedProducts Error")
            }
        }
    }

    /**
     * Code 0 continues, code 1 is a user cancel, and any other result goes to payError(-1). A null
     * error object gives the text "null" there.
     */
    override fun launchPurchase(order: String) {
        mIapHelper.startPayment(
            mProductId,
            order
        ) { _errorVo, _purchaseVo ->
            if (_errorVo != null && _errorVo.errorCode == 0) {
                if (_purchaseVo != null) {
                    // Purchases with no pass-through parameter, or that are not consumable, skip
                    // verification and the event upload, and are reported as failed.
                    val passThroughParam = _purchaseVo.passThroughParam
                    if ((passThroughParam != null)) {
                        if (_purchaseVo.isConsumable) {
                            // Saved before verification so that startConsume, outside recovery
                            // mode, knows which purchase to consume.
                            mConsumablePurchaseIDs = _purchaseVo.purchaseId
                            try {
                                val jsonObject = JSONObject(_purchaseVo.jsonString)
                                // The purchase JSON's mPassThroughParam is Base64-decoded to UTF-8
                                // to recover the order string. Bad Base64 or bad JSON throws and
                                // lands in the catch below.
                                val decode = Base64.decode(
                                    jsonObject.optString("mPassThroughParam"),
                                    Base64.DEFAULT
                                )
                                val orderAndUserStr =
                                    String(decode, Charsets.UTF_8)
                                val uploadPayInfo = UploadPayInfo()
                                uploadPayInfo.setOrderNum(orderAndUserStr)
                                // The purchase ID is stored as payResult; in recovery mode
                                // startConsume matches it against purchaseList.
                                uploadPayInfo.setPayResult(
                                    jsonObject.optString(
                                        "mPurchaseId",
                                        ""
                                    )
                                )
                                uploadPayInfo.setChannelOrderNum(
                                    jsonObject.optString(
                                        "mPaymentId",
                                        ""
                                    )
                                )
                                uploadPayInfo.setPurchaseDate(
                                    jsonObject.optString(
                                        "mPurchaseDate",
                                        ""
                                    )
                                )
                                uploadPayInfo.setProtocolVersion("6.1")
                                verifyPayResult(orderAndUserStr, uploadPayInfo)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                payError(1, e.message.toString())
                            }

                            // Placed after the try/catch, so the purchase event is published even
                            // when parsing or verification threw.
                            uploadAppFlyer(_purchaseVo)
                        } else {
                            payError(1, "purchase not consumable")
                        }
                    } else {
                        payError(1, "passThroughParam: null")
                    }
                } else {
                    payError(-1, "_purchaseVo: null")
                }
            } else if (_errorVo != null && _errorVo.errorCode == 1) {
                payCancle()
            } else {
                payError(-1, _errorVo.toString())
            }
        }
    }

    /**
     * Shows one dialog per owned item. Name and price come from the detail with the same item ID,
     * and blanks are used when none matches. Each button builds the same verification record as
     * launchPurchase, but from the owned item's JSON.
     */
    private fun showDialogPurchaseFix(productDetails: List<ProductVo>) {
        purchaseList.forEach {
            val product = productDetails.firstOrNull { p-> it.itemId == p.itemId }

            val message = getString(
                R.string.bbg_text_pay_dialog_2_message,
                product?.itemName?:"",
                product?.itemPriceString?:"",
                it.purchaseDate
            )
            AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.bbg_text_pay_dialog_2_btn)) { _, _ ->
                    try {
                        val jsonObject = JSONObject(it.jsonString)
                        val decode = Base64.decode(
                            jsonObject.optString("mPassThroughParam"),
                            Base64.DEFAULT
                        )
                        val orderAndUserStr =
                            String(decode, Charsets.UTF_8)
                        val uploadPayInfo = UploadPayInfo()
                        uploadPayInfo.setOrderNum(orderAndUserStr)
                        uploadPayInfo.setPayResult(
                            jsonObject.optString(
                                "mPurchaseId",
                                ""
                            )
                        )
                        uploadPayInfo.setChannelOrderNum(
                            jsonObject.optString(
                                "mPaymentId",
                                ""
                            )
                        )
                        uploadPayInfo.setPurchaseDate(
                            jsonObject.optString(
                                "mPurchaseDate",
                                ""
                            )
                        )
                        uploadPayInfo.setProtocolVersion("6.1")
                        verifyPayResult(orderAndUserStr, uploadPayInfo)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        payError(1, e.message.toString())
                    }
                }.show()
        }
    }

    override fun startConsume(uploadPayInfo: UploadPayInfo) {

        // Recovery mode picks the owned purchase whose ID equals payResult: with owned purchases
        // P1 and P2 and payResult P2 it yields P2. With no match it passes an empty string.
        val consumablePurchaseIDs: String = if (isPurchaseFix()) {
            purchaseList.firstOrNull {
                it.purchaseId == uploadPayInfo.payResult
            }?.purchaseId ?: ""
        } else {
            mConsumablePurchaseIDs
        }
        // Results are processed only for code 0. Items whose status code is not 0 are skipped
        // without any report.
        mIapHelper.consumePurchasedItems(consumablePurchaseIDs) { _errorVo, _consumeVoList ->

            if (_errorVo.errorCode == 0) {
                if (_consumeVoList != null) {
                    try {
                        _consumeVoList.forEach {
                            if (it.statusCode == 0) {
                                // The map entry is removed only when the user confirms. With two
                                // recovered consumables, the first confirmation leaves one entry
                                // and the second empties the map and finishes the activity.
                                if (isPurchaseFix()) {
                                    AlertDialog.Builder(this)
                                        .setMessage(getString(R.string.bbg_text_pay_dialog_3_message))
                                        .setCancelable(false)
                                        .setPositiveButton(
                                            getString(R.string.bbg_text_pay_dialog_3_btn)
                                        ) { _, _ ->
                                            consumeItemMap.remove(it.purchaseId)
                                            if (consumeItemMap.size == 0) {
                                                finish()
                                            }
                                        }.show()
                                } else {
                                    // Normal mode clears the stored ID so a later consume cannot
                                    // reuse it, then reports success.
                                    consumeItemMap.remove(it.purchaseId)
                                    mConsumablePurchaseIDs = ""
                                    paySuccess()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // The message uses the error object's text rather than the exception's.
                        payError(
                            _errorVo.errorCode,
                            "onConsumePurchasedItems: Exception :" + _errorVo.errorString
                        )
                    }
                }
            } else {
                payError(
                    _errorVo.errorCode,
                    "onConsumePurchasedItems: Exception :" + _errorVo.errorString
                )
            }
        }
    }

    /**
     * Publishes event code 1001 named "purchase_event". The price is sent both as a string and as
     * the double af_revenue, and the currency and item type also appear under two keys.
     */
    private fun uploadAppFlyer(purchaseVo: PurchaseVo) {
        EventPublisher.instance()
            .publish(
                1001, this,
                "purchase_event",
                Bundle().apply {
                    putString("price", purchaseVo.itemPrice.toString())
                    putString("title", purchaseVo.itemName)
                    putString("description", purchaseVo.itemDesc)
                    putString("priceCurrencyCode", purchaseVo.currencyCode)
                    putString("type", purchaseVo.type)
                    putString("payChannel", "Samsung")
                    putDouble("af_revenue", purchaseVo.itemPrice)
                    putString("af_currency", purchaseVo.currencyCode)
                    putString("af_content_type", purchaseVo.type)
                    putString("af_content_id", purchaseVo.itemId)
                    // **** Payment Information EXTRA START **** //
                    putString("productId", purchaseVo.itemId)
                    putString("orderId", purchaseVo.paymentId)
                    // Taken straight from passThroughParam with no Base64 decoding, unlike the
                    // order string given to verifyPayResult.
                    putString("orderNum", purchaseVo.passThroughParam)
                }.also {
                    // Logs the bundle's contents; also returns the same bundle, so the logged
                    // values are exactly what is published.
                    LogUtil.d(it.toString())
                }
            )
    }
}
