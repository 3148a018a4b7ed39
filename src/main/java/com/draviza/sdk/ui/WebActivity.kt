/*
 * Opens a page in a BaseWebView from the HashMap passed as the "sdk_params" extra, and then acts
 * on the query of the intent's data string, if any. The page address starts with "web_url"; when
 * "web_json" is present, the activity's button link and a run of query parameters are added, taken
 * from HttpHeader, the extras and the JSON. The data query then selects one path: "inner" loads a
 * same-host web link in place, "outer" hands a web link to another app and finishes, no linkAction
 * publishes the parameters as an event and finishes, and anything else finishes. The system back
 * key is ignored, so the toolbar's close button or one of these paths ends the activity.
 */
package com.draviza.sdk.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.draviza.sdk.base.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.HttpHeader
import org.json.JSONObject
import java.util.HashMap

class WebActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extraData = intent.getSerializableExtra("sdk_params")
        // A missing extra, or one that is not a HashMap, ends the activity before any view is set.
        if (extraData == null || extraData !is HashMap<*, *>) {
            finish()
            return
        }
        // A missing "web_url" starts the address as an empty string.
        val url = StringBuffer().append((extraData["web_url"] ?: "") as String)
        val json = extraData["web_json"]
        if (json != null) {
            // JSONObject throws JSONException if "web_json" is not a valid JSON object string.
            val jsonObject = JSONObject(json as String)
            // The separator is chosen after the button link is added: an address with no "?" gets
            // "?", one that has a query already gets "&". A token, when present, is written as
            // "token=abc&" so areaId follows it directly; "notify_url" from the extras takes
            // precedence over the JSON's deliveryUrl.
            url.append(jsonObject.optJSONObject("activityContent")?.optString("btnLink"))
                .append(if (url.contains("?")) "&" else "?")
                .append((extraData["sp_current_access_token"] as String?)?.let { "token=$it&" } ?: "")
                .append("areaId=${HttpHeader.areaId}")
                .append("&gameId=${HttpHeader.gameId}")
                .append("&appId=${HttpHeader.packageId}")
                .append("&channelId=${HttpHeader.channelId}")
                .append("&devUniqueId=${HttpHeader.devUniqueId}")
                .append("&osVersion=${HttpHeader.osVersion}")
                .append("&os=${HttpHeader.os}")
                .append("&adId=${HttpHeader.adId}")
                .append((extraData["role_id"] as String?)?.let { "&roleId=$it" } ?: "")
                .append((extraData["zone_id"] as String?)?.let { "&serverId=$it" } ?: "")
                .append("&activityKey=${jsonObject.optString("activityKey")}")
                .append("&activityCode=${jsonObject.optString("activityCode")}")
                .append("&activityType=${jsonObject.optString("activityType")}")
                .append(
                    "&deliveryUrl=${
                        ((extraData["notify_url"] as String?)
                            ?: jsonObject.optJSONObject("activityContent")
                                ?.optString("deliveryUrl"))
                    }"
                )
                .append(
                    "&protocolVersion=${
                        jsonObject.optJSONObject("activityContent")?.optString("protocolVersion")
                    }"
                )
        }
        // The page is set before the data string is read, so it is loaded even when a later path
        // finishes the activity.
        setWebView(url.toString())

        // Without a data string, or with an empty one, the activity stays on the page just loaded.
        var dataUrl: String? = intent.dataString ?: return
        if (dataUrl.isNullOrEmpty())
            return
        // Everything after the first "?" is kept; if there is none, indexOf gives -1 and
        // substring(0) keeps the whole string.
        val queryString = dataUrl.substring(dataUrl.indexOf("?") + 1)

        val actionMap: MutableMap<String?, String?> = HashMap()
        val splitQueryString = queryString.split("&".toRegex()).toTypedArray()
        for (s in splitQueryString) {
            // Split at the first "=" only; the value is decoded, so a jump link keeps its own query
            val querySplit = s.split("=", limit = 2).toTypedArray()
            // Parameters without a value are skipped
            if (querySplit.size > 1) {
                // A key repeated in the query keeps its last value.
                actionMap[querySplit[0]] = Uri.decode(querySplit[1])
            }
        }
        // When the link is not http or https, or its host differs, nothing is loaded and the
        // activity stays on the current page.
        if (actionMap.containsKey("linkAction") && actionMap["linkAction"] == "inner"
            && actionMap.containsKey("jumpLink")
        ) {
            // Only a web page on the activity page's own host is loaded in the app
            actionMap["jumpLink"]?.takeIf { isWebLink(it) && Uri.parse(it).host == Uri.parse(url.toString()).host }
                ?.let { setWebView(it) }
        } else if (actionMap.containsKey("linkAction") && actionMap["linkAction"] == "outer"
            && actionMap.containsKey("jumpLink")
        ) {
            // Failures, such as no app able to view the link, are shown as a toast with their
            // message; the activity finishes either way.
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                val contentUrl: Uri = Uri.parse(actionMap["jumpLink"])
                intent.data = contentUrl
                // Only a web address is handed to other apps
                if (isWebLink(contentUrl.toString())) startActivity(intent)
            }catch (e: Exception){
                e.message?.let {
                    showToast(it)
                }
                e.printStackTrace()
            }
            finish()
        } else if (!actionMap.containsKey("linkAction") && actionMap.size > 0) {
            // The full map of parsed parameters is published under event code 35.
            EventPublisher.instance().publish(
                35,
                actionMap
            )
            finish()
        } else {
            finish()
        }
    }

    /**
     * Because super is not called, the system back key neither closes the activity nor steps back
     * in the page history.
     */
    override fun onBackPressed() {
        // can not use system key to close webView!!!!
    }

    /**
     * The scheme comparison is exact, so only lowercase "http" and "https" pass.
     */
    private fun isWebLink(link: String) = Uri.parse(link).scheme in listOf("http", "https")

    /**
     * Each call sets the layout again and creates a new web view, so an inner jump starts with no
     * history from the first page.
     */
    private fun setWebView(url: String) {
        setContentView(R.layout.bbg_activity_web)
        val webview = findViewById<BaseWebView>(R.id.web_view)

        webview.loadUrl(url)

        findViewById<ImageView>(R.id.web_back).setOnClickListener {
            // Back and forward move only within the web view's own history and do nothing at its
            // ends.
            if (webview.canGoBack()) {
                webview.goBack()
            }
        }
        findViewById<ImageView>(R.id.web_refresh).setOnClickListener {
            webview.reload()
        }
        findViewById<ImageView>(R.id.web_go).setOnClickListener {
            if (webview.canGoForward()) {
                webview.goForward()
            }
        }
        findViewById<TextView>(R.id.web_close).setOnClickListener {
            finish()
        }
    }
}
