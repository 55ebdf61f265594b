/*
 * Shows one FAQ question, passed in as a JSON string extra, with its reply thread below, and lets
 * the user post a reply and rate replies. onCreate parses the extra, fills the header views, binds
 * an observer on questionList and then calls loadChatList. loadChatList fetches replies and posts
 * them into questionList, and the observer rebuilds the RecyclerView adapter. Sending a reply and
 * rating a reply each call loadChatList on success, so the thread is fetched again. Each request
 * is made only when a CurrentLoginUser is stored in shared preferences; otherwise nothing happens.
 */
package com.draviza.sdk.faq

import android.os.Bundle
import android.util.TypedValue
import android.view.View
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
import kotlin.math.roundToInt

class FaqChatActivity : BaseActivity() {
    /**
     * Set only in onCreate when the "question" extra exists; without it the activity finishes
     * before any code reads this field.
     */
    private lateinit var question: JSONObject
    lateinit var editText: EditText
    var questionList: MutableLiveData<List<JsonElement>> = MutableLiveData()
    /**
     * The question's "id" field, or "" if it is absent; all three requests use it.
     */
    var id: String = ""
    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // A missing extra shows a toast and finishes, and the return skips setContentView and
        // everything after it.
        intent.getStringExtra("question")?.let {
            question = JSONObject(it)
            id = question.optString("id")
        } ?: run {
            Toast.makeText(this, "invalid data", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Resizes the window when the keyboard opens, so the list and input box stay visible above
        // it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setContentView(R.layout.bbg_activity_faq_chat)

        //title bar://
        findViewById<ImageView>(R.id.bbg_layout_title_img_close).apply {
            // When the close button loses focus and no other view took it, it asks for focus again
            // and is made focusable, including in touch mode.
            this.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (!hasFocus && !v.rootView.hasFocus()) {
                    v.requestFocus()
                    v.isFocusableInTouchMode = true
                    v.isFocusable = true
                }
            }
            // Padding is 8dp left and top and 16dp right and bottom, converted to pixels; at
            // density 3.0 that is 24px and 48px.
            this.setPadding(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8F, resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8F, resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16F, resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16F, resources.displayMetrics
                ).toInt()
            )
            this.setOnClickListener {
                finish()
            }
        }

        findViewById<TextView>(R.id.bbg_layout_title_text).apply {
            // Raw pixels, not dp, unlike the close button's padding.
            setPadding(0, 0, 0, 8)

            setText(R.string.bbg_title_feedback_reply_list)
            setBackgroundResource(R.color.bbg_layout_title_bg)
        }
        //content info://
        findViewById<TextView>(R.id.content_tv).apply {
            text = question.optString("content")
        }
        // Each entry is "code|label"; an entry whose code equals the question's type sets the text
        // to "[ label ]", e.g. "2|Payment" with type "2" gives "[ Payment ]". If no entry matches,
        // the view keeps its layout text.
        resources.getStringArray(R.array.bbg_question_type).map {
            if (question.optString("type") == it.substringBefore("|")) {
                findViewById<TextView>(R.id.question_type_tv).apply {
                    text = "[ ${it.substringAfter("|")} ]"
                }
            }
        }
        findViewById<TextView>(R.id.time_tv).apply {
            text = question.optString("createdTime")
        }

        //chat box://
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Each new list replaces the whole adapter instead of updating the old one.
        questionList.observe(this) {
            recyclerView.adapter = FaqChatRvAdapter(this, it)

            // Jumps to the last item, the newest reply.
            recyclerView.scrollToPosition(it.size - 1)
        }

        editText = findViewById(R.id.input_content_et)

        findViewById<Button>(R.id.send_button).setOnClickListener {
            addFaqChat(editText.text.toString())
        }

        loadChatList()
    }

    /**
     * Replaces questionList with the response's "list" array; a response without a "list" key
     * leaves the current list as it is.
     */
    fun loadChatList() {
        val user = SharePrefUtil.readObject(this, "sp_current_login_user")
        if (user is CurrentLoginUser) {
            CommonApiManager.retrofit<ResponseData>(FaqApiManager) {
                api = FaqApiManager.service.replyList(id)
                onSuccess {
                    it.data.get("list")?.let { list ->
                        questionList.value = list.asJsonArray.toMutableList()
                    }
                }
            }
        }
    }

    private fun addFaqChat(content: String) {
        // Only an empty string is rejected; text made only of spaces is sent.
        if (content.isEmpty()) {
            showToast(getString(R.string.bbg_tips_feedback_content_can_not_empty))
            return
        }
        val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden even when no user is stored and nothing is sent.
        manager.hideSoftInputFromWindow(recyclerView.windowToken, 0)

        val user = SharePrefUtil.readObject(this, "sp_current_login_user")
        if (user is CurrentLoginUser) {
            // The loading dialog is shown only when a request is made, which dismisses it.
            LoadingDialog.show(this)
            CommonApiManager.retrofit<ResponseData>(FaqApiManager) {
                api = FaqApiManager.service.questionReply(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    JSONObject().put("questionId", id).put("content", content).put("fromUser", "0").toString()))
                onSuccess {
                    // The input is cleared only on success, so the typed text stays if the send
                    // fails.
                    editText.text.clear()
                    loadChatList()
                }
            }
        }
    }

    /**
     * The star is rounded before sending, e.g. 3.5 becomes 4 and 2.4 becomes 2.
     */
    fun ratingStar(replyId: Int, star: Float) {
        val user = SharePrefUtil.readObject(this, "sp_current_login_user")
        if (user is CurrentLoginUser) {
            CommonApiManager.retrofit<ResponseData>(FaqApiManager) {
                // replyId goes both into the call's first argument and into the JSON body, and
                // both values in the body are sent as strings.
                api = FaqApiManager.service.ratingQuestion(replyId.toString(),
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        "{\"replyId\":\"$replyId\",\"star\":\"${star.roundToInt()}\"}"))
                onSuccess {
                    loadChatList()
                }
            }
        }
    }
}
