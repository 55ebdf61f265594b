/*
 * Runs the screen for writing and sending a support question, with a question type, a text body
 * and a grid of attached images. Types come from a string array and are picked from a popup.
 * Images are picked from the gallery, and their list lives in an activity-scoped FaqViewModel that
 * the grid reads and that drag-to-reorder rearranges. On submit, the input is checked, the type
 * id, the text, the joined image paths and role data from the activity intent or stored
 * preferences go to FaqApiManager. On success the form is reset and the view model is told to
 * switch to chat.
 */
package com.draviza.sdk.faq

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.ListPopupWindow
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.model.FaqSubmit
import com.draviza.sdk.faq.model.FaqViewModel
import com.draviza.sdk.faq.ui.FaqSubmitRvAdapter
import com.draviza.sdk.model.SubmitRoleInfo
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.FaqImageUtil
import com.draviza.sdk.util.SharePrefUtil

import java.util.Collections
import java.util.LinkedHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SubmitFaqFragment : Fragment() {
    /**
     * Request code that pairs the gallery launch in selectImage with the result handled in
     * onActivityResult.
     */
    private val REQUEST_ALBUM = 2001
    private lateinit var countTv: TextView
    lateinit var editText: EditText
    lateinit var faqViewModel: FaqViewModel
    lateinit var typeText: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Maps display name to type id; insertion order keeps the string array's order, which the
     * popup list and its click positions rely on.
     */
    var questionType = LinkedHashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the image list and flags are shared with anything else that
        // gets FaqViewModel from the same activity.
        faqViewModel = ViewModelProvider(requireActivity()).get(FaqViewModel::class.java)
        // Each entry is "<type id>|<display name>"; the map is keyed by display name.
        resources.getStringArray(R.array.bbg_question_type).forEach {
            // An entry without "|" makes both substring calls return the whole entry, so its name
            // and id are the same.
            questionType.put(it.substringAfter("|"), it.substringBefore("|"))
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.bbg_fragment_submit_faq, container, false)

        typeText = rootView.findViewById(R.id.question_type_tv)
        rootView.findViewById<RelativeLayout>(R.id.question_type_layout).setOnClickListener { view ->
            val listPopup = ListPopupWindow(requireActivity())
            listPopup.setAdapter(
                    ArrayAdapter(
                            requireActivity(),
                            android.R.layout.simple_list_item_1,
                            questionType.keys.toList()
                    )
            )
            listPopup.anchorView = view
            // The popup is as wide as its anchor and as tall as its items.
            listPopup.width = ListPopupWindow.MATCH_PARENT
            listPopup.height = ListPopupWindow.WRAP_CONTENT
            listPopup.isModal = true
            listPopup.setOnItemClickListener { _, _, position, _ ->
                val type = questionType.keys.toList()[position]
                typeText.text = type
                listPopup.dismiss()
            }
            listPopup.show()
        }

        countTv = rootView.findViewById(R.id.input_content_count)
        editText = rootView.findViewById(R.id.input_content_et)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val length = s?.length
                // Shows the current character count against 200; this watcher does not cut the
                // text at 200.
                countTv.text = "$length/200"
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        recyclerView = rootView.findViewById(R.id.add_photo_list)
        recyclerView.layoutManager = GridLayoutManager(requireActivity(), 3)
        recyclerView.adapter = FaqSubmitRvAdapter(this)

        val callback = object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT
        ) {

            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
            ): Boolean {
                // The backing list is swapped first so the adapter's data matches the grid when
                // notifyItemMoved redraws the two cells; returning true tells ItemTouchHelper the
                // move was applied.
                Collections.swap(
                        faqViewModel.urls,
                        viewHolder.adapterPosition,
                        target.adapterPosition
                )
                recyclerView.adapter?.notifyItemMoved(
                        viewHolder.adapterPosition,
                        target.adapterPosition
                )
                return true
            }

            override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
            ): Int {
                // Only drag flags are returned, in all four directions, so the LEFT swipe given to
                // the constructor never triggers and onSwiped stays empty.
                return makeFlag(
                        ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN or
                        ItemTouchHelper.UP or ItemTouchHelper.END or ItemTouchHelper.START
                )
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // The observer is tied to this view's lifecycle, so it goes with the view. Any change to the
        // URL list redraws the whole grid.
        faqViewModel.urlsLive.observe(viewLifecycleOwner, Observer {
            recyclerView.adapter?.notifyDataSetChanged()
        })

        rootView.findViewById<Button>(R.id.submit_button).setOnClickListener {
            submitQuestion()
        }

        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks or results without a URI are ignored; only a picked image URI is passed
        // on to FaqImageUtil.dealImage.
        if (requestCode == REQUEST_ALBUM && resultCode == Activity.RESULT_OK && data != null) {
            data.data?.let {
                FaqImageUtil.dealImage(requireActivity(), it)
            }
        }

    }

    /**
     * Hides the keyboard, then opens the gallery picker; the picked image comes back through
     * onActivityResult with REQUEST_ALBUM.
     */
    fun selectImage() {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(recyclerView.windowToken, 0) //强制隐藏键盘

        try {
            startActivityForResult(
                    Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    ), REQUEST_ALBUM
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Thrown when no app can handle ACTION_PICK for images.
            showToast("Photo App not found")
        }
    }

    private fun submitQuestion() {
        val content = editText.text.toString().trim()
        if (content.isEmpty()) {
            showToast(getString(R.string.bbg_tips_feedback_content_can_not_empty))
            return
        } else if (typeText.text == getString(R.string.mapi_question_choose_question_type)) {
            showToast(getString(R.string.mapi_question_choose_question_type))
            return
        }
        // Paths are joined with ";" and an empty path never adds a separator, e.g. "a", "", "b"
        // gives "a;b" and "", "a" gives "a".
        val imageUrl = StringBuffer()
        faqViewModel.urls.forEach {
            if (imageUrl.isNotEmpty() && it.remotePath.isNotEmpty()) {
                imageUrl.append(";")
            }
            imageUrl.append(it.remotePath)
        }
        val pic = imageUrl.toString()
        // Turns the picked display name back into its type id for the request.
        val param = questionType[typeText.text].toString()

        // The loading dialog closes through showToast on validation or API failure; the success
        // branch here does not dismiss it.
        LoadingDialog.show(requireActivity())
        CommonApiManager.retrofit(FaqApiManager) {
            val faqService = FaqApiManager.service
            val faqSubmit = FaqSubmit(param, content, pic)
            // Role and server data come from the hosting activity's "sdk_params" extra when it is
            // a map holding "role_id"; otherwise they come from the stored SubmitRoleInfo, or from
            // empty strings if none is stored.
            val sdkParams = requireActivity().intent.getSerializableExtra("sdk_params")
            if (sdkParams is HashMap<*, *> && sdkParams.containsKey("role_id")) {
                // A key absent from the map becomes an empty string.
                faqSubmit.roleId = (sdkParams["role_id"] ?: "") as String
                faqSubmit.roleName = (sdkParams["role_name"] ?: "") as String
                faqSubmit.serverId = (sdkParams["zone_id"] ?: "") as String
                faqSubmit.serverName = (sdkParams["zone_name"] ?: "") as String
            } else if (sdkParams != null) {
                val roleInfo = SharePrefUtil.readObject(requireActivity(), "sp_role_info")
                if (roleInfo is SubmitRoleInfo) {
                    faqSubmit.roleId = roleInfo.roleId
                    faqSubmit.roleName = roleInfo.roleName
                    faqSubmit.serverId = roleInfo.serverId
                    faqSubmit.serverName = roleInfo.serverName
                } else {
                    faqSubmit.roleId = ""
                    faqSubmit.roleName = ""
                    faqSubmit.serverId = ""
                    faqSubmit.serverName = ""
                }
            }
            if (sdkParams == null) {
                val roleInfo = SharePrefUtil.readObject(requireActivity(), "sp_role_info")
                if (roleInfo is SubmitRoleInfo) {
                    faqSubmit.roleId = roleInfo.roleId
                    faqSubmit.roleName = roleInfo.roleName
                    faqSubmit.serverId = roleInfo.serverId
                    faqSubmit.serverName = roleInfo.serverName
                } else {
                    faqSubmit.roleId = ""
                    faqSubmit.roleName = ""
                    faqSubmit.serverId = ""
                    faqSubmit.serverName = ""
                }
            }
            // Hands the request to the CommonApiManager builder, which reports through onSuccess
            // or onFailed below.
            api = faqService.submitQuestion(faqSubmit)
            onSuccess {
                // Resets the form: clears the text, restores the type placeholder, empties the
                // image list and posts true to turnToChat.
                editText.text.clear()
                typeText.setText(R.string.mapi_question_choose_question_type)
                faqViewModel.resetUrl()
                faqViewModel.turnToChat.postValue(true)
            }
            onFailed { code, msg ->
                showToast("$msg($code)")
            }
        }
    }

    fun showToast(string: String) {
        // Launched on the main dispatcher so it can be called from the request callbacks;
        // activity?.let skips the toast if the fragment is already detached.
        GlobalScope.launch(Dispatchers.Main) {
            LoadingDialog.dismiss()
            activity?.let { Toast.makeText(it, string, Toast.LENGTH_LONG).show() }
        }
    }

}
