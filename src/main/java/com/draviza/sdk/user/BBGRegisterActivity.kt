/*
 * Checks the typed account and password when register is tapped. It then sends a DRAVIZA LoginType
 * holding the MD5 of the password to the register API. On success it hands the account and the
 * hash to BBGLoginActivity as extras. The companion's passwordError is also used by
 * BBGRetSetPwdActivity.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.Md5Util

/**
 * Registers a new own account, then opens the own-account login filled with it.
 */
class BBGRegisterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_register_bbg)
        val account = findViewById<EditText>(R.id.account_edit_text)
        val password = findViewById<EditText>(R.id.password_edit_text)
        val confirm = findViewById<EditText>(R.id.password_confirm_edit_text)
        findViewById<View>(R.id.back_layout).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.register_button).setOnClickListener {
            val name = account.text.toString()
            // Password errors win over account errors: an empty account with a 5-character
            // password shows the password message, and the name is only checked once passwordError
            // returns null.
            val error = passwordError(password, confirm) ?: when {
                name.isEmpty() -> R.string.bbg_tips_account_format_error
                name.contains(" ") -> R.string.bbg_tips_text_contains_space
                else -> null
            }
            if (error != null) {
                showErrorToast(getString(error))
            } else if (UIUtils.isOneClick()) {
                // Only the hash leaves this screen; the plain password is neither sent nor put in
                // the intent.
                val md5 = Md5Util.getMD5(password.text.toString())
                val newAccount = LoginType(OpenType.DRAVIZA, name).also { it.password = md5 }
                ConnectAccount.call(this, BBGApiManager.service.register(newAccount)) {
                    startActivity(
                        Intent(this, BBGLoginActivity::class.java)
                            .putExtra("account", name).putExtra("password", md5)
                    )
                    finish()
                }
            }
        }
    }

    /** Opened from the login screen, back returns there. */
    override fun onBackPressed() {
        // The flag is read as a Boolean extra under the BBGRegister key; without it, back only
        // closes this screen.
        if (intent.getBooleanExtra(BBGActionCode.BBGRegister, false)) {
            startActivity(Intent(this, BBGLoginActivity::class.java))
        }
        finish()
    }

    companion object {
        /** The message for a password under 8 characters or unlike its confirmation; null if fine. */
        fun passwordError(password: EditText, confirm: EditText): Int? = when {
            password.text.length < 8 -> R.string.bbg_tips_password_format_error
            password.text.toString() != confirm.text.toString() -> R.string.bbg_tips_confirm_password_different
            else -> null
        }
    }
}
