/*
 * Modal rating dialog that stays open until the user confirms a rating of at least one or cancels.
 * A rating below one only shows a toast. Confirming dismisses the dialog first and then passes the
 * rating to the callback. Cancel dismisses without calling it.
 */
package com.draviza.sdk.faq.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.RatingBar
import android.widget.Toast

import com.draviza.sdk.faq.R

/**
 * 获取评分的dialog
 */
class FaqRatingDialog(context: Context) : Dialog(context, R.style.MAPI_Dialog) {

    lateinit var returnBack: (rating: Float) -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_fragment_faq_chat_rating)
        // Touches outside the dialog do not close it, so only the two buttons end it.
        setCanceledOnTouchOutside(false)

        val okBtn = findViewById<Button>(R.id.rating_btn_ok)
        val cancelBtn = findViewById<Button>(R.id.rating_btn_cancel)
        val ratingBar = findViewById<RatingBar>(R.id.rating_bar)

        okBtn.setOnClickListener {
            if (ratingBar.rating < 1) {
                Toast.makeText(context, R.string.bbg_rating_dialog_text, Toast.LENGTH_SHORT).show()
            } else {
                this.dismiss()
                returnBack(ratingBar.rating)
            }
        }

        cancelBtn.setOnClickListener {
            this.dismiss()
        }

    }
    /**
     * The callback must be set before OK is pressed; returning this allows chaining returnRating
     * before show.
     */
    fun returnRating(callback: (rating: Float) -> Unit) : FaqRatingDialog{
        returnBack = callback
        return this
    }
}
