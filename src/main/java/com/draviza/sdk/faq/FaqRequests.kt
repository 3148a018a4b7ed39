package com.draviza.sdk.faq

import com.draviza.sdk.api.ApiRequest
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.ui.ShowToast

/** Loads the user's questions into the fragment's questionList (the server knows the user by token). */
internal class LoadFaqListRequest(user: CurrentLoginUser, fragment: FaqListFragment) : ApiRequest<ResponseData>() {
    init {
        api = FaqApiManager.service.questionList()
        // Null data gives an empty list instead of null, so observers always receive a list.
        onSuccess { fragment.faqViewModel?.questionList?.value = it.data?.asJsonArray?.toMutableList() ?: mutableListOf() }
    }
}

/** Sends the star rating of one staff reply. */
class RatingStarRequest(replyId: Int, star: Float, activity: FaqChatActivity) : ApiRequest<ResponseData>() {
    init {
        api = FaqApiManager.service.ratingStar(replyId, star)
        // Only a failure is shown. A successful rating needs no visible change.
        onFailed { code, _ -> ShowToast.showNetError(activity, code) }
    }
}

/** Shows the loaded replies of the chat. */
class ChatListSuccess(private val activity: FaqChatActivity) : (ResponseData) -> Unit {
    override fun invoke(response: ResponseData) {
        // Null data clears the chat instead of leaving the old replies on screen.
        activity.questionList.value = response.data?.asJsonArray?.toList() ?: listOf()
    }
}

/** After a reply is sent: closes the loading dialog, clears the input and reloads the chat. */
class AddFaqChatSuccess(private val activity: FaqChatActivity) : (ResponseData) -> Unit {
    override fun invoke(response: ResponseData) {
        // The dialog closes first, and the input is cleared only after the reply has been stored;
        // loadChatList then starts its own request.
        LoadingDialog.dismiss()
        activity.editText.setText("")
        activity.loadChatList()
    }
}
