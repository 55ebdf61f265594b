/*
 * Shows a list of FAQ questions that the server returns for the logged-in user, in a RecyclerView,
 * with a text view shown when the list is empty. The fragment shares a FaqViewModel scoped to the
 * host activity. loadFaqList fetches the data and writes it into questionList. The observer set up
 * in onCreateView then rebuilds the adapter from that list. A true value on turnToChat triggers
 * the same fetch again, so other users of the shared view model can force a refresh.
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
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.util.SharePrefUtil

class FaqListFragment : Fragment() {
    /**
     * Scoped to the host activity (see onCreate), so fragments of the same activity see one
     * instance; it is still null before onCreate runs.
     */
    var faqViewModel: FaqViewModel? = null
    lateinit var recyclerView: RecyclerView
    lateinit var emptyTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        faqViewModel = ViewModelProvider(this.requireActivity()).get(FaqViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.bbg_fragment_faq_list, container, false)
        emptyTextView = rootView.findViewById(R.id.empty_tv)
        recyclerView = rootView.findViewById(R.id.question_list)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        // Each emission installs a fresh adapter built from a copy of the list; for example, a
        // list with 0 items makes emptyTextView VISIBLE and leaves an empty adapter.
        faqViewModel?.questionList?.observe(viewLifecycleOwner) {
            emptyTextView.visibility = if (it.size > 0) View.GONE else View.VISIBLE
            recyclerView.adapter = FaqListRvAdapter(requireActivity(), it.toMutableList())
        }

        // Only true values reload the list; false emissions are ignored.
        faqViewModel?.turnToChat?.observe(viewLifecycleOwner) {
            if (it)loadFaqList()
        }

        // Fetches on every view creation, so a recreated view gets a fresh request and does not
        // rely only on the cached LiveData value.
        loadFaqList()
        return rootView
    }

    private fun loadFaqList(){
        // If nothing is stored or the object is not a CurrentLoginUser, no request is made and
        // questionList keeps whatever value it had.
        val user = SharePrefUtil.readObject(requireContext(), "sp_current_login_user")
        if (user is CurrentLoginUser) {
            CommonApiManager.retrofit(FaqApiManager) {
                // The !! operators throw if gameId or the user id is null, before any request is
                // sent.
                api = FaqApiManager.service.questionList(
                    HttpHeader.gameId!!,
                    user.id!!
                )

                onSuccess {
                    // Only a response that has a "list" field updates the view model, and
                    // assigning the value fires the observer in onCreateView.
                    it.data.get("list")?.let{ data ->
                        faqViewModel?.questionList?.value = data.asJsonArray.toMutableList()
                    }
                }
            }
        }
    }
}
