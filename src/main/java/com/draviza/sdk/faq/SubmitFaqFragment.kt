/*
 * Lets the user file a feedback question with a type, text and optional images, on an
 * activity-wide FaqViewModel shared with the other FAQ pages. Picked images go into the model's
 * urls list, and its urlsChanged signal refreshes the horizontal image row. On submit, non-blank
 * text starts a chain: send uploads the picked images one at a time and then posts the question as
 * JSON. A success clears the input and the picked images, and sets turnToChat so the screen moves
 * to the feedback list.
 */
package com.draviza.sdk.faq

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.model.FaqViewModel
import com.draviza.sdk.faq.ui.FaqSubmitRvAdapter
import com.draviza.sdk.model.ResponseCode
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.util.FaqImageUtil
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Submit feedback: a question type from bbg_question_type ("key|label"), the text and images.
 * After the question is on the server the screen turns to the feedback list.
 */
class SubmitFaqFragment : Fragment() {
    /**
     * Assigned in onCreate, which runs before onCreateView and the pick callback read it.
     */
    lateinit var faqViewModel: FaqViewModel
    private lateinit var contentEdit: EditText

    /**
     * Registered as a field initializer because AndroidX requires the launcher to be registered
     * before the fragment is started.
     */
    private val pickImage =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri = result.data?.data
            // A cancelled pick, or a result with no URI, adds nothing.
            if (result.resultCode == Activity.RESULT_OK && uri != null) {
                // addUrl inserts before the trailing empty slot, so the "add image" entry stays
                // last.
                faqViewModel.addUrl(FaqViewModel.ImgData(uri.toString()))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment and the other FAQ pages share one model.
        faqViewModel = ViewModelProvider(requireActivity()).get(FaqViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.bbg_fragment_faq_submit, container, false)
        val types = resources.getStringArray(R.array.bbg_question_type)
        val typeSpinner = root.findViewById<Spinner>(R.id.question_type_spinner)
        // Only the label after "|" is shown. For example, "2|Payment" shows "Payment" and submits
        // "2"; an entry with no "|" is used whole for both.
        typeSpinner.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item, types.map { it.substringAfter("|") }
        )
        contentEdit = root.findViewById(R.id.question_content_et)
        val images = root.findViewById<RecyclerView>(R.id.question_image_list)
        images.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        images.adapter = FaqSubmitRvAdapter(this)
        // Bound to viewLifecycleOwner, so the observer is removed when this view is destroyed.
        faqViewModel.urlsChanged.observe(viewLifecycleOwner) { images.adapter?.notifyDataSetChanged() }
        root.findViewById<Button>(R.id.question_submit_btn).setOnClickListener {
            // selectedItemPosition indexes types directly because the adapter's labels were built
            // from types in the same order.
            submit(types[typeSpinner.selectedItemPosition].substringBefore("|"), contentEdit.text.toString())
        }
        return root
    }

    /**
     * Public so the image row's adapter can start a pick.
     */
    fun selectImage() {
        pickImage.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
    }

    private fun submit(type: String, content: String) {
        // Blank or whitespace-only text stops here with a toast, before any upload or loading
        // dialog.
        if (content.isBlank()) {
            Toast.makeText(requireContext(), R.string.bbg_tips_feedback_content_can_not_empty, Toast.LENGTH_SHORT).show()
            return
        }
        LoadingDialog.show(requireActivity())
        // The filter drops the empty "add image" slot. The empty URL list starts the upload chain
        // at image 0.
        send(type, content, faqViewModel.urls.filter { it.localPath.isNotEmpty() }, listOf())
    }

    /** Uploads the images one after another, then sends the question with their URLs. */
    private fun send(type: String, content: String, images: List<FaqViewModel.ImgData>, urls: List<String>) {
        // urls.size is the index of the next image to upload. With two images, the calls go []
        // then [u0] then [u0, u1], and the third call posts the question.
        if (urls.size < images.size) {
            FaqImageUtil.upload(requireContext(), Uri.parse(images[urls.size].localPath)) { url ->
                if (url != null) {
                    send(type, content, images, urls + url)
                } else {
                    // One failed upload ends the whole submission, and the URLs already uploaded
                    // are not sent.
                    LoadingDialog.dismiss()
                    ShowToast.showNetError(requireActivity(), ResponseCode.SERVER_ERROR)
                }
            }
            return
        }
        // The body carries the raw type key, the text and the uploaded image URLs in upload order.
        val json = JSONObject().put("type", type).put("content", content).put("images", JSONArray(urls)).toString()
        CommonApiManager.retrofit<ResponseData>(FaqApiManager) {
            api = FaqApiManager.service.addQuestion(
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
            )
            // Closes the loading dialog on both success and failure.
            onComplete { LoadingDialog.dismiss() }
            onFailed { code, _ -> ShowToast.showNetError(requireActivity(), code) }
            onSuccess {
                contentEdit.setText("")
                // Leaves only the empty "add image" slot, so the list is back to its starting
                // state.
                faqViewModel.urls.removeAll { it.localPath.isNotEmpty() }
                faqViewModel.urlsChanged.value = Unit
                faqViewModel.turnToChat.value = true
            }
        }
    }
}
