/*
 * Binds a list of JSON chat messages to rows. Each row holds both a right bubble for the user's
 * own message and a left bubble for the other side, and only one is shown. Left rows also show a
 * rating label and bar. A tap on an unrated incoming message opens FaqRatingDialog. The chosen
 * star is written into the message object, sent through FaqChatActivity.ratingStar, and the whole
 * list is redrawn.
 */
package com.draviza.sdk.faq.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.draviza.sdk.faq.FaqChatActivity
import com.draviza.sdk.faq.R
import com.google.gson.JsonElement

/**
 *  fromUser: 0是我，本人 right_layout，1是对面,left_layout
 */
class FaqChatRvAdapter(var activity: FaqChatActivity, var listData: List<JsonElement>) :
    RecyclerView.Adapter<FaqChatRvAdapter.ViewHolder>() {
    /**
     * Every row inflates both bubbles, and binding switches their visibility instead of using
     * separate layouts.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var left_layout: RelativeLayout = itemView.findViewById(R.id.left_layout)
        var left_msg_tv: TextView = itemView.findViewById(R.id.left_msg_tv)
        var right_layout: RelativeLayout = itemView.findViewById(R.id.right_layout)
        var right_msg_tv: TextView = itemView.findViewById(R.id.right_msg_tv)
        var left_time_tv: TextView = itemView.findViewById(R.id.left_time_tv)
        var right_time_tv: TextView = itemView.findViewById(R.id.right_time_tv)
        var left_time_ratingTx: TextView = itemView.findViewById(R.id.left_time_ratingTx)
        var ratingBar: RatingBar = itemView.findViewById(R.id.left_time_ratingBar)
        var rating_layout: View = itemView.findViewById(R.id.left_rating_layout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqChatRvAdapter.ViewHolder {
        val v: View =
            LayoutInflater.from(activity).inflate(R.layout.bbg_activity_faq_chat_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    /**
     * Each position is its own view type, so a holder is never recycled for a different position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each element must be a JSON object, because asJsonObject throws otherwise.
        var message = listData[position].asJsonObject

        // fromUser 0 puts the message on the right side. Any other value puts it on the left.
        if (message.get("fromUser")!!.asInt == 0) {//自己的消息 right_layout
            holder.left_layout.visibility = View.GONE
            holder.right_layout.visibility = View.VISIBLE
            holder.right_msg_tv.text = message["content"].asString
            holder.right_time_tv.text = message["createdTime"].asString
        } else {
            holder.left_layout.visibility = View.VISIBLE
            holder.right_layout.visibility = View.GONE
            holder.left_time_ratingTx.text =
                activity.getString(R.string.bbg_rating_dialog_star_text, message["managerAccount"]?.asString ?: "")
            holder.left_msg_tv.text = message["content"].asString
            holder.left_time_tv.text = message["createdTime"].asString
        }
        //设置评价
        holder.ratingBar.rating = message["star"]?.asFloat ?: 0F

        // Only a message with star 0 and fromUser 1 opens the dialog. Picking 4 sets its "star" to
        // 4 in the shared list and reports (id, 4). The redraw then shows four stars, and later
        // taps do nothing because star is no longer 0.
        holder.rating_layout.setOnClickListener {
            if (message["star"].asInt == 0 && message["fromUser"].asInt == 1)
                FaqRatingDialog(this.activity).returnRating { star ->
                    message.addProperty("star", star)
                    activity.ratingStar(message["id"].asInt, star)
                    notifyDataSetChanged()
                }.show()
        }
    }


}
