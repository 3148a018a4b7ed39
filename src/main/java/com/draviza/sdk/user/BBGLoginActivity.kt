/*
 * Runs an account and password login screen that can prefill its fields from the launching intent
 * or from a remembered-accounts map stored under "sp_remember_user_map". A password is sent
 * MD5-hashed unless the field still holds a stored or passed-in value, which is sent unchanged as
 * already hashed. A popup lets the user pick a remembered account. An observer on
 * BBGLoginViewModel.account drops an account from both the popup list and the stored map. An
 * observer on BaseViewModel.saveString updates the stored current user's password and, when
 * remembering is on, records the account. The other buttons open guest, register, password reset
 * or another login activity and finish this one.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.lifecycle.ViewModelProvider
import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.BBGLogin
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.BBGLoginViewModel
import com.draviza.sdk.model.BaseViewModel
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.ui.BBGLoginAdapter
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil

class BBGLoginActivity : BaseLoginActivity() {

    /**
     * Starts true whatever the checkbox first shows; only a checked-change event from the box
     * updates it.
     */
    private var isRemember = true

    private lateinit var accountEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var rememberUserCheckBox : CheckBox

    private var listPopupWindow: ListPopupWindow? = null
    /**
     * Insertion-ordered map from account to stored password value; its first entry feeds the
     * prefill, and the whole map is saved back after each change.
     */
    private var userList = linkedMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_login_bbg)

        (SharePrefUtil.readObject(this, "sp_remember_user_map") as? LinkedHashMap<String, String>)?.let {
            // Only a stored LinkedHashMap replaces the empty default; if nothing is stored or the
            // object has another type, userList stays empty.
            userList = it
        }
        accountEditText = findViewById(R.id.account_edit_text)

        // In this case the account field asks for a phone number and the guest button is shown;
        // otherwise the back layout is used instead.
        if (isCnArea) {

            accountEditText.hint = getString(R.string.bbg_hint_phone_number)

            findViewById<TextView>(R.id.guest_button).apply {

                visibility = View.VISIBLE

                setOnClickListener {

                    this@BBGLoginActivity.startActivity(
                        Intent().setClassName(
                            this@BBGLoginActivity,
                            "com.draviza.sdk.user.GuestLoginActivity"
                        )
                    )

                   finish()
                }
            }
        }

        // 获取intent传递的account值
        val accountFromIntent = intent.getStringExtra("account")
        // Account and password are chosen separately, so an intent giving only "account" still
        // gets the password of the first remembered entry.
        if (accountFromIntent != null) {
            accountEditText.setText(accountFromIntent)
        } else {
            // 如果account为null，检查userList是否有用户存在，设置userList中第一个用户的key
            if (userList.size > 0) {
                accountEditText.setText(userList.keys.first())
            }
        }

        passwordEditText = findViewById(R.id.password_edit_text)

        // 获取intent传递的password值
        val passwordFromIntent = intent.getStringExtra("password")
        if (passwordFromIntent != null) {
            passwordEditText.setText(passwordFromIntent)
        } else {
            // 如果password为null，检查userList是否有用户存在，设置userList中第一个用户的value
            if (userList.size > 0) {
                passwordEditText.setText(userList.values.first())
            }
        }

        rememberUserCheckBox = findViewById(R.id.remember_user_check_box)
        rememberUserCheckBox.setOnCheckedChangeListener { _, isChecked -> isRemember = isChecked }

        findViewById<TextView>(R.id.register_button).setOnClickListener {

            startActivity(
                Intent(
                    this,
                    BBGRegisterActivity::class.java
                ).putExtra(BBGActionCode.BBGRegister, true)
            )

            finish()
        }

        findViewById<Button>(R.id.login_button).setOnClickListener {
            // checkInput runs first, so isOneClick is only called once the input is valid.
            if (checkInput() && UIUtils.isOneClick()) {
                val account = accountEditText.text.toString()
                // Example: a field still equal to userList[account] is sent as is, while a typed
                // "abc" is sent as getMD5("abc").
                val password = if (isSavedPassword()) {
                    passwordEditText.text.toString()
                } else {
                    Md5Util.getMD5(passwordEditText.text.toString())
                }
                goToLogin(BBGLogin(this, account, password), false)
            }
        }

        findViewById<TextView>(R.id.find_password_text_view).setOnClickListener {
            startActivityForResult(
                Intent(this, BBGRetSetPwdActivity::class.java),
                BBGActionCode.BBGPwdReset
            )

            finish()
        }

        val backLayout = findViewById<LinearLayout>(R.id.back_layout)

        if (isCnArea) {

            backLayout.visibility = View.GONE

        } else {

            backLayout.setOnClickListener {

                this.startActivity(
                    Intent().setClassName(
                        this,
                        "com.draviza.sdk.user.TwLoginActivity"
                    )
                )

                finish()
            }
        }

        // Snapshot of the keys, shared by the adapter and the item click handler; the observer at
        // 178 must remove from it and notify the adapter to keep them in step.
        val accountList = userList.keys.toMutableList()

        val adapter = BBGLoginAdapter(this, accountList)

        findViewById<ImageView>(R.id.show_user_list_image_view).setOnClickListener {
            if (accountList.size > 0) {
                // A new popup is built on each tap and kept in the field so the observer can
                // dismiss the one currently shown.
                listPopupWindow = ListPopupWindow(this)
                // 适配器
                listPopupWindow?.setAdapter(adapter)
                listPopupWindow?.anchorView = accountEditText

                listPopupWindow?.width = accountEditText.measuredWidth
                listPopupWindow?.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // 设置为模态
                listPopupWindow?.isModal = true
                // 设置 Item 点击监听
                listPopupWindow?.setOnItemClickListener { _, _, _, id ->
                    val account = accountList[id.toInt()]
                    accountEditText.setText(account)
                    // Fills in the stored value, so isSavedPassword is true at login and the value
                    // is not hashed a second time.
                    passwordEditText.setText(userList[account])
                    listPopupWindow?.dismiss()
                }

                listPopupWindow?.show()
            }
        }

        // An emitted account is removed from the popup list, the map and storage, and the popup
        // closes once the list is empty.
        ViewModelProvider(this)[BBGLoginViewModel::class.java].account.observe(this) {
            accountList.remove(it)
            if (accountList.size == 0) {
                listPopupWindow?.dismiss()
            }

            adapter.notifyDataSetChanged()

            userList.remove(it)
            SharePrefUtil.saveObject(this, "sp_remember_user_map", userList)
        }

        ViewModelProvider(this)[BaseViewModel::class.java].saveString.observe(this){
            // Emissions for any account other than the one now typed are ignored.
            if(it == accountEditText.text.toString()){
                (SharePrefUtil.readObject(this, "sp_current_login_user")
                        as? CurrentLoginUser)?.apply {
                    // Uses the same hash choice as the login click, so the stored user gets the
                    // value that was sent.
                    password = if (isSavedPassword()) {
                        passwordEditText.text.toString()
                    } else {
                        Md5Util.getMD5(passwordEditText.text.toString())
                    }
                    SharePrefUtil.saveObject(this@BBGLoginActivity, "sp_current_login_user", this)
                }

                if (isRemember) {
                    val password = if (isSavedPassword()) {
                        passwordEditText.text.toString()
                    } else {
                        Md5Util.getMD5(passwordEditText.text.toString())
                    }
                    // Replacing an existing key keeps its place in the LinkedHashMap, so only new
                    // accounts go to the end and the first entry used for prefill stays the same.
                    userList[it] = password
                    SharePrefUtil.saveObject(this, "sp_remember_user_map", userList)
                }

            }

        }
    }

    /** The field still holds the MD5 that was filled in (remembered, or handed on), not a typed password. */
    private fun isSavedPassword() = passwordEditText.text.toString().let {
        // With an empty field and no stored or intent value, "" differs from both nulls and the
        // result is false.
        it == userList[accountEditText.text.toString()] || it == intent.getStringExtra("password")
    }

    private fun checkInput(): Boolean {
        val account = accountEditText.text.toString()
        val password = passwordEditText.text.toString()
        // The space check comes before the empty check, so "a b" shows the space tip and "" shows
        // the format tip.
        if (account.contains(" ")) {
            showToast(getString(R.string.bbg_tips_text_contains_space))
            return false
        }
        if (account.isEmpty()) {
            showToast(getString(R.string.bbg_tips_account_format_error))
            return false
        }
        if (password.isEmpty()) {
            showToast(getString(R.string.bbg_tips_password_can_not_empty))
            return false
        }
        return true
    }
}
