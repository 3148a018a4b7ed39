/*
 * Backs the popup list of recently used accounts in Tw2RecentActivity. Each row shows the
 * login-type icon and the nickname in bold above the last login time. The row's close button
 * removes that account from the shared users list. Removing the last account makes the activity
 * refresh and dismiss its popup, so the list and the popup state change together.
 */
package com.draviza.sdk.ui

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.MobileCache
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.user.Tw2RecentActivity
import com.draviza.sdk.util.SharePrefUtil

class RecentLoginAdapter(
        var activity: Tw2RecentActivity,
        var users: MutableList<CurrentLoginUser>
) : BaseAdapter() {
    override fun getCount(): Int {
        return users.size
    }

    override fun getItem(position: Int): Any {
        return users[position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        // A fresh row is inflated on every call and any recycled view is ignored, so each close
        // listener captures the position of the row it was built for.
        convertView = LayoutInflater.from(activity).inflate(
            R.layout.bbg_activity_tw2_recent_account_item,
            null
        )
        val tv = convertView.findViewById<TextView>(R.id.bbg_layout_recent_item_tv)
        tv.text = spanText(users[position])
        val img = convertView.findViewById<ImageView>(R.id.bbg_layout_recent_item_img)
        img.setImageResource(setIcon(users[position]))
        convertView.findViewById<ImageView>(R.id.bbg_layout_recent_item_close)
            .setOnClickListener {
            //---------  close Mobile login cache
            if (users[position].openType == OpenType.MOBILE) {
                // The cached mobile login is cleared only when its phone matches this account's
                // number, so removing a different mobile account leaves the cache in place.
                val cache = SharePrefUtil.readObject(activity, "sp_current_mobile_cache")
                if (cache is MobileCache) {
                    if (users[position].mobile == cache.phone) {
                        SharePrefUtil.clearObject(activity, "sp_current_mobile_cache")
                    }
                }
            }
            // Removal shifts later entries down one place. notifyDataSetChanged then rebuilds the
            // rows, so their listeners pick up the new positions.
            users.removeAt(position)
            if (users.isNullOrEmpty()) {
                activity.refreshAccount()
                activity.popupWindow.dismiss()
            }
            notifyDataSetChanged()
        }
        return convertView
    }

    private fun setIcon(user: CurrentLoginUser): Int {
        return when (user.openType) {
            OpenType.GOOGLE -> R.mipmap.bbg_google_btn_logo2
            OpenType.FACEBOOK -> R.mipmap.bbg_facebook_btn_logo2
            OpenType.HUAWEI -> R.mipmap.bbg_huawei_btn_logo2
            OpenType.MOBILE -> R.mipmap.bbg_activity_login_type_phone
            OpenType.DRAVIZA -> R.drawable.mapi_draviza_logo_icon
            // The Naver icon is looked up by name at runtime, and getIdentifier returns 0 when no
            // such mipmap exists.
            OpenType.NAVER -> activity.resources.getIdentifier("bbg_naver_btn_logo", "mipmap", activity.packageName)
            OpenType.TWITTER -> R.mipmap.bbg_twitter_btn_logo
            else -> R.mipmap.bbg_activity_login_type_guest
        }
    }

    private fun spanText(selectedUser: CurrentLoginUser?): SpannableString {
        // Keeps the first 16 characters of the timestamp, so the timestamp must be at least that
        // long. The bold span then runs from 0 to the first newline, which covers only the
        // nickname.
        val spanText =
            selectedUser?.nickName + "\n" + activity.getString(R.string.bbg_text_dialog_find_account_login_time,
                selectedUser?.timestamp?.substring(0, 16))
        val ss = SpannableString(spanText)
        ss.setSpan(StyleSpan(Typeface.BOLD), 0, spanText.indexOf("\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ss
    }
}
