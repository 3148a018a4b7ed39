/*
 * Shows a full-screen screen for choosing a login method and starts the chosen sign-in through
 * ConnectAccount. onCreate calls setLayout, which inflates the layout and shows a back arrow when
 * a remembered user list exists. setLayout then has addLogin add one entry for each key of a
 * dot-separated config string, and creates the event receiver after the buttons. Each entry's
 * click calls ConnectAccount.login with its OpenType, and activity results are passed on to
 * ConnectAccount. onDestroy detaches the receiver, system Back is ignored, and the back arrow
 * opens Tw2RecentActivity.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.draviza.sdk.TwitterButton
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.Tw2LoginReceiver
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.ConfirmDialog
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.SharePrefUtil

open class Tw2LoginActivity : BaseLoginActivity() {

    /**
     * Created at the end of setLayout, then detached and set to null in onDestroy.
     */
    open var sdkEventReceiver: SDKEventReceiver? = null
    /**
     * Holds the Facebook button most recently added by addFacebookLogin, and stays null when the
     * config has no facebook key.
     */
    var facebookBtn: FacebookButton? = null
    /**
     * Default dot-separated list of login keys, which addLogin replaces with a string resource
     * named bbg_game_login when one is found.
     */
    open var bbg_game_login:String = "google.facebook.phone"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayout()
    }

    open fun setLayout() {
        // Requesting the window feature has to happen before setContentView below, or the window
        // setup fails.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.bbg_activity_tw2_login)
        val imgClose = findViewById<ImageView>(R.id.bbg_layout_title_img_close)
        imgClose.visibility = View.GONE
        val textTitle = findViewById<TextView>(R.id.bbg_layout_title_text)
        textTitle.text = getString(R.string.bbg_title_login_mode_select)

        // The back arrow is shown only when the saved remembered-user list is non-null and
        // non-empty, otherwise it keeps its layout default.
        val remember_list = SharePrefUtil.readObject(this, "sp_remember_user_list")
        if (null != remember_list) {
            val rememberList = remember_list as MutableList<Map<String, Any>>?
            if (rememberList != null && rememberList.size > 0) {
                val imgBack = findViewById<ImageView>(R.id.bbg_layout_title_img_back)
                imgBack.visibility = View.VISIBLE
                imgBack.setOnClickListener { goBack() }
            }
        }

        val layout = findViewById<ViewGroup>(R.id.bba_layout_dialog_account_layout)
        addLogin(layout);
        sdkEventReceiver = Tw2LoginReceiver(this)
    }

    open fun addLogin(layout: ViewGroup) {
        // A result of 0 means no such resource was found, so the default list is kept.
        val res_id: Int = getStringId(this,"bbg_game_login")
        if(res_id!=0){
            bbg_game_login = getString(res_id)
        }
        // Entries are added in key order, so the default string gives Google, Facebook, then
        // phone. An unknown key goes to addOtherLogin, which does nothing here unless a subclass
        // overrides it.
        val logins = bbg_game_login.split(".")
        for(key in logins){
            when (key) {
                "google" -> { addGoogleLogin(layout) }
                "facebook" -> { addFacebookLogin(layout) }
                "twitter" -> { addTwitterLogin(layout) }
                "guest" -> { addGuestLogin(layout) }
                "phone" -> { addPhoneLogin(layout) }
                else -> { addOtherLogin(key, layout) }
            }
        }
    }


    open fun addOtherLogin(type: String, layout: ViewGroup) {}




    open fun addTwitterLogin(layout: ViewGroup){
        val twitter = TwitterButton(this)
        twitter.setOnClickListener {
            if(UIUtils.isOneClick()){
                ConnectAccount.login(this, OpenType.TWITTER)
            }
        }
        layout.addView(twitter)
    }

    open fun addGoogleLogin(layout: ViewGroup){
        val google = GoogleButton(this)
        google.setOnClickListener {
            if(UIUtils.isOneClick()){
                ConnectAccount.login(this, OpenType.GOOGLE)
            }
        }
        layout.addView(google)
    }

    open fun addFacebookLogin(layout: ViewGroup){
        val facebook = FacebookButton(this)
        facebook.setOnClickListener {
            if(UIUtils.isOneClick()){
                ConnectAccount.login(this, OpenType.FACEBOOK)
            }
        }
        facebookBtn = facebook
        layout.addView(facebook)
    }


    open fun addGuestLogin(layout: ViewGroup){
        // Guest and phone entries reveal views that already exist in the inflated layout instead
        // of adding new views to layout.
        findViewById<View>(R.id.bbg_layout_account_btn_guest).visibility = View.VISIBLE
        findViewById<View>(R.id.bbg_layout_account_btn_guest).setOnClickListener {
            ConfirmDialog.showDialogWithCallBack(
                this,
                getString(R.string.bbg_text_guest_login),
                getString(R.string.bbg_text_guest_login_tips)
            ) { confirmed: Any? ->
                if (confirmed == 1) {
                    // Guest login starts only when the dialog callback passes 1, and any other
                    // value leaves the screen unchanged.
                    ConnectAccount.login(this, OpenType.GUEST)
                }
            }
        }
    }

    open fun addPhoneLogin(layout: ViewGroup){
        findViewById<View>(R.id.bbg_layout_account_btn_phone).visibility = View.VISIBLE
        findViewById<View>(R.id.bbg_layout_account_btn_phone).setOnClickListener {
            if(UIUtils.isOneClick()){
                ConnectAccount.login(this, OpenType.MOBILE)
            }
        }
    }


    open fun goBack(){
        // Finishing after the start removes this screen from the back stack.
        startActivity(Intent(this, Tw2RecentActivity::class.java))
        finish()
    }

    protected override fun onDestroy() {
        // Detaching and clearing the field release the receiver that setLayout created.
        sdkEventReceiver?.detach()
        sdkEventReceiver = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is handed to ConnectAccount after the base class has handled it.
        ConnectAccount.onActivityResult(requestCode, resultCode, data)
    }

}
