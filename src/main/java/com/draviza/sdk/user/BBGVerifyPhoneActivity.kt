/*
 * Reads the saved CurrentLoginUser and closes at once when there is none. It then shapes one
 * layout by the BBGAction extra: the title, a locked phone field holding the bound number for
 * every action but binding, and a third field for an e-mail or a new password. Confirm sends the
 * matching request. Verifying the phone chains to a new instance in bind mode, and the other
 * actions save the changed user through done.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.api.V3ApiManager
import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.model.PhoneType
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * The own-account phone actions (BBGActionCode.BBGAction): verify the bound phone, then bind a new
 * one; bind a phone; bind an e-mail; change the password. All but binding a phone are proved by a
 * code sent to the bound phone. The saved user is updated with the change.
 */
class BBGVerifyPhoneActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_verify_phone_bbg)
        val user = SharePrefUtil.readObject(this, "sp_current_login_user") as? CurrentLoginUser
        if (user == null) {
            finish()
            return
        }
        // A missing or unknown action falls back to binding a phone, which the else branches below
        // also handle.
        val action = intent.getIntExtra(BBGActionCode.BBGAction, BBGActionCode.BBGBindPhone)
        val phone = findViewById<EditText>(R.id.phone_edit_text)
        val code = findViewById<EditText>(R.id.verify_code_edit_text)
        val value = findViewById<EditText>(R.id.value_edit_text)
        findViewById<TextView>(R.id.bbg_layout_title_text).setText(
            when (action) {
                BBGActionCode.BBGVerifyPhone -> R.string.bbg_login_title_verify_phone
                BBGActionCode.BBGBindEmail -> R.string.bbg_login_title_bind_email
                BBGActionCode.BBGChangePwd -> R.string.bbg_login_title_change_pwd
                else -> R.string.bbg_login_title_bind_phone
            }
        )
        // When binding, the number is new and typed by the user; the other actions prove the phone
        // already on the account.
        if (action != BBGActionCode.BBGBindPhone) {
            phone.setText(user.mobile)
            phone.isEnabled = false
        }
        // Verifying and binding a phone need no third value, so the field is hidden for them.
        when (action) {
            BBGActionCode.BBGBindEmail -> value.setHint(R.string.bbg_login_hint_email)
            BBGActionCode.BBGChangePwd -> {
                value.setHint(R.string.bbg_login_hint_password)
                value.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            else -> value.visibility = View.GONE
        }
        findViewById<View>(R.id.back_layout).setOnClickListener { finish() }
        findViewById<View>(R.id.get_phone_verify_code_btn).setOnClickListener {
            // Binding asks for a BIND-scene code for the typed number; every other action asks for
            // a PWD-scene code for the bound one.
            sendCode(this, phone, if (action == BBGActionCode.BBGBindPhone) PhoneScenes.BIND else PhoneScenes.PWD)
        }
        findViewById<View>(R.id.bbg_layout_dialog_btn_confirm).setOnClickListener {
            // The one-click check runs before any validation here, so a rejected short password
            // still starts the 500 ms window.
            if (!UIUtils.isOneClick()) return@setOnClickListener
            val number = phone.text.toString()
            val proof = code.text.toString()
            val text = value.text.toString()
            val service = BBGApiManager.service
            when (action) {
                // Verification saves nothing; it reopens this screen with BBGBindPhone so a new
                // number can be bound, and closes this one.
                BBGActionCode.BBGVerifyPhone -> ConnectAccount.call(this, service.verify(number, proof)) {
                    startActivity(
                        Intent(this, BBGVerifyPhoneActivity::class.java)
                            .putExtra(BBGActionCode.BBGAction, BBGActionCode.BBGBindPhone)
                    )
                    finish()
                }
                BBGActionCode.BBGBindEmail -> ConnectAccount.call(this, service.bindEmail(number, proof, text)) {
                    done(user.apply { email = text })
                }
                // The new password needs 8 characters, as in BBGRegisterActivity.passwordError,
                // but this screen has no confirmation field.
                BBGActionCode.BBGChangePwd -> if (text.length < 8) {
                    showErrorToast(getString(R.string.bbg_tips_password_format_error))
                } else {
                    val md5 = Md5Util.getMD5(text)
                    // A user with no account sends an empty string as the name.
                    ConnectAccount.call(this, service.resetPassword(user.account ?: "", number, proof, md5)) {
                        // A remembered account keeps logging in with the new password.
                        val remembered = SharePrefUtil.readObject(this, "sp_remember_user_map") as? LinkedHashMap<String?, String>
                        // Only an account already in the remembered map gets its stored hash
                        // replaced; none is added.
                        if (remembered?.containsKey(user.account) == true) {
                            remembered[user.account] = md5
                            SharePrefUtil.saveObject(this, "sp_remember_user_map", remembered)
                        }
                        done(user.apply { password = md5 })
                    }
                }
                else -> {
                    // Binding goes through a PhoneType with the BIND scene, with the code set
                    // afterwards; the saved user gets the new number as mobile.
                    val bind = PhoneType("", number, "", PhoneScenes.BIND).apply { setVerifyCode(proof) }
                    ConnectAccount.call(this, service.phone(bind)) { done(user.apply { mobile = number }) }
                }
            }
        }
    }

    /**
     * Saves the changed user under the same key it was read from, so later screens see the update,
     * then closes.
     */
    private fun done(user: CurrentLoginUser) {
        SharePrefUtil.saveObject(this, "sp_current_login_user", user)
        finish()
    }

    companion object {
        /** Asks the server to send a verify code to the phone typed in full (country code first). */
        fun sendCode(activity: Activity, phone: EditText, scenes: String) {
            if (phone.text.isEmpty()) {
                ShowToast.showToast(activity, activity.getString(R.string.bbg_tips_phone_num_can_not_empty), false)
                return
            }
            // The typed number is the first argument and the scene goes in the JSON body; only
            // failures are handled, with a network error toast.
            CommonApiManager.retrofit<ResponseData>(BBGApiManager) {
                api = V3ApiManager.getService().v3VerifyCode(
                    phone.text.toString(),
                    RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        "{\"countryCode\":\"\",\"scenes\":\"$scenes\"}"
                    )
                )
                onFailed { code, _ -> ShowToast.showNetError(activity, code) }
            }
        }
    }
}
