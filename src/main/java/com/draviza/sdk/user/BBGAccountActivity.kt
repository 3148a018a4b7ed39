/*
 * Account center screen that shows the current login user's type, nickname, logo and masked phone
 * and email, and routes each tap to account switching, FAQ, registration or the phone verification
 * flows. onCreate only binds views and click listeners. Each onResume calls refreshAccount, which
 * reads the stored user through SharePrefUtil, picks which layout sections are visible and sets
 * isHavePhone and isHaveEmail. onClick reads those flags to pick the action code passed to
 * BBGVerifyPhoneActivity, or shows a toast instead. onResume and onDestroy also publish events 33
 * and 32 through EventPublisher.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.util.SharePrefUtil

class BBGAccountActivity : BaseActivity(), View.OnClickListener {
    lateinit var phoneTextView: TextView
    lateinit var emailTextView: TextView
    lateinit var accountTextView: TextView
    lateinit var logoImageView: ImageView


    /**
     * Set to true only by refreshAccount when the stored email is non-empty; the email row then
     * shows a tip instead of starting a bind flow.
     */
    private var isHaveEmail: Boolean = false
    /**
     * Starts as true and refreshAccount sets it from the account, so phone actions pick the verify
     * path until the account is read.
     */
    private var isHavePhone = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views are only looked up here; refreshAccount fills them later from onResume, which runs
        // after this layout is set.
        setContentView(R.layout.bbg_activity_account_center)
        findViewById<ImageView>(R.id.bbg_account_center_back).setOnClickListener(this)
        phoneTextView = findViewById(R.id.bbg_account_center_phone)
        phoneTextView.setOnClickListener(this)
        emailTextView = findViewById(R.id.bbg_account_center_email)
        emailTextView.setOnClickListener(this)
        accountTextView = findViewById(R.id.bbg_account_center_name)
        logoImageView = findViewById(R.id.bbg_account_center_logo)
        findViewById<TextView>(R.id.bbg_account_center_pwd).setOnClickListener(this)
        findViewById<TextView>(R.id.bbg_account_center_register_bbg).setOnClickListener(this)
        findViewById<TextView>(R.id.bbg_account_center_service1).setOnClickListener(this)
        findViewById<TextView>(R.id.bbg_account_center_service2).setOnClickListener(this)
        findViewById<TextView>(R.id.bbg_account_center_switch).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // A null view gives a null id, which matches no branch and falls to the empty else.
        val id: Int? = view?.id
        when {
            // 账号切换
            id == R.id.bbg_account_center_switch -> {
                // Both stored objects are cleared before event 13 is published and the login
                // screen is opened by class name, and finish then drops this screen.
                SharePrefUtil.clearObject(this, "sp_current_login_user")
                SharePrefUtil.clearObject(this, "sp_role_info")
                EventPublisher.instance().publish(13)
                // 切换账号
                startActivity(Intent().setClassName(this, "com.draviza.sdk.user.TwLoginActivity"))
                finish()
            }

            // Both service entries open the same FAQ activity by class name.
            id == R.id.bbg_account_center_service1 -> startActivity(
                Intent().setClassName(
                    this,
                    "com.draviza.sdk.faq.FaqActivity"
                )
            )
            id == R.id.bbg_account_center_service2 -> startActivity(
                Intent().setClassName(
                    this,
                    "com.draviza.sdk.faq.FaqActivity"
                )
            )
            // 关闭
            id == R.id.bbg_account_center_back -> finish()
            // 快速注册
            id == R.id.bbg_account_center_register_bbg -> {
                startActivity(Intent(this, BBGRegisterActivity::class.java))
                // finish after starting registration means leaving that screen does not come back
                // here.
                finish()
            }
            // 绑定手机号
            id == R.id.bbg_account_center_phone ->
                startActivity(Intent(this, BBGVerifyPhoneActivity::class.java).putExtra(BBGActionCode.BBGAction, if (isHavePhone) {
                    BBGActionCode.BBGVerifyPhone
                } else {
                    BBGActionCode.BBGBindPhone
                }))
            // 绑定邮箱
            id == R.id.bbg_account_center_email -> {
                // Order matters: an existing email only shows a tip, otherwise a bound phone is
                // needed to start the email bind through phone verification, and with neither a
                // toast asks for a phone first.
                when {
                    isHaveEmail -> showToast(getString(R.string.bbg_tips_bind_email_done))
                    isHavePhone -> startActivity(Intent(this, BBGVerifyPhoneActivity::class.java).putExtra(BBGActionCode.BBGAction, BBGActionCode.BBGBindEmail))
                    else -> showToast(getString(R.string.bbg_text_need_bind_phone))
                }
            }
            // 密码修改
            id == R.id.bbg_account_center_pwd -> {
                // Password change also goes through phone verification, carrying BBGChangePwd, and
                // needs a phone.
                if (isHavePhone) startActivity(Intent(this, BBGVerifyPhoneActivity::class.java).putExtra(BBGActionCode.BBGAction, BBGActionCode.BBGChangePwd))
                else showToast(getString(R.string.bbg_text_need_bind_phone))
            }
            else -> {}
        }
    }

    /**
     * 刷新用户账号,根据账号类型分别对地区包进行特定展示
     */
    private fun refreshAccount() {
        val user = SharePrefUtil.readObject(this@BBGAccountActivity, "sp_current_login_user")
        // Anything other than a CurrentLoginUser, a missing entry included, takes the else branch:
        // a toast and finish.
        if (user is CurrentLoginUser) {
            // Only DRAVIZA accounts outside isCnArea get the bbg1 and bbg2 sections; every other
            // open type sees just the common section.
            if (OpenType.DRAVIZA == user.openType) {
                // 处理ui界面状态
                if (isCnArea) {
                    // In this branch the cn section with its own FAQ link replaces the rest, and
                    // isHavePhone and isHaveEmail keep their earlier values.
                    findViewById<LinearLayout>(R.id.bbg_account_center_bbg1).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.bbg_account_center_bbg2).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.bbg_account_center_common).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.bbg_account_center_cn).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.bbg_account_center_service3).setOnClickListener {
                        startActivity(Intent().setClassName(this, "com.draviza.sdk.faq.FaqActivity"))
                    }
                } else {
                    findViewById<LinearLayout>(R.id.bbg_account_center_bbg1).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.bbg_account_center_bbg2).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.bbg_account_center_common).visibility = View.GONE
                    val mobile = user.mobile
                    // Example: mobile "0123456789" shows the change-phone text followed by
                    // (***6789); a null or empty mobile shows the unbound text in red through
                    // Html.fromHtml and clears isHavePhone.
                    if (mobile.isNullOrEmpty()) {
                        isHavePhone = false
                        phoneTextView.text = Html.fromHtml(getString(R.string.bbg_text_safe_phone) + "<font color='#ff0000'>(${getString(R.string.bbg_text_unbind)})</font>")
                    } else {
                        isHavePhone = true
                        phoneTextView.text = "${getString(R.string.bbg_text_change_bind_phone)}(***${mobile.substring(mobile.length - 4, mobile.length)})"
                    }
                    val email = user.email
                    if (email.isNullOrEmpty()) {
                        emailTextView.text = Html.fromHtml(getString(R.string.bbg_text_safe_email) + "<font color='#ff0000'>(${getString(R.string.bbg_text_unbind)})</font>")
                    } else {
                        isHaveEmail = true
                        // Example: "ab@host" becomes the safe-email text followed by (a***@host):
                        // the first character, then the part after the @ taken from the split.
                        emailTextView.text = "${getString(R.string.bbg_text_safe_email)}(${email.substring(0, 1)}***@${"@".toRegex().split(email)[1]})"
                    }
                }
            } else {
                findViewById<LinearLayout>(R.id.bbg_account_center_bbg1).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bbg_account_center_bbg2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bbg_account_center_common).visibility = View.VISIBLE
            }
            //显示用户类型和昵称
            accountTextView.text = "${user.openType} ${user.nickName?.let { "($it)" } ?: ""}"
            //处理logo
            logoImageView.setImageResource(
                when {
                    // Open types without a branch here fall back to the guest icon.
                    user.openType == OpenType.DRAVIZA -> R.drawable.mapi_draviza_logo_icon
                    user.openType == OpenType.GOOGLE -> R.drawable.map_login_mode_g
                    user.openType == OpenType.FACEBOOK -> R.drawable.map_login_mode_facebook
                    user.openType == OpenType.HUAWEI -> R.drawable.map_login_mode_h
                    else -> R.drawable.map_login_mode_guest
                }
            )
        } else {
            // 数据异常
            showToast(getString(R.string.bbg_tips_account_exception))
            // finish closes the account center when no stored user can be read.
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the rows and flags are read again from storage each time the
        // screen returns to the front.
        refreshAccount()
        EventPublisher.instance().publish(33)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Event 32 is published after the parent's teardown, while onResume publishes 33 on every
        // resume.
        EventPublisher.instance().publish(32)
    }
}
