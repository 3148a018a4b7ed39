/*
 * Renders the image slots of a question being submitted, reading the fragment's faqViewModel.urls
 * on every bind and count rather than keeping its own copy. A slot with a non-empty localPath
 * shows that picture and a delete button that calls removeUrl on the view model. A slot with an
 * empty path shows the add-image button, which calls selectImage on the fragment. The adapter
 * makes no notify calls itself, so the code that changes urls has to refresh it.
 */
package com.draviza.sdk.faq.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.draviza.sdk.faq.R
import com.draviza.sdk.faq.SubmitFaqFragment
import com.draviza.sdk.faq.model.FaqViewModel

class FaqSubmitRvAdapter(var submitFaqFragment: SubmitFaqFragment) :
    RecyclerView.Adapter<FaqSubmitRvAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var addPhoto: ImageView = itemView.findViewById(R.id.comment_image)
        var deletePhoto: ImageView = itemView.findViewById(R.id.delete_comment_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(submitFaqFragment.requireContext())
            .inflate(R.layout.bbg_fragment_submit_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data: FaqViewModel.ImgData =
            submitFaqFragment.faqViewModel.urls[position]
        // Only an empty localPath marks a slot as the add button; any other string, however short,
        // is treated as a picture to show.
        if (data.localPath.length > 0) {
            holder.addPhoto.setImageURI(Uri.parse(data.localPath))
            holder.deletePhoto.visibility = View.VISIBLE
            holder.addPhoto.isClickable = false
            holder.deletePhoto.setOnClickListener {
                submitFaqFragment.faqViewModel.removeUrl(data)
            }
        } else {
            // 如果当前图片的数据为空，显示添加图片按钮
            holder.addPhoto.setImageURI(null)
            holder.deletePhoto.visibility = View.GONE
            holder.addPhoto.isClickable = true
            holder.addPhoto.setOnClickListener {
                submitFaqFragment.selectImage()
            }
        }
    }

    /**
     * Returning the position gives every slot its own view type, so a holder is only reused for
     * the same index.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        // The count covers every entry in urls, including those with an empty localPath that are
        // drawn as add buttons.
        return submitFaqFragment.faqViewModel.urls.size
    }
}
