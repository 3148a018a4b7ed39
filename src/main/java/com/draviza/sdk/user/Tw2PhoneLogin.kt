/*
 * Shows a modal phone-and-password login dialog and, once a number, a chosen area code and a
 * password are filled in, passes a PhoneType to returnBack. The PhoneType carries the area code
 * digits, the number and an MD5 hash of the password. loginDetail builds the whole dialog,
 * prefills the fields from a MobileCache kept in preferences, and ties a MobileViewModel cache
 * observer to the dialog's life: the observer is added when the dialog shows and removed when it
 * is dismissed. The register and forgotten-password buttons hand off to
 * ConnectAccount.phoneOperate with other scenes. saveCache writes the region and number back, and
 * it needs loginDetail to have run first.
 */
package com.draviza.sdk.user

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow
import androidx.lifecycle.ViewModelProvider

import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.MobileCache
import com.draviza.sdk.model.MobileViewModel
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.model.PhoneType
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil

open class Tw2PhoneLogin(var activity: BaseActivity) : LoginOperation() {

    /**
     * These lateinit views are assigned only inside loginDetail, so calling saveCache or the check
     * methods earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var phoneEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var region_code: TextView
    /**
     * Holds the most recently created dialog, and each loginDetail call replaces it, so
     * dismissDialog closes only the newest one.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Empty hook that receives the inflated layout before the dialog is created, so an override
     * can change views that will then be shown.
     */
    open fun checkArea(view: View) {}

    fun dismissDialog() {
        // Does nothing while no dialog has been created, and any exception thrown by dismiss is
        // swallowed.
        try {
            alertDialog?.dismiss()
        } catch (e: Exception) {

        }

    }

    override fun loginDetail() {
        if (activity.isFinishing)
            return
        val alertDialogBuilder = AlertDialog.Builder(
            activity,
            R.style.Theme_AppCompat_Dialog_Alert
        )
        // Back presses and outside touches do not close the dialog. Only the close image or a
        // dismissDialog call does.
        alertDialogBuilder.setCancelable(false)
        val inflater = LayoutInflater.from(activity)
        val dialogView: View = inflater.inflate(R.layout.bbg_activity_tw2_phone, null)
        alertDialogBuilder.setView(dialogView)
        val title = dialogView.findViewById<TextView>(R.id.bbg_layout_title_text)
        title.text = activity.getString(R.string.bbg_text_login_with_phone)
        val imgClose = dialogView.findViewById<ImageView>(R.id.bbg_layout_title_img_close)
        imgClose.setOnClickListener {
            dismissDialog()
        }
        val dialogBtnConfirm =
            dialogView.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_confirm)
        dialogBtnConfirm.setOnClickListener {
            if (UIUtils.isOneClick()) {
                // Because of short-circuiting, the password is checked only after the phone check
                // passes, so at most one toast appears. After a successful invoke the dialog stays
                // open, and the keyboard is hidden either way.
                if (checkPhoneParam() && checkPassword()) {
                    // substringAfter turns "+886" into "886". A label with no "+" is passed whole.
                    returnBack.invoke(
                        PhoneType(
                            region_code.text.toString().substringAfter("+"),
                            phoneEditText.text.toString(),
                            Md5Util.getMD5(passwordEditText.text.toString()),
                            PhoneScenes.LOGIN,
                        )
                    )
                }
                hideKeyboard(it)
            }
        }
        val dialogBtnRegister =
            dialogView.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_register)
        dialogBtnRegister.setOnClickListener {
            if (UIUtils.isOneClick()) {
                ConnectAccount.phoneOperate(activity, PhoneScenes.REGISTER)
            }
        }
        val dialogForgetPwd = dialogView.findViewById<TextView>(R.id.bbg_layout_dialog_forget_pwd)
        dialogForgetPwd.setOnClickListener {
            if (UIUtils.isOneClick()) {
                ConnectAccount.phoneOperate(activity, PhoneScenes.PWD)
            }
        }
        phoneEditText = dialogView.findViewById(R.id.phone_edit_text)
        passwordEditText = dialogView.findViewById(R.id.password_edit_text)
        region_code = dialogView.findViewById(R.id.region_code_selector)

        region_code.setOnClickListener {
            hideKeyboard(it)
            // A region list stored in preferences takes precedence over the bundled one
            val regionList = (activity.resources.getStringArray(R.array.region_list).asList()
                    as List<*>).let { originList ->
                val savedList = SharePrefUtil.readObject(activity, "sp_region_code")
                if (savedList is List<*>) {
                    savedList
                } else {
                    originList
                }
            }
            val dropdownMenu = ListPopupWindow(activity).apply {
                setAdapter(
                    ArrayAdapter(
                        activity,
                        android.R.layout.simple_list_item_1,
                        regionList
                    )
                )
                anchorView = region_code
                // The popup is a fixed 80 dp wide, for example 160 px at a density of 2.0.
                width = dp2px(80)
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                // While modal, the popup takes touches that fall outside it, so views below do not
                // get them.
                isModal = true
                promptPosition = ListPopupWindow.POSITION_PROMPT_BELOW
            }

            dropdownMenu.setOnItemClickListener { _, _, position, _ ->
                val selectedText = regionList[position] as String
                region_code.text = selectedText
                dropdownMenu.dismiss()
            }

            dropdownMenu.show()
        }

        // This prefill runs before show, so a value that the observer delivers later overwrites
        // it.
        val cache = SharePrefUtil.readObject(activity, "sp_current_mobile_cache")
        if (cache is MobileCache) {
            region_code.text = cache.region
            phoneEditText.setText(cache.phone)
            passwordEditText.setText(cache.password)
        }
        checkArea(dialogView)

        alertDialog = alertDialogBuilder.create()

        alertDialog?.apply {
            // A transparent window background lets the layout's own background be the only one
            // visible.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The cache observer goes with the dialog, so that dialogs shown before leave none
            setOnDismissListener {
                // removeObservers drops every observer on this cache that uses the activity as
                // owner, including any registered outside this class.
                ViewModelProvider(activity).get(MobileViewModel::class.java).cache.removeObservers(activity)
            }
            setOnShowListener {
                try {
                    // Runs after show, so the decor view has a height. The width is then set to
                    // that height, for example 600 px tall gives 600 px wide. Any exception here
                    // also skips registering the observer.
                    val params = alertDialog!!.window!!.attributes
                    params.gravity = Gravity.CENTER
                    params.width = alertDialog!!.window!!.decorView.height
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    alertDialog?.window?.attributes = params
                    // A new observer is added on each show. If the cache already holds a value, it
                    // arrives right away and replaces the prefilled fields.
                    ViewModelProvider(activity).get(MobileViewModel::class.java).cache.observe(
                        activity
                    ) {
                        // post defers the field updates to a later pass of the UI thread's message
                        // queue.
                        phoneEditText.post {
                            region_code.text = it.region
                            phoneEditText.setText(it.phone)
                            passwordEditText.setText(it.password)
                        }
                    }

                } catch (_: Exception) {
                }
            }
            show()
        }


    }


    open fun hideKeyboard(view: View) {
        val imm =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


    /**
     * Returns false with a toast when the number is empty or no area code has been chosen. Nothing
     * else about the number is validated.
     */
    private fun checkPhoneParam(): Boolean {
        val phone = phoneEditText.text.toString()
        if (phone.isEmpty()) {
            ShowToast.showToast(
                activity,
                activity.getString(R.string.bbg_tips_phone_num_can_not_empty),
                false
            )
            return false
        }
        // The area code counts as unchosen while the label still equals the placeholder string.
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

    /**
     * Only emptiness is checked, so any non-empty password passes.
     */
    private fun checkPassword(): Boolean {
        val pwd = passwordEditText.text.toString()
        if (pwd.isEmpty()) {
            ShowToast.showToast(
                activity,
                activity.getString(R.string.bbg_tips_password_can_not_empty),
                false
            )
            return false
        }
        return true
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {


    }

    /**
     * The float result is truncated toward zero, for example 80 dp at a density of 1.5 gives 120
     * px.
     */
    private fun dp2px(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            activity.resources?.displayMetrics
        ).toInt()
    }

    /**
     * Only the region label and the number are written, and password stays as a new MobileCache
     * sets it. This replaces the cache that loginDetail reads to prefill, so the next dialog shows
     * the saved password only as far as MobileCache supplies one.
     */
    fun saveCache(){
        val currentMobileCache=MobileCache()
        currentMobileCache.region = region_code.text.toString()
        currentMobileCache.phone = phoneEditText.text.toString()
        SharePrefUtil.saveObject(
            activity,
            "sp_current_mobile_cache",
            currentMobileCache
        )
    }
}
