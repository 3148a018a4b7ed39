/*
 * Shows the user's submitted questions, each held as a Gson JSON object, and binds its content,
 * creation time and a localized status label into one row. Tapping a row opens FaqChatActivity
 * with the whole question serialized as a string extra. Tapping the delete icon runs a fixed
 * chain: a confirmation dialog, then a loading dialog, then a removal request whose success
 * callback drops that same element from listData and redraws the list. listData is shared mutable
 * state that the adapter itself edits, so any caller holding the same list sees the removal.
 */
package com.draviza.sdk.faq.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.FaqChatActivity
import com.draviza.sdk.faq.R
import com.draviza.sdk.ui.LoadingDialog
import com.google.gson.JsonElement

/**
 * 问题rv列表的adapter
 */
class FaqListRvAdapter(
    var activity: FragmentActivity,
    var listData: MutableList<JsonElement>,
) : RecyclerView.Adapter<FaqListRvAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.bbg_fragment_faq_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val json = listData[position]
        val question = json.asJsonObject
        // Each element must be an object whose content, createdTime, status and id members are
        // readable as strings.
        holder.contentText.text = question.get("content").asString
        holder.timeText.text = question.get("createdTime").asString
        // Only the exact strings REPLYED and FINISHED get their own labels; any other status value
        // falls through to the no-reply label.
        holder.statusText.text = when (question.get("status").asString) {
            "REPLYED" -> activity.getString(R.string.bbg_text_replied_status)
            "FINISHED" -> activity.getString(R.string.bbg_text_feedback_closed_status)
            else -> activity.getString(R.string.bbg_text_no_reply_status)
        }

        // Listeners are set again on every bind because holders are reused, and each one captures
        // the element for the current position.
        holder.deleteBtn.setOnClickListener {
            showConfirmRemoveDialog(json)
        }

        holder.layout.setOnClickListener {
            activity.startActivity(
                Intent(activity, FaqChatActivity::class.java)
                    .putExtra("question", question.toString())
            )
        }
    }

    /**
     * Returning the position gives every row its own view type, so a holder is only reused for the
     * same position index.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    private fun showConfirmRemoveDialog(item: JsonElement) {
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.bbg_text_remove_feedback_confirm))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                LoadingDialog.show(activity)
                // The loading dialog opened here is closed by the onComplete block of the request.
                doRemoveQuestion(item)
            }
            .setNegativeButton(android.R.string.cancel) { di, _ ->
                di.dismiss()
            }
            .show()
    }

    private fun doRemoveQuestion(item: JsonElement) {
        // Removes the question on the server, then drops it from the list
        CommonApiManager.retrofit(FaqApiManager) {
            api = FaqApiManager.removeQuestion(item.asJsonObject.get("id").asString)
            onComplete {
                LoadingDialog.dismiss()
            }
            onSuccess {
                // Gson compares JSON elements by content, so this removes the first entry equal to
                // the deleted one; the full refresh is used because the removed index is not
                // tracked.
                listData.remove(item)
                notifyDataSetChanged()
            }
        }
    }


    class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layout: RelativeLayout = itemView.findViewById(R.id.faq_list_item_layout)
        var contentText: TextView = itemView.findViewById(R.id.content_tv)
        var timeText: TextView = itemView.findViewById(R.id.time_tv)
        var deleteBtn: ImageView = itemView.findViewById(R.id.delete_iv)
        var statusText: TextView = itemView.findViewById(R.id.status_tv)

    }

}
