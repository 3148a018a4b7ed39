package com.draviza.sdk.user

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.draviza.sdk.DraviZaKotlin
import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.TwitterButton
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.Tw2EventReceiver
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.model.BindingStatus
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.PhoneButton
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil

/**
 * Account-center screen listing one bind button per configured login type. Each button's click
 * handler and label depend on the isBound flags and button fields, which updateStatus fills from
 * BindingStatus. Subclasses can override the open members to add types or change navigation.
 */
open class Tw2BindActivity : BaseActivity() {
    var currentLoginUser: CurrentLoginUser? = null
    var facebookBtn: TextView? = null
    var googleBtn: TextView? = null
    var huaweiBtn: TextView? = null
    var phoneBtn: TextView? = null
    var twitterBtn: TextView? = null
    /**
     * All isBound flags start false and change only in updateStatus, so until it runs, a tap on
     * any button starts a bind rather than an unbind.
     */
    var isBoundFacebook = false
    var isBoundGoogle = false
    var isBoundHuawei = false
    var isBoundPhone = false
    var isBoundTwitter = false
    open var sdkEventReceiver: SDKEventReceiver? = Tw2EventReceiver(this)
    /**
     * A dot-separated list of login types, in the order their buttons appear. addLoginType
     * replaces it with the "bbg_game_login" string resource when one exists.
     */
    open var bbg_game_login = "google.facebook.phone" // 默认的

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 取消顶部状态栏
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.bbg_activity_tw2_bind)

        val act = this
        // 设置标题
        (findViewById<View>(R.id.bbg_layout_title_text) as TextView).text =
            getString(R.string.bbg_text_account_center)


        // The stored object is used only if it is a CurrentLoginUser. On null or any other type,
        // currentLoginUser stays null and the account text keeps whatever the layout sets.
        val user = SharePrefUtil.readObject(
            act,
            "sp_current_login_user"
        )
        if (user is CurrentLoginUser) {
            currentLoginUser = user
            (findViewById<View>(R.id.bbg_layout_dialog_account_text) as TextView).text =
                getString(R.string.bbg_text_activity_bind_account_id, user.userId)
        }

        val bbg_layout_title_img_close = findViewById<ImageView>(R.id.bbg_layout_title_img_close)
        // Each time the close image loses focus, it asks for focus again, so it keeps pulling
        // focus back from other views.
        bbg_layout_title_img_close.onFocusChangeListener =
            View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
                if (!hasFocus) {
                    v.requestFocus()
                    v.isFocusableInTouchMode = true
                    v.isFocusable = true
                }
            }
        // Padding is left 8dp, top 8dp, right 16dp, bottom 16dp, converted to pixels for the
        // current density. At density 2.0 that is 16, 16, 32 and 32 px.
        bbg_layout_title_img_close.setPadding(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                bbg_layout_title_img_close.resources.displayMetrics
            ).toInt(),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                bbg_layout_title_img_close.resources.displayMetrics
            ).toInt(),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                bbg_layout_title_img_close.resources.displayMetrics
            ).toInt(),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                bbg_layout_title_img_close.resources.displayMetrics
            ).toInt()
        )
        bbg_layout_title_img_close.setOnClickListener { finish() }
        (findViewById<View>(R.id.bbg_layout_dialog_account_faq) as TextView)
            .setOnClickListener {
                // Proceeds only when UIUtils.isOneClick() returns true, the same gate every button
                // on this screen uses.
                if (UIUtils.isOneClick()) {
                    // Opens the class named by DraviZaKotlin.faqClass and passes along this
                    // activity's "sdk_params" extra, which is null if the launching intent had
                    // none.
                    act.startActivity(
                        Intent().setClassName(act, DraviZaKotlin.faqClass)
                            .putExtra("sdk_params", act.intent.getSerializableExtra("sdk_params"))
                    )
                }
            }
        (findViewById<View>(R.id.bbg_layout_dialog_account_switch) as TextView)
            .setOnClickListener {
                if (UIUtils.isOneClick()) {
                    // Switching accounts removes the stored user and role info, publishes event
                    // 13, opens the screen from goToRecent, and then closes this one.
                    SharePrefUtil.clearObject(act, "sp_current_login_user")
                    SharePrefUtil.clearObject(act, "sp_role_info")
                    EventPublisher.instance().publish(13)
                    act.goToRecent()
                    act.finish()
                }
            }

        // The dynamically created login buttons are appended to this container in configuration
        // order.
        val layout = act.findViewById<ViewGroup>(R.id.bba_layout_dialog_account_layout)

        // 通过配置信息, 动态创建对应的按钮
        addLoginType(layout)
        // 更新各个Login账号的绑定状态
        checkBindStatus()
    }

    /**
     * Builds the buttons from bbg_game_login. The default "google.facebook.phone" yields Google,
     * Facebook and Phone buttons in that order. A name such as "huawei" goes to addOtherLogin,
     * which does nothing here, so huaweiBtn stays null unless a subclass sets it.
     */
    open fun addLoginType(layout: ViewGroup) {
        val act = this
        // 获取配置信息
        val stringId =
            getStringId(
                act,
                "bbg_game_login"
            )
        // A resource id of 0 is treated as no such resource, and the current value is kept.
        if (stringId != 0) {
            bbg_game_login = getString(stringId)
        }
        // Duplicates are not filtered. "google.google" adds two Google buttons, and googleBtn ends
        // up pointing at the second. An empty string splits into one empty entry, which is passed
        // to addOtherLogin.
        val types = bbg_game_login.split(".")
        for (type in types) {
            when (type) {
                "facebook" -> {
                    addFacebookLogin(layout)
                }

                "google" -> {
                    addGoogleLogin(layout)
                }

                "twitter" -> {
                    addTwitterLogin(layout)
                }

                "phone" -> {
                    addPhoneLogin(layout)
                }

                else -> {
                    addOtherLogin(type, layout)
                }
            }

        }


    }

    open fun addOtherLogin(type: String, layout: ViewGroup) {
    }

    /**
     * Shared click pattern for the built-in buttons: when not bound, it starts a bind. When bound,
     * it unbinds only if LogUtil.isOpen() is true; otherwise it just shows the button's current
     * label as a toast.
     */
    open fun addTwitterLogin(layout: ViewGroup) {
        val act = this
        val button = TwitterButton(act)
        button.setOnClickListener {
            if (UIUtils.isOneClick()) {
                if (act.isBoundTwitter) {
                    if (LogUtil.isOpen()) {
                        ConnectAccount.unbindAccount(
                            act,
                            OpenType.TWITTER
                        )
                    } else {
                        act.showToastInfo(button.text.toString())
                    }
                } else {
                    ConnectAccount.bindAccount(act, OpenType.TWITTER)
                }
            }
        }
        // The field lets updateStatus relabel this button later, and it is also the only place the
        // bound state is shown.
        twitterBtn = button
        layout.addView(button)
    }

    /**
     * Phone uses ConnectAccount.phoneOperate with BIND or UNBIND scenes instead of bindAccount and
     * unbindAccount, but the decision logic is the same as for the social buttons.
     */
    open fun addPhoneLogin(layout: ViewGroup) {
        val act = this
        val button = PhoneButton(act)
        button.setOnClickListener {
            if (UIUtils.isOneClick()) {
                if (act.isBoundPhone) {
                    if (LogUtil.isOpen()) {
                        ConnectAccount.phoneOperate(
                            act,
                            PhoneScenes.UNBIND
                        )
                    } else {
                        act.showToastInfo(button.text.toString())
                    }
                } else {
                    ConnectAccount.phoneOperate(act, PhoneScenes.BIND)
                }
            }
        }
        phoneBtn = button
        layout.addView(button)
    }

    open fun addGoogleLogin(layout: ViewGroup) {
        val act = this
        val button = GoogleButton(act)
        button.setOnClickListener {
            if (UIUtils.isOneClick()) {
                if (act.isBoundGoogle) {
                    if (LogUtil.isOpen()) {
                        ConnectAccount.unbindAccount(
                            act,
                            OpenType.GOOGLE
                        )
                    } else {
                        act.showToastInfo(button.text.toString())
                    }
                } else {
                    ConnectAccount.bindAccount(act, OpenType.GOOGLE)
                }
            }
        }
        googleBtn = button
        layout.addView(button)
    }

    open fun addFacebookLogin(layout: ViewGroup) {
        val act = this
        val button = FacebookButton(act)
        button.setOnClickListener {
            if (UIUtils.isOneClick()) {
                if (act.isBoundFacebook) {
                    if (LogUtil.isOpen()) {
                        ConnectAccount.unbindAccount(
                            act,
                            OpenType.FACEBOOK
                        )
                    } else {
                        act.showToastInfo(button.text.toString())
                    }
                } else {
                    ConnectAccount.bindAccount(act, OpenType.FACEBOOK)
                }
            }
        }
        facebookBtn = button
        layout.addView(button)
    }

    /**
     * Overridable target for the account-switch action; by default it starts Tw2RecentActivity.
     */
    open fun goToRecent() {
        val act = this
        act.startActivity(
            Intent(
                act,
                Tw2RecentActivity::class.java
            )
        )
    }

    /**
     * The receiver is registered before the status request is sent, so it is already in place when
     * the request goes out. Called once from onCreate after the buttons exist.
     */
    fun checkBindStatus() {
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver)
        ConnectAccount.obtainBindingStatus(this)
    }

    /**
     * 更新各个Login账号的绑定状态
     */
    open fun updateStatus() {
        // A platform counts as bound when its BindingStatus value is non-null. A bound button
        // reads "connected(value)"; an unbound one reads the connect-to text with the platform
        // name. Buttons that were never created are skipped by the safe calls.
        isBoundFacebook = BindingStatus.FACEBOOK != null
        if (isBoundFacebook) {
            facebookBtn?.text =
                (getString(R.string.bbg_text_dialog_confirm_btn_connected)
                        + "("
                        + BindingStatus.FACEBOOK
                        + ")")
        } else {
            facebookBtn?.text =
                getString(
                    R.string.bbg_text_dialog_confirm_btn_connect_to,
                    "Facebook"
                )
        }
        isBoundGoogle = BindingStatus.GOOGLE != null
        if (isBoundGoogle) {
            googleBtn?.text =
                (getString(R.string.bbg_text_dialog_confirm_btn_connected)
                        + "("
                        + BindingStatus.GOOGLE
                        + ")")
        } else {
            googleBtn?.text =
                getString(
                    R.string.bbg_text_dialog_confirm_btn_connect_to,
                    "Google"
                )
        }
        isBoundHuawei = BindingStatus.HUAWEI != null
        if (isBoundHuawei) {
            huaweiBtn?.text =
                (getString(R.string.bbg_text_dialog_confirm_btn_connected)
                        + "("
                        + BindingStatus.HUAWEI
                        + ")")
        } else {
            huaweiBtn?.text =
                getString(
                    R.string.bbg_text_dialog_confirm_btn_connect_to,
                    "Huawei"
                )
        }
        // The phone number is masked as first three, "****", last four, so "13812345678" becomes
        // "138****5678". Shorter values overlap without throwing: "12345" gives "123****2345".
        isBoundPhone = BindingStatus.MOBILE != null
        if (isBoundPhone) {
            phoneBtn?.text =
                (getString(R.string.bbg_text_dialog_confirm_btn_connected)
                        + BindingStatus.MOBILE!!.take(3)
                        + "****"
                        + BindingStatus.MOBILE!!.takeLast(4))
        } else {
            phoneBtn?.text =
                getString(
                    R.string.bbg_text_dialog_confirm_btn_connect_to,
                    getString(R.string.bbg_text_activity_bind_mobile)
                )
        }
        // The Twitter button's unbound label uses the name "X".
        isBoundTwitter = BindingStatus.TWITTER != null
        if (isBoundTwitter) {
            twitterBtn?.text =
                (getString(R.string.bbg_text_dialog_confirm_btn_connected)
                        + "("
                        + BindingStatus.TWITTER
                        + ")")
        } else {
            twitterBtn?.text =
                getString(
                    R.string.bbg_text_dialog_confirm_btn_connect_to,
                    "X"
                )
        }
    }

    /**
     * The receiver is detached and cleared before super.onDestroy, so this activity no longer
     * holds it after destruction.
     */
    override fun onDestroy() {
        sdkEventReceiver?.detach()
        sdkEventReceiver = null
        super.onDestroy()
    }

    /**
     * Results are passed on to ConnectAccount so the bind flows started from the buttons on this
     * screen can complete.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        ConnectAccount.onActivityResult(
            requestCode,
            resultCode,
            data
        )
    }
}
