/*
 * Lists the logged-in user's FAQ questions and reloads them on request. The FaqViewModel is scoped
 * to the host activity, so other screens in that activity share its questionList and turnToChat.
 * Each time the view is created the fragment subscribes to both LiveData values and then asks for
 * the list. The list is fetched through LoadFaqListRequest, which receives the user and this
 * fragment.
 */
package com.draviza.sdk.faq

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.model.FaqViewModel
import com.draviza.sdk.faq.ui.FaqListRvAdapter
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.util.SharePrefUtil

internal class FaqListFragment : Fragment() {

    var faqViewModel: FaqViewModel? = null
    lateinit var recyclerView: RecyclerView
    lateinit var emptyTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireActivity scoping means the same ViewModel instance survives fragment recreation
        // and is shared with sibling fragments.
        faqViewModel = ViewModelProvider(requireActivity()).get(FaqViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val root = inflater.inflate(R.layout.bbg_fragment_faq_list, container, false)

        emptyTextView = root.findViewById(R.id.empty_tv)

        recyclerView = root.findViewById(R.id.question_list)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())

        // Observers are tied to this view's lifecycle, so a recreated view does not add to them.
        faqViewModel?.questionList
            ?.observe(viewLifecycleOwner) { list ->
                emptyTextView.visibility = if (list.size > 0) View.GONE else View.VISIBLE
                recyclerView.adapter = FaqListRvAdapter(requireActivity(), list)
            }

        faqViewModel?.turnToChat?.observe(viewLifecycleOwner) {
            // Only a true value triggers a reload; false emissions are ignored.
            if (it) {
                loadFaqList()
            }
        }

        // Runs on every view creation, so returning to this fragment refreshes the list.
        loadFaqList()

        return root
    }

    private fun loadFaqList() {
        val currentLoginUser =
            SharePrefUtil.readObject(
                requireContext(),
                "sp_current_login_user"
            ) as? CurrentLoginUser
        // Without a stored user no request is made and the list stays as it was.
        if (currentLoginUser != null) {
            CommonApiManager.retrofit(FaqApiManager, LoadFaqListRequest(currentLoginUser, this))
        }
    }
}
