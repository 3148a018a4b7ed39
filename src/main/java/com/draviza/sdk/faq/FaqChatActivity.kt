/*
 * Shows one FAQ question and its reply thread, lets the user send a new reply, and exposes a
 * method to rate a reply. onCreate parses the question from the intent, fills the header views,
 * wires the list observer and send button, then starts loading the thread. Network calls go
 * through CommonApiManager with FaqApiManager, and results are handed to the success handlers
 * together with this activity. Every request path first reads the stored login user and does
 * nothing when it is absent. The reply list is shown through questionList, which this class only
 * observes.
 */
package com.draviza.sdk.faq

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.ui.FaqChatRvAdapter
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.JsonElement
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

class FaqChatActivity : BaseActivity() {

    /**
     * Question id taken from the intent JSON; used as the key for both loading replies and posting
     * one. optString yields "" when the key is missing.
     */
    var id = ""

    private lateinit var question: JSONObject
    /**
     * Public so values can be set from outside; each emission redraws the whole thread.
     */
    var questionList: MutableLiveData<List<JsonElement>> = MutableLiveData()
    lateinit var editText: EditText
    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra must be a JSON string; when it is absent the activity closes before the
        // lateinit question is ever read.
        val params = intent.getStringExtra("question")
        if (params == null) {
            Toast.makeText(this, "invalid data", Toast.LENGTH_SHORT).show()
            finish()
            return
        } else {
            question = JSONObject(params)
            id = question.optString("id")
        }

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.bbg_activity_faq_chat)
        val activity = this
        findViewById<ImageView>(R.id.bbg_layout_title_img_close).apply {
            setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    v.requestFocus()
                    v.isFocusableInTouchMode = true
                    v.isFocusable = true
                }
            }
            // Padding of 8dp left/top and 16dp right/bottom converted to pixels, e.g. at density
            // 2.0 this is 16px and 32px; toInt truncates fractions.
            setPadding(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics
                ).toInt()
            )

            setOnClickListener {
                activity.finish()
            }
        }
        findViewById<TextView>(R.id.bbg_layout_title_text).apply {
            // These values are raw pixels, not dp.
            setPadding(0, 0, 0, 8)
            setText(R.string.bbg_title_feedback_reply_list)
            setBackgroundResource(R.color.bbg_layout_title_bg)
        }
        findViewById<TextView>(R.id.content_tv).setText(question.optString("content"))
        // Entries are read as "key|label": an entry such as "3|Account" matches type "3" and shows
        // "[ Account ]". If several match the last wins; if none match the view keeps its layout
        // text.
        resources?.getStringArray(R.array.bbg_question_type)?.forEach {
            if (question.optString("type") == it.substringBefore("|")) {
                findViewById<TextView>(R.id.question_type_tv).setText("[ ${it.substringAfter("|")} ]")
            }
        }
        findViewById<TextView>(R.id.time_tv).setText(question.optString("createdTime"))

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // A fresh adapter is built per emission, then the view jumps to the last item so the
        // newest reply is visible.
        questionList.observe(this) {
            recyclerView.adapter = FaqChatRvAdapter(this, it)
            recyclerView.scrollToPosition(it.size - 1)
        }

        editText = findViewById(R.id.input_content_et)
        findViewById<Button>(R.id.send_button).setOnClickListener {
            addFaqChat(editText.text.toString())
        }

        loadChatList()
    }

    /**
     * The stored user is only checked for null, not sent; with no user the thread is never
     * requested.
     */
    internal fun loadChatList() {
        val currentLoginUser =
            SharePrefUtil.readObject(this, "sp_current_login_user") as? CurrentLoginUser
        if (currentLoginUser != null) {
            CommonApiManager.retrofit<ResponseData>(FaqApiManager) {
                api = FaqApiManager.service.replyList(id)
                onSuccess(ChatListSuccess(this@FaqChatActivity))
            }
        }
    }

    private fun addFaqChat(content: String) {
        // Empty input is rejected here, but whitespace-only text passes through and is sent.
        if (content.isEmpty()) {
            showToast(getString(R.string.bbg_tips_feedback_content_can_not_empty))
            return
        }
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Any view attached to the window can supply the token; the keyboard is closed before the
        // request starts.
        inputManager.hideSoftInputFromWindow(recyclerView.windowToken, 0)

        val currentLoginUser =
            SharePrefUtil.readObject(this, "sp_current_login_user") as? CurrentLoginUser
        if (currentLoginUser != null) {
            // The loading dialog is shown only when a request follows to close it.
            LoadingDialog.show(this)
            CommonApiManager.retrofit<ResponseData>(FaqApiManager) {
                // JSONObject escapes the user's text so it cannot break the request JSON
                val json = JSONObject()
                    .put("questionId", id)
                    .put("content", content)
                    .put("fromUser", "0")
                    .toString()
                api = FaqApiManager.service.questionReply(
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
                )
                onSuccess(AddFaqChatSuccess(this@FaqChatActivity))
            }
        }
    }

    /**
     * Public entry point to rate a reply; the id, star value and this activity go to
     * RatingStarRequest, and nothing happens without a stored user.
     */
    fun ratingStar(replyId: Int, star: Float) {
        val currentLoginUser =
            SharePrefUtil.readObject(this, "sp_current_login_user") as? CurrentLoginUser
        if (currentLoginUser != null) {
            CommonApiManager.retrofit(FaqApiManager, RatingStarRequest(replyId, star, this))
        }
    }
}
