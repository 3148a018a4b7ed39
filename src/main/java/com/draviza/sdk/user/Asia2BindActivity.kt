/*
 * Extends the bind screen with a NaverButton that binds or unbinds the NAVER account and keeps its
 * label in step with BindingStatus. addOtherLogin builds the button when the type string holds
 * "naver" and keeps it in naverBtn. updateStatus runs the parent's refresh, then sets isBoundNaver
 * from BindingStatus.NAVER and rewrites the label. The click handler reads that flag to choose
 * between binding and unbinding.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.model.BindingStatus
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.naver.NaverButton
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.LogUtil

open class Asia2BindActivity : Tw2BindActivity() {

    /**
     * Assigned by addOtherLogin only when the type holds "naver" and null otherwise, so
     * updateStatus touches it through safe calls and then only updates the flag.
     */
    var naverBtn: TextView? = null
    override var bbg_game_login: String = "google.naver.guest"

    /**
     * Holds whether BindingStatus.NAVER was non-null at the last updateStatus; the click handler
     * branches on it.
     */
    var isBoundNaver = false

    override fun addOtherLogin(type: String, layout: ViewGroup) {
        if (type.contains("naver")) {
            val naverBtn = NaverButton(this)

            naverBtn.setOnClickListener {
                // The action runs only when UIUtils.isOneClick returns true.
                if (UIUtils.isOneClick()) {
                    if (isBoundNaver) {
                        // A bound account can be unbound only while LogUtil.isOpen is true;
                        // otherwise the button's current label, which updateStatus filled with the
                        // bound value, is shown as a toast.
                        if (LogUtil.isOpen()) {
                            ConnectAccount.unbindAccount(
                                this@Asia2BindActivity,
                                OpenType.NAVER
                            )
                        } else {
                            showToastInfo(naverBtn.text.toString())
                        }
                    } else {
                        ConnectAccount.bindAccount(
                            this@Asia2BindActivity,
                            OpenType.NAVER
                        )
                    }
                }
            }

            this.naverBtn = naverBtn
            layout.addView(naverBtn)
        }
    }

    override fun goToRecent() {
        startActivity(Intent(this, Asia2RecentActivity::class.java))
    }

    override fun updateStatus() {
        super.updateStatus()

        val status = BindingStatus

        // Example: a NAVER value "abc" gives the connected text followed by "(abc)", and null
        // gives the connect-to text formatted with "Naver".
        isBoundNaver = (status.NAVER != null)
        if (isBoundNaver) {
            this.naverBtn?.setText("${getString(R.string.bbg_text_dialog_confirm_btn_connected)}(${status.NAVER})")
        } else {
            this.naverBtn?.setText(
                getString(
                    R.string.bbg_text_dialog_confirm_btn_connect_to,
                    "Naver"
                )
            )
        }
    }

}
