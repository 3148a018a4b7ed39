/*
 * Shows the most recently remembered account from the stored "sp_remember_user_list" and lets the
 * user log in with it, go to the full login screen, or remove it and pick another remembered
 * account from a popup. onStart loads the list and makes its first entry selectedUser, and
 * refreshAccount redraws the icon and name text from that field. The confirm button stores
 * selectedUser as the current login user before ConnectAccount.login runs. selectedUser, list and
 * isClean are shared by the dialog callbacks and onStop, which writes the list back with the
 * selected account moved to the front.
 */
package com.draviza.sdk.user

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.ListPopupWindow
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.Tw2LoginReceiver
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.ui.RecentLoginAdapter
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.SharePrefUtil

open class Tw2RecentActivity : BaseLoginActivity() {
    /**
     * Exposed as a plain Java field; when false, onStop leaves the stored remembered list
     * untouched.
     */
    @JvmField
    var isNeedSave = true
    /**
     * Account currently on screen; set from the head of the list in onStart or from a popup
     * choice.
     */
    @JvmField
    var selectedUser: CurrentLoginUser? = null
    var sdkEventReceiver: SDKEventReceiver? = null
    /**
     * Remembered accounts as read from preferences; the popup adapter is handed this same list
     * object.
     */
    var list: MutableList<CurrentLoginUser>? = null

    lateinit var btnMore: ImageView
    lateinit var img: ImageView
    lateinit var tv_account: TextView
    /**
     * Assigned only when the delete dialog builds a popup; reading it before then throws because
     * it is lateinit.
     */
    lateinit var popupWindow: ListPopupWindow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.bbg_activity_tw2_recent_login)

        findViewById<ImageView>(R.id.bbg_layout_title_img_close).visibility = View.GONE
        findViewById<TextView>(R.id.bbg_layout_title_text).text = getString(R.string.bbg_text_activity_recent_text)
        img = findViewById<ImageView>(R.id.bbg_layout_recent_img)
        tv_account = findViewById<TextView>(R.id.bbg_layout_recent_tv_account)
        btnMore = findViewById<ImageView>(R.id.bbg_layout_recent_img_more)

        findViewById<LinearLayout>(R.id.bbg_layout_recent_btn_confirm).setOnClickListener(View.OnClickListener {
            // The handler continues only when isOneClick returns true, which gates repeated taps.
            if (!UIUtils.isOneClick()) return@OnClickListener
            // Stores the shown account and its refresh token before login starts; selectedUser and
            // its refreshToken must both be non-null here or the !! operators throw.
            SharePrefUtil.saveObject(this, "sp_current_login_user", selectedUser!!)
            SharePrefUtil.saveObject(this, "sp_current_refresh_token", selectedUser!!.refreshToken!!)
            LoadingDialog.show(this)
            ConnectAccount.login(this)
        })

        val otherAccount = findViewById<TextView>(R.id.bbg_layout_recent_other)
        with(otherAccount) {
            paint.flags = Paint.UNDERLINE_TEXT_FLAG //下划线
            paint.isAntiAlias = true //抗锯齿
            setOnClickListener(View.OnClickListener {
                if (!UIUtils.isOneClick()) return@OnClickListener
                switch()
            })
        }

        // Kept so onDestroy can detach it.
        sdkEventReceiver = Tw2LoginReceiver(this)

    }

    override fun onStart() {
        super.onStart()
        // A missing or empty list sends the user to the full login screen; otherwise the first
        // entry, which onStop keeps as the last selected account, is shown.
        SharePrefUtil.readObject(this, "sp_remember_user_list")?.run {
            // Unchecked cast: the stored object is assumed to be a mutable list of
            // CurrentLoginUser.
            list = this as MutableList<CurrentLoginUser>
            if (list.isNullOrEmpty()) {
                switch()
            } else {
                selectedUser = list?.get(0)
            }
        } ?: switch()
        // Runs even after switch(), because finish() does not end this method; selectedUser may
        // then be null, which the null-safe calls in spanText and setIcon allow.
        refreshAccount()

        val activity = this

        // Set again on every onStart, replacing the previous listener.
        btnMore.setOnClickListener { v ->
            val builder = AlertDialog.Builder(activity)
            with(builder) {
                setTitle(R.string.bbg_text_activity_recent_text)
                setMessage(R.string.bbg_text_recent_login_dialog_message)
                setNegativeButton(R.string.bbg_text_dialog_confirm_btn_confirm) { dialog, which ->
                    list?.remove(selectedUser)
                    list?.let {
                        // With no accounts left, isClean stops onStop from putting the removed
                        // account back, the stored list is cleared and the full login screen
                        // opens.
                        if (it.size < 1) {
                            isClean = true
                            SharePrefUtil.saveObject(activity, "sp_remember_user_list", null)
                            switch()
                        } else {

                            // Otherwise the remaining accounts are offered in a modal popup
                            // anchored to the account row.
                            val popupWindow = ListPopupWindow(activity)
                            popupWindow.setBackgroundDrawable(null)
                            popupWindow.setAdapter(RecentLoginAdapter(activity, list!!))
                            popupWindow.anchorView = findViewById(R.id.bbg_layout_recent_layout)
                            popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
                            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            popupWindow.isModal = true

                            popupWindow.setOnItemClickListener(
                                OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                                    list?.add(0, selectedUser!!)
                                    selectedUser = list?.get(position + 1)
                                    refreshAccount()
                                    popupWindow.dismiss()
                                })

                            this@Tw2RecentActivity.popupWindow = popupWindow

                            this@Tw2RecentActivity.popupWindow.show()

                        }
                    }
                }
                setPositiveButton(R.string.bbg_text_cancel) { dialog: DialogInterface?, which: Int -> }
                create().show()
            }


        }

    }


    fun refreshAccount() {
        // With one or no accounts there is nothing else to pick, so the more button shows the
        // close icon; nothing here switches it back if the list grows.
        if (list != null && list!!.size <= 1) {
            btnMore.setImageResource(R.mipmap.bbg_btn_close_gray)
        }
        img.setImageResource(setIcon())
        tv_account.text = spanText()
    }

    /**
     * Open so subclasses can send the user elsewhere; this screen finishes right after starting
     * the login screen.
     */
    open fun switch() {
        startActivity(Intent(this, Tw2LoginActivity::class.java))
        finish()
    }

    private fun spanText(): SpannableString {

        // Builds two lines, the account name and the last login time; the timestamp is cut to its
        // first 16 characters and must have at least that many, or substring throws.
        var text = StringBuilder()
            .append(
                if (selectedUser?.openType == OpenType.MOBILE) {
                    // Mobile names are masked to their first three and last four characters, e.g.
                    // "abcdefghij" becomes "abc****ghij".
                    StringBuilder()
                        .append(selectedUser?.nickName?.take(3))
                        .append("****")
                        .append(selectedUser?.nickName?.takeLast(4)).toString()
                } else {
                    selectedUser?.nickName
                }
            )
            .append("\n")
            .append(
                getString(
                    R.string.bbg_text_dialog_find_account_login_time,
                    selectedUser?.timestamp?.substring(0, 16)
                )
            ).toString()

        // The bold span ends at the first newline, which always exists because one is appended
        // after the name, so only the name line is bold.
        var spannableString = SpannableString(text)

        //粗体1
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, text.indexOf("\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannableString
    }

    /**
     * A null or unlisted open type falls back to the guest icon.
     */
    open fun setIcon(): Int {
        return when (selectedUser?.openType) {
            OpenType.GOOGLE -> {
                R.mipmap.bbg_google_btn_logo2
            }
            OpenType.FACEBOOK -> {
                R.mipmap.bbg_facebook_btn_logo2
            }
            OpenType.HUAWEI -> {
                R.mipmap.bbg_huawei_btn_logo2
            }
            OpenType.MOBILE -> {
                R.mipmap.bbg_activity_login_type_phone
            }
            OpenType.DRAVIZA -> {
                R.drawable.mapi_draviza_logo_icon
            }
            OpenType.TWITTER -> {
                R.mipmap.bbg_twitter_btn_logo
            }
            else -> {
                R.mipmap.bbg_activity_login_type_guest
            }
        }
    }

    /**
     * Set when the last remembered account is removed, so onStop saves the list without re-adding
     * selectedUser.
     */
    var isClean: Boolean = false

    override fun onStop() {

        if (isNeedSave) {

            // Moves selectedUser to the front, e.g. [B, A, C] with A selected is saved as [A, B,
            // C].
            list?.let { tempList ->
                var index = -1
                // Only the last entry whose userUid matches is removed; earlier duplicates stay in
                // the list.
                tempList.forEachIndexed { i, it ->
                    if (selectedUser?.userUid == it.userUid) {
                        index = i
                    }
                }
                if (index > -1)
                    tempList.removeAt(index)

                if (!isClean) {
                    selectedUser?.run { tempList.add(0, this) }
                }

                SharePrefUtil.saveObject(this, "sp_remember_user_list", tempList)

            }


        }
        super.onStop()
    }

    override fun onDestroy() {
        // Detaches the receiver created in onCreate and drops the reference.
        if (sdkEventReceiver != null) {
            sdkEventReceiver!!.detach()
        }
        sdkEventReceiver = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are also forwarded to ConnectAccount, after the base class handles them.
        ConnectAccount.onActivityResult(requestCode, resultCode, data)
    }


}
