/*
 * Collects an account, phone, code and new password. The code button asks
 * BBGVerifyPhoneActivity.sendCode for a PWD-scene code. Confirm sends all four to resetPassword,
 * with the password hashed. Success opens BBGLoginActivity prefilled, and back always returns to
 * that login.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.Md5Util

/**
 * Sets a new password for an own account, proved by a code sent to the account's phone; then
 * opens the own-account login filled with it.
 */
class BBGRetSetPwdActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_reset_pwd_bbg)
        val account = findViewById<EditText>(R.id.account_edit_text)
        val phone = findViewById<EditText>(R.id.phone_edit_text)
        val code = findViewById<EditText>(R.id.verify_code_edit_text)
        val password = findViewById<EditText>(R.id.password_edit_text)
        val confirm = findViewById<EditText>(R.id.password_confirm_edit_text)
        findViewById<View>(R.id.back_layout).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.get_phone_verify_code_btn).setOnClickListener {
            // sendCode shows a toast and returns when the phone field is empty, so no request goes
            // out.
            BBGVerifyPhoneActivity.sendCode(this, phone, PhoneScenes.PWD)
        }
        findViewById<View>(R.id.bbg_layout_dialog_btn_confirm).setOnClickListener {
            // Only the password pair is checked here; an empty account, phone or code goes to the
            // server as typed.
            val error = BBGRegisterActivity.passwordError(password, confirm)
            if (error != null) {
                showErrorToast(getString(error))
            } else if (UIUtils.isOneClick()) {
                val name = account.text.toString()
                val md5 = Md5Util.getMD5(password.text.toString())
                // The hash, not the typed password, is sent, matching how BBGRegisterActivity
                // registers accounts.
                val request = BBGApiManager.service.resetPassword(name, phone.text.toString(), code.text.toString(), md5)
                ConnectAccount.call(this, request) {
                    startActivity(
                        Intent(this, BBGLoginActivity::class.java)
                            .putExtra("account", name).putExtra("password", md5)
                    )
                    finish()
                }
            }
        }
    }

    /**
     * Unlike BBGRegisterActivity, back here reopens the login screen whatever extras started this
     * one.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, BBGLoginActivity::class.java))
        finish()
    }
}
