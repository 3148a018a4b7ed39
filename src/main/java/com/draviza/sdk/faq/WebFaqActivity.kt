/*
 * Shows a customer-service web page in a full-screen WebView and connects the page's photo
 * requests to the system picker. onCreate takes the page address, role fields and an extra value
 * from the "sdk_params" map extra, or from the role object saved under "sp_role_info". It then
 * appends bundle id, language, role and extra values as query parameters and loads the page. The
 * page calls bbgNativeJs.getPhoto(), which opens the picker and hands the chosen image Uri to
 * FaqImageUtil. Each value posted to the FaqViewModel url LiveData is passed back into the page
 * through getPhotoSuccess or getPhotoFail.
 */
package com.draviza.sdk.faq

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

import com.draviza.sdk.faq.model.FaqViewModel
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SubmitRoleInfo
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.BaseWebView
import com.draviza.sdk.util.FaqImageUtil
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.PackageUtil
import com.draviza.sdk.util.SharePrefUtil
import com.draviza.sdk.util.Web5497Workaround

import java.net.URLEncoder

/**
 * Faq 客服H5
 */
class WebFaqActivity : BaseActivity() {

    /**
     * Every use goes through ?. so a missing view in the layout gives no-ops, not crashes.
     */
    var webView: BaseWebView? = null
    var editText: EditText? = null
    var btn: Button? = null
    /**
     * The role and server fields start as "" and stay that way when neither the intent nor saved
     * data supplies them, so they are still sent as empty query values.
     */
    var roleId: String? = ""
    var roleName: String? = ""
    var serverId: String? = ""
    var serverName: String? = ""
    /**
     * Sent only when it is not "", see getExpandProperty.
     */
    var expand: String? = ""
    /**
     * Filled in onCreate before the query string is built, and compared with TEST_URL afterwards.
     */
    var url   = ""

    val TEST_URL = "https://test-customer-service.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.bbg_activity_faq_web)
        webView = findViewById(R.id.activity_faq_web)
        // Added before loadUrl below, so the page that loads can already reach the bridge under
        // the name "bbgNativeJs".
        webView?.addJavascriptInterface(JavaScriptInterface(this), "bbgNativeJs")

        //sdk传过来的数据 getSerializableExtra是Object，要转成HashMap
        intent.getSerializableExtra("sdk_params")?.apply {
            (this as? HashMap<String, Any>)?.run {
                // If "web_url" is absent, the packaged FAQ address is used. Either value must be a
                // String for the cast.
                url = (get("web_url")?:PackageUtil.faqUrl(this@WebFaqActivity)) as String
                // Backslashes are stripped, so a\"b becomes a"b before it is encoded later.
                expand = ((get("faq_expand")?:"") as String).replace("\\","")
                // A "role_id" key means all four role values come from the intent, and any missing
                // one becomes "". Otherwise the saved role is used.
                if(containsKey("role_id")){
                    roleId = (get("role_id")?:"") as String
                    roleName = (get("role_name")?:"") as String
                    serverId = (get("zone_id")?:"") as String
                    serverName = (get("zone_name")?:"") as String
                }else{
                    // Any other stored type, or nothing stored, leaves the role fields as "".
                    val roleInfo=SharePrefUtil.readObject(this@WebFaqActivity,"sp_role_info")
                        if(roleInfo is SubmitRoleInfo){
                            roleId  = roleInfo.roleId
                            roleName = roleInfo.roleName
                            serverId = roleInfo.serverId
                            serverName = roleInfo.serverName
                        }
                }
            }
        } ?: run {
           // Runs only when the intent has no "sdk_params" extra.
           url = PackageUtil.faqUrl(this)
        }
        var pageUrl = StringBuffer(url)
            .append("?")
            .append(HttpHeader.toUrlProperty())
            .append("&bundleId=").append(packageName)
            .append("&language=").append(getCurrentLocale(this))
            .append(getRoleProperty())
            .append(getExpandProperty())
        editText?.setText(pageUrl)
        webView?.loadUrl("$pageUrl")
        LogUtil.i("$pageUrl")
        //回调 获取H5 文件
        ViewModelProvider(this).get(FaqViewModel::class.java).url.observe(this) {
            if(it != null){
                webView?.loadUrl("javascript:getPhotoSuccess(\"$it\")")
                showToast("javascript:getPhotoSuccess(\"$it\")")
            }else{
                webView?.loadUrl("javascript:getPhotoFail(\"$it\")")
                showToast("javascript:getPhotoFail(\"$it\")")
            }
        }
        //如果是测试环境通过url，显示sdk的参数
        if (url == TEST_URL) {
            findViewById<TextView>(R.id.activity_faq_web_js).run {
                visibility = View.VISIBLE;
                text = "Beta:$pageUrl"
            }
        }
        findViewById<ImageView>(R.id.activity_faq_web_close).setOnClickListener {
            finish()
        }
        // Back and forward (below) do nothing when the WebView has no history in that direction.
        findViewById<ImageView>(R.id.activity_faq_web_back).setOnClickListener {
            webView?.run {
                if (canGoBack()) {
                    goBack()
                }
            }
        }
        findViewById<ImageView>(R.id.activity_faq_web_go).setOnClickListener {
            webView?.run {
                if (canGoForward()) {
                    goForward()
                }
            }
        }
        findViewById<ImageView>(R.id.activity_faq_web_refresh).setOnClickListener {
            webView?.run {
                reload()
            }
        }

        Web5497Workaround.assistActivity(this)
    }


    override fun showToast(string: String) {
    }
    /**
     * Only the two names are URL-encoded: roleName "A B" becomes "A+B", while roleId and serverId
     * are appended as they are.
     */
    private fun getRoleProperty(): String {
        return "&roleId=$roleId&roleName=${
            URLEncoder.encode(
                roleName,
                "UTF-8"
            )
        }&serverId=$serverId&serverName=${URLEncoder.encode(serverName, "UTF-8")}"
    }
    /**
     * Returns "" when expand is empty. Otherwise "{x}" becomes "&expand=%7Bx%7D".
     */
    private fun getExpandProperty(): String {
        return  if (expand!="") "&expand=${URLEncoder.encode(expand, "UTF-8")}" else ""
    }
    /**
     * Inner, so it can use the activity's webView, showToast and registerForActivityResult.
     */
    inner class JavaScriptInterface(var activity: BaseActivity) {
        /**
         * The page calls this as bbgNativeJs.getPhoto().
         */
        @JavascriptInterface
        fun getPhoto() {
            // Opens a picker over external images. If no app can handle ACTION_PICK, launch
            // throws, and the page gets getPhotoFail("Photo App not found").
            try {
                startForResult.launch(
                    Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
                showToast("javascript:getPhotoFail(\"Photo App not found\")")
                webView?.loadUrl("javascript:getPhotoFail(\"Photo App not found\")")
            }
        }

        /**
         * Registered while the interface is constructed, which happens in onCreate, before the
         * activity starts, as registerForActivityResult requires.
         */
        private val startForResult: ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == RESULT_OK) {
                    // An OK result without a Uri does nothing here, and the page gets no callback
                    // from this block.
                    result.data?.data?.let {
                        FaqImageUtil.dealImage(activity, it)
                    }
                } else {
                    // Cancel and every other non-OK result code are reported to the page as
                    // "startForResultFail".
                    showToast("javascript:getPhotoFail(\"startForResultFail\")")
                    webView?.loadUrl("javascript:getPhotoFail(\"startForResultFail\")")
                }
            }
    }
}
