/*
 * Builds and shows a non-cancelable phone dialog for the register, reset-password, bind and unbind
 * scenes, and passes a validated PhoneType to the callback from getReturnBack. loginDetail
 * inflates the layout, binds the lateinit views and wires the verify-code, region and confirm
 * listeners. It must run before saveCache or any check, because those read the views it assigns.
 * The verify-code button sends the country code and scene to the V3 service and, on success, runs
 * a 60-second countdown before it re-enables itself.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow
import androidx.lifecycle.ViewModelProvider
import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.V3ApiManager
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.MobileCache
import com.draviza.sdk.model.MobileViewModel
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.model.PhoneType
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.ui.WebDialog
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * The lateinit views below are assigned only inside loginDetail, so reading them earlier throws
 * UninitializedPropertyAccessException.
 */
open class Tw2PhoneRegister(var activity: BaseActivity, var scenes: String) : LoginOperation() {
    private var alertDialog: AlertDialog? = null
    private lateinit var phoneEditText: EditText
    private lateinit var codeEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var confirmEditText: EditText
    private lateinit var verifyCode: Chronometer
    private lateinit var region_code: TextView
    private lateinit var checkBox: CheckBox

    /**
     * Any exception from dismiss is swallowed, so calling this when the dialog was never created
     * or is already gone does nothing.
     */
    fun dismissDialog() {
        try {
            alertDialog?.dismiss()
        } catch (_: Exception) {
        }
    }

    override fun loginDetail() {
        val builder =
            AlertDialog.Builder(
                activity,
                R.style.Theme_AppCompat_Dialog_Alert
            )
        // Back and outside taps do not close the dialog; only the close icon or dismissDialog
        // does.
        builder.setCancelable(false)
        val view = LayoutInflater.from(activity).inflate(R.layout.bbg_activity_tw2_phone_register, null)
        val createTitle = view.findViewById<TextView>(R.id.bbg_layout_title_text)
        createTitle.setPadding(0,6,0,6)
        // A scene matching none of these branches keeps whatever title the layout provides.
        when (scenes) {
            PhoneScenes.REGISTER -> {
                createTitle.text = activity.getString(R.string.bbg_title_register)
            }

            PhoneScenes.PWD -> {
                createTitle.text = activity.getString(R.string.bbg_title_reset_password)
            }

            PhoneScenes.BIND -> {
                createTitle.text = activity.getString(R.string.bbg_text_dialog_confirm_btn_connect_to, activity.getString(R.string.bbg_text_activity_bind_mobile))
            }

            PhoneScenes.UNBIND -> {
                createTitle.text = "Unbind Mobile"
            }
        }

        val createCancel = view.findViewById<ImageView>(R.id.bbg_layout_title_img_close)
        createCancel.setOnClickListener {
            alertDialog?.dismiss()
        }

        val loginBtn = view.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_confirm)
        // The listener captures fields that are assigned further down, which is fine because it
        // only runs on a click after loginDetail has finished.
        loginBtn.setOnClickListener {
            if (UIUtils.isOneClick()) {
                // The && chain short-circuits, so only the first failing check shows its toast,
                // and the callback fires only when all four pass.
                if (checkPhoneParam() && checkCode() && checkPassword() && checkAgreement()) {
                    // 把所有信息 返回给上层
                    getReturnBack().invoke(
                        PhoneType(
                            region_code.text.toString().substringAfter("+"),
                            phoneEditText.text.toString(),
                            Md5Util.getMD5(passwordEditText.text.toString()),
                            scenes
                        ).apply {
                            // Everything up to and including "+" is dropped from the region label,
                            // so "+1" is sent as "1". The password is sent as an MD5 hash, while
                            // the verify code is sent as typed.
                            this.setVerifyCode(codeEditText.text.toString())
                        }
                    )
                }
                // 隐藏键盘
                hideKeyboard(it)
            }
        }

        phoneEditText = view.findViewById(R.id.phone_edit_text)
        codeEditText = view.findViewById(R.id.verify_code_edit_text)
        passwordEditText = view.findViewById(R.id.password_edit_text)
        confirmEditText = view.findViewById(R.id.password_confirm_edit_text)
        verifyCode = view.findViewById(R.id.get_phone_verify_code_btn)
        // 获取验证码监听
        verifyCode.setOnClickListener {
            if (UIUtils.isOneClick()) {
                if (checkPhoneParam()) {
                    // The button is disabled before the request so a second tap cannot start
                    // another request. It is re-enabled only on failure or when the countdown
                    // ends.
                    verifyCode.isClickable = false
                    CommonApiManager.retrofit<ResponseData>(BBGApiManager) {
                        api = V3ApiManager.getService().v3VerifyCode(
                            phoneEditText.text.toString(),
                            RequestBody.create(
                                MediaType.parse("application/json; charset=utf-8"),
                                "{\"countryCode\":\"${region_code.text.toString().substringAfter("+")}\"" +
                                        ",\"scenes\":\"$scenes\"}"
                            )
                        )

                        onSuccess {
                            // The counter drops before it is shown, so ticks display 59s down to
                            // 0s. The next tick restores the label and unlocks the button, and the
                            // tick after that, at -1, stops the chronometer.
                            var timeSecond = 60
                            // Resetting base restarts the chronometer's elapsed time from now. The
                            // label text comes from the format string set on each tick.
                            verifyCode.base = SystemClock.elapsedRealtime()
                            verifyCode.setOnChronometerTickListener {
                                when {
                                    // 到点停止计时
                                    timeSecond < 0 -> {
                                        it.stop()
                                    }
                                    // 计时结束
                                    timeSecond == 0 -> {
                                        it.format = activity.getString(R.string.bbg_text_get_verify_code)
                                        verifyCode.isClickable = true
                                        timeSecond--
                                    }
                                    // 计时中
                                    else -> {
                                        timeSecond--
                                        it.format = "${timeSecond}s"
                                    }
                                }
                            }
                            verifyCode.start()
                        }

                        onFailed { errorCode, _ ->
                            activity.runOnUiThread {
                                verifyCode.isClickable = true
                                ShowToast.showNetError(activity, errorCode)
                            }
                        }
                    }
                }
            }
            // 隐藏键盘
            hideKeyboard(it)
        }

        region_code = view.findViewById<TextView>(R.id.region_code_selector)
        region_code.setOnClickListener { it ->
            hideKeyboard(it)
            // The bundled region array is the fallback when no cached list is stored.
            val bundledList = activity.resources!!.getStringArray(R.array.region_list).asList()
            // 优先使用缓存的区号列表
            val regionList = (SharePrefUtil.readObject(activity, "sp_region_code") as? List<*>) ?: bundledList
            val listPopupWindow = ListPopupWindow(activity)
            listPopupWindow.setAdapter(
                ArrayAdapter(
                    activity,
                    android.R.layout.simple_list_item_1,
                    regionList
                )
            )
            listPopupWindow.anchorView = region_code
            // The popup is 80dp wide; at a density of 2.0 that is 160 px.
            listPopupWindow.width = dp2px(80)
            listPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            listPopupWindow.isModal = true
            listPopupWindow.promptPosition = ListPopupWindow.POSITION_PROMPT_BELOW
            // The chosen entry replaces the region label, and confirm and the verify request later
            // read that label.
            listPopupWindow.setOnItemClickListener { _, _, index, _ ->
                region_code.text = regionList[index] as String
                listPopupWindow.dismiss()
            }

            listPopupWindow.show()
        }

        checkBox = view.findViewById(R.id.agreement_check_box)
        view.findViewById<TextView>(R.id.agreement_text).setOnClickListener {
            WebDialog.showWebDialog(
                activity,
                activity.getString(R.string.bbg_text_privacy_and_service_agreement),
                activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_protocol_url, activity.getCurrentLocale(activity))
            )
        }

        // Only the reset-password scene prefills the region and phone, using the MobileCache that
        // saveCache stores. Any other stored type is ignored.
        if (scenes == PhoneScenes.PWD) {
            val cache = SharePrefUtil.readObject(activity, "sp_current_mobile_cache")
            if (cache is MobileCache) {
                region_code.text = cache.region
                phoneEditText.setText(cache.phone)
            }
        }

        // This hook runs after every view is bound and before the view is attached, so subclasses
        // can change the layout. It does nothing by default.
        checkArea(view)
        builder.setView(view)

        this.alertDialog = builder.create()
        // The transparent window background lets the layout's own background show in place of the
        // default dialog frame.
        this.alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Window attributes are adjusted once the dialog is showing, when the window and decor
        // view exist. Any failure is swallowed and leaves the default size.
        this.alertDialog?.setOnShowListener {
            try {
                val lp: WindowManager.LayoutParams =
                    this.alertDialog?.window?.attributes!!
                lp.gravity = Gravity.CENTER
                lp.width = this.alertDialog?.window?.decorView?.height!!
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                this.alertDialog?.window?.attributes = lp
            } catch (e: Exception) {

            }
        }
        this.alertDialog?.show()
    }

    open fun checkArea(view: View) {
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * The full entry, including the plain-text password, is posted to the activity-scoped
     * MobileViewModel. The copy saved to preferences keeps only the region and phone.
     */
    fun saveCache() {
        val cache = MobileCache()
        cache.region = region_code.text.toString()
        cache.phone = phoneEditText.text.toString()
        cache.password = passwordEditText.text.toString()
        ViewModelProvider(activity).get(MobileViewModel::class.java).cache.postValue(cache)
        val storedCache = MobileCache()
        storedCache.region = cache.region
        storedCache.phone = cache.phone
        // This is the key that loginDetail reads back for the reset-password scene.
        SharePrefUtil.saveObject(activity, "sp_current_mobile_cache", storedCache)
    }

    /**
     * An empty phone field is rejected first. The region label still equal to its prompt string
     * means no code was picked, and that is rejected as well.
     */
    private fun checkPhoneParam(): Boolean {
        if (phoneEditText.text.toString().isEmpty()) {
            ShowToast.showToast(
                activity,
                activity.getString(R.string.bbg_tips_phone_num_can_not_empty),
                false
            )
            return false
        }

        if (activity.getString(R.string.bbg_tips_phone_area_code) == region_code.text) {
            ShowToast.showToast(
                activity,
                activity.getString(R.string.bbg_tips_phone_area_code_select),
                false
            )
            return false
        }
        return true
    }

    private fun checkCode(): Boolean {
        // Only emptiness is checked here; the code's length and format are left to the server.
        if (codeEditText.text.isEmpty()) {
            ShowToast.showToast(
                activity,
                activity.getString(R.string.bbg_tips_verify_code_can_not_empty),
                false
            )
            return false
        }
        return true
    }

    private fun checkAgreement(): Boolean {
        if (!checkBox.isChecked) {
            ShowToast.showToast(activity, activity.getString(R.string.bbg_tips_read_protocol), false)
            return false
        }
        return true
    }

    /**
     * The checks run in this order: length under 8, mismatch with the confirmation, then the
     * pattern. Each one shows its own toast.
     */
    private fun checkPassword(): Boolean {
        val pw1 = passwordEditText.text.toString()
        val pw2 = confirmEditText.text.toString()

        if (pw1.length < 8) {
            ShowToast.showToast(
                activity,
                activity.getString(R.string.bbg_tips_password_format_error),
                false
            )
            return false
        }

        if (pw1 != pw2) {
            ShowToast.showToast(
                activity,
                activity.getString(R.string.bbg_tips_confirm_password_different),
                false
            )
            return false
        }

        // The pattern allows 8 to 20 characters drawn from digits, letters and the listed symbols,
        // and rejects a password made only of digits, only lowercase, only uppercase or only those
        // symbols. For example, "abcdefgh" fails and "abcd1234" passes.
        val pattern = "^(?![0-9]+\$)(?![a-z]+\$)(?![A-Z]+\$)(?![,\\.#%'\\+\\*\\-:;^_`]+\$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{8,20}\$"

        val r = Regex(pattern)
        if (r.matches(pw1)) {

        } else {
            ShowToast.showToast(
                activity,
                activity.getString(R.string.bbg_tips_password_format_wrong),
                false
            )
            return false
        }

        return true
    }
    /**
     * This is open so subclasses can override it. It hides the soft keyboard for the window that
     * owns the given view.
     */
    open fun hideKeyboard(view: View) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * This converts dp to pixels with the activity's display metrics and truncates the result to
     * an Int.
     */
    private fun dp2px(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            activity.resources?.displayMetrics
        ).toInt()
    }
}
