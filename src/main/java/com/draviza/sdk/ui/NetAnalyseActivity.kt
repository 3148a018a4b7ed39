/*
 * Runs a network analysis screen for one game role and server. onCreate reads the role and zone
 * values and the target addresses from the "sdk_params" extra into map and ips, then builds the
 * views. A tap on the start button hands map, ips and a listener to
 * NetAnalysisUtil.registerAndStart. Each latency value posted to pingData is rendered as a
 * coloured quality label and a delay label. isStarting is set by starting() and cleared by end(),
 * both on the UI thread, and it blocks the close and start buttons while it is set; onDestroy
 * unregisters from NetAnalysisUtil.
 */
package com.draviza.sdk.ui

import android.os.Bundle
import android.text.Html
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.lifecycle.MutableLiveData
import com.draviza.sdk.area.base.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.util.NetAnalysisUtil
import com.selvalio.library.netanalysis.callback.OnSdkListener
import com.selvalio.library.netanalysis.module.UCNetworkInfo
import com.selvalio.library.netanalysis.module.UCSdkStatus
import org.json.JSONArray

class NetAnalyseActivity : BaseActivity() {

    var selectedUser: CurrentLoginUser? = null

    lateinit var popupWindow: ListPopupWindow

    /**
     * Each value posted here redraws both the connect and the delay text through the observer set
     * in onCreate.
     */
    var pingData = MutableLiveData<Int>()
    var mRoleName = ""
    var mRoleId = ""
    var mServerId = ""
    var mServerName = ""
    /**
     * Holds the four role and zone keys that are handed to registerAndStart; a key missing from
     * the extra is stored as "".
     */
    var map = HashMap<String, String>()
    /**
     * Holds one entry per element of a JSON array, or else the raw string as one entry, so a
     * missing net_analyse_ip gives a list holding one empty string.
     */
    var ips = ArrayList<String>()
    /**
     * Written only inside runOnUiThread blocks, and read by click listeners that also run on the
     * main thread.
     */
    var isStarting = false

    lateinit var closeBtn: ImageView
    lateinit var connect: TextView
    lateinit var delay: TextView
    lateinit var server: TextView
    lateinit var startBtn: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() does not return, so when the extra is missing or is not a HashMap the rest of
        // onCreate still runs, using the empty defaults.
        intent.getSerializableExtra("sdk_params")?.apply {
            if (this is HashMap<*, *>) {
                // A value present under one of these keys that is not a String throws
                // ClassCastException here.
                mRoleId = this["role_id"] as String? ?: ""
                mRoleName = this["role_name"] as String? ?: ""
                mServerId = this["zone_id"] as String? ?: ""
                mServerName = this["zone_name"] as String? ?: ""
                map.putAll(mapOf("role_id" to mRoleId, "role_name" to mRoleName,
                    "zone_id" to mServerId, "zone_name" to mServerName))
                val net_analyse_ip = this["net_analyse_ip"] as String? ?: ""
                try {
                    // For example, the string ["a","b"] gives two entries, while a bare a is not
                    // parsed as JSON and becomes one entry in the catch block.
                    val jsonArray = JSONArray(net_analyse_ip)
                    val length = jsonArray.length()
                    for (index in 0 until length) {
                        ips.add(jsonArray.optString(index))
                    }
                } catch (e:Exception) {
                    // Not a JSON array: treat the value as a single address
                    ips.add(net_analyse_ip)
                }

            } else {
                close()
            }
        } ?: close()


        // The window feature must be requested before setContentView, or Android throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.bbg_layout_dialog_net_analyse)

        closeBtn = findViewById(R.id.bbg_layout_title_img_close)
        // While a run is in progress, the close button shows a toast instead of finishing the
        // activity.
        closeBtn.setOnClickListener {
            if (isStarting) {
                showToast(getString(R.string.bbg_text_dialog_net_analyse_loading))
            } else {
                finish()
            }
        }

        findViewById<TextView>(R.id.bbg_layout_title_text).text =
            getString(R.string.bbg_text_dialog_net_analyse_title)

        connect = findViewById(R.id.bbg_layout_dialog_text_connect)
        delay = findViewById(R.id.bbg_layout_dialog_text_delay)

        server = findViewById(R.id.bbg_layout_dialog_text_server)

        // The server name is formatted into a string resource, so a missing zone_name shows only
        // the resource text around an empty value.
        server.text = getString(R.string.bbg_text_dialog_net_analyse_server, mServerName)
        startBtn = findViewById(R.id.bbg_layout_dialog_btn_confirm)
        startBtn.setOnClickListener {
            if (isStarting) {
                showToast(getString(R.string.bbg_text_dialog_net_analyse_loading))

            } else {
                // Busy from the tap on, so that a quick second tap does not start a second run.
                starting()
                NetAnalysisUtil.registerAndStart(
                    this,
                    map,
                    ips,
                    object : OnSdkListener {
                        override fun onRegister(code: UCSdkStatus?) {
                            // Registration may report back off the UI thread; starting() moves
                            // the busy state to the main thread.
                            starting()
                        }

                        // Network status changes reported by the library are ignored here.
                        override fun onNetworkStatusChanged(networkInfo: UCNetworkInfo?) {
                        }
                    }
                )
            }
        }
        // Indexes 0 to 5 are read below, so this array needs at least six entries.
        val resultTexts = resources.getStringArray(R.array.net_analyse_result)
        // Bound to the activity's lifecycle, so labels update only while it is started, and the
        // latest value is delivered again when it returns.
        pingData.observe(this) {
            // Latency buckets in ms: 0–20, 21–50, 51–100 and 101–500 use resultTexts entries 0 to
            // 3. Anything else, including negative values, falls to entry 4. A value of 35 shows
            // entry 1 in yellow.
            connect.text = if (it in 0..20) {
                Html.fromHtml(
                    getString(R.string.bbg_text_dialog_net_analyse_connect) +
                            "<font color='#3BCB84'>${resultTexts[0]}</font>"
                )

            } else if (it in 21..50) {
                Html.fromHtml(
                    getString(R.string.bbg_text_dialog_net_analyse_connect) +
                            "<font color='#FFDD38'>${resultTexts[1]}</font>"
                )

            } else if (it in 51..100) {
                Html.fromHtml(
                    getString(R.string.bbg_text_dialog_net_analyse_connect) +
                            "<font color='#FC7900'>${resultTexts[2]}</font>"
                )

            } else if (it in 101..500) {
                Html.fromHtml(
                    getString(R.string.bbg_text_dialog_net_analyse_connect) +
                            "<font color='#FF0000'>${resultTexts[3]}</font>"
                )

            } else {
                Html.fromHtml(
                    getString(R.string.bbg_text_dialog_net_analyse_connect) +
                            "<font color='#6A6A6A'>${resultTexts[4]}</font>"
                )
            }

            // Same buckets and colours as the connect text; a value of 35 prints 35ms in yellow.
            delay.text = if (it in 0..20) {
                Html.fromHtml(
                    getString(R.string.bbg_text_dialog_net_analyse_delay) +
                            "<font color='#3BCB84'>${it}ms</font>"
                )

            } else if (it in 21..50) {
                Html.fromHtml(
                    getString(R.string.bbg_text_dialog_net_analyse_delay) +
                            "<font color='#FFDD38'>${it}ms</font>"
                )
            } else if (it in 51..100) {
                Html.fromHtml(
                    getString(R.string.bbg_text_dialog_net_analyse_delay) +
                            "<font color='#FC7900'>${it}ms</font>"
                )

            } else if (it in 101..500) {
                Html.fromHtml(
                    getString(R.string.bbg_text_dialog_net_analyse_delay) +
                            "<font color='#FF0000'>${it}ms</font>"
                )

            } else {
                // Outside 0..500 the number is not shown; entry 5 of resultTexts is shown instead.
                Html.fromHtml(
                    getString(R.string.bbg_text_dialog_net_analyse_delay) +
                            "<font color='#6A6A6A'>${resultTexts[5]}</font>"
                )
            }

        }
    }

    /**
     * Safe to call twice, as happens with the tap and then onRegister. It sets the label and the
     * grey background again each time. runOnUiThread runs the block at once on the main thread, or
     * posts it from any other thread.
     */
    fun starting() {
        runOnUiThread {
            isStarting = true
            findViewById<TextView>(R.id.bbg_layout_dialog_btn_text).text =
                getString(R.string.bbg_text_dialog_net_analyse_loading)
            startBtn.setBackgroundResource(R.drawable.bbg_layout_dialog_btn_bg_gray)
        }
    }

    /**
     * Puts back the start label and the normal background, and clears the flag so the close and
     * start buttons act again.
     */
    fun end() {
        runOnUiThread {
            isStarting = false
            findViewById<TextView>(R.id.bbg_layout_dialog_btn_text).text =
                getString(R.string.bbg_text_dialog_net_analyse_start)
            startBtn.setBackgroundResource(R.drawable.bbg_layout_dialog_btn_bg)
        }
    }

    /**
     * Used only when the launch parameters are missing or of the wrong type.
     */
    private fun close() {
        showToast("server param error")
        finish()
    }

    /**
     * Unregisters from the library before the activity's own teardown runs.
     */
    override fun onDestroy() {
        NetAnalysisUtil.unregister()
        super.onDestroy()
    }

    // Back is ignored; the dialog is closed with its close button
    override fun onBackPressed() {
    }
}
