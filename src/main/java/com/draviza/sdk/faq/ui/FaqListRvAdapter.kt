/*
 * Displays a user's feedback questions, each held as a Gson JSON object, with its content,
 * creation time and a localized status label. Tapping a row opens FaqChatActivity with the whole
 * object serialized into the "question" extra. The delete icon asks for confirmation, shows a
 * loading dialog and calls the remove API. When that call succeeds, the adapter removes the item
 * from the listData passed in by its caller and redraws the list.
 */
package com.draviza.sdk.faq.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.FaqChatActivity
import com.draviza.sdk.faq.R
import com.draviza.sdk.ui.LoadingDialog
import com.google.gson.JsonElement

class FaqListRvAdapter(
    var activity: FragmentActivity,
    var listData: MutableList<JsonElement>
) : RecyclerView.Adapter<FaqListRvAdapter.ViewHolder>() {

    /**
     * 创建并返回 ViewHolder 实例
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.bbg_fragment_faq_list_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * 获取列表项数量
     */
    override fun getItemCount(): Int = listData.size

    /**
     * 绑定视图
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listData[position]
        val json = item.asJsonObject

        // The content, createdTime and status keys must all be present, because a missing key
        // yields null and asString then fails.
        holder.contentText.text = json["content"].asString
        holder.timeText.text = json["createdTime"].asString
        // Only the exact strings "REPLYED" and "FINISHED" get their own labels; any other value,
        // such as "OPEN", shows the no-reply label.
        holder.statusText.text = when (json["status"].asString) {
            "REPLYED" -> activity.getString(R.string.bbg_text_replied_status)
            "FINISHED" -> activity.getString(R.string.bbg_text_feedback_closed_status)
            else -> activity.getString(R.string.bbg_text_no_reply_status)
        }

        // 删除按钮点击监听
        holder.deleteBtn.setOnClickListener {
            // The captured item is passed rather than the position, so the removal targets this
            // object even if rows shift before the click.
            showConfirmRemoveDialog(item)
        }

        // 列表项点击监听，跳转到 FAQ 聊天页面
        holder.layout.setOnClickListener {
            activity.startActivity(
                Intent(activity, FaqChatActivity::class.java)
                    .putExtra("question", json.toString())
            )
        }
    }

    /**
     * 显示确认移除反馈对话框
     */
    private fun showConfirmRemoveDialog(item: JsonElement) {
        AlertDialog.Builder(activity).apply {
            setMessage(activity.getString(R.string.bbg_text_remove_feedback_confirm))
            setPositiveButton(android.R.string.ok) { _, _ ->
                LoadingDialog.show(activity)
                // Removal starts only after the loading dialog is shown.
                doRemoveQuestion(item)
            }
            setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
        }.show()
    }

    /**
     * 执行移除反馈的操作
     */
    private fun doRemoveQuestion(item: JsonElement) {
        CommonApiManager.retrofit(FaqApiManager) {
            // The server identifies the question by its "id" field, read as a string.
            api = FaqApiManager.service.removeQuestion(item.asJsonObject["id"].asString)
            onSuccess {
                // remove deletes the first element equal to item; JsonObject equality compares
                // members, so an identical duplicate entry could be removed instead.
                listData.remove(item)
                // Every row is redrawn because the removed item's position is not tracked.
                notifyDataSetChanged()
                Toast.makeText(
                    activity,
                    activity.getString(R.string.bbg_tips_feedback_remove_success),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * 返回视图类型
     */
    override fun getItemViewType(position: Int): Int {
        // Returning the position makes every row its own view type, so a holder is never reused
        // for a different position.
        return position
    }

    /**
     * ViewHolder 类，缓存子视图
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These ids must exist in bbg_fragment_faq_list_item, and each is looked up once per
         * holder.
         */
        var layout: RelativeLayout = itemView.findViewById(R.id.faq_list_item_layout)
        var contentText: TextView = itemView.findViewById(R.id.content_tv)
        var timeText: TextView = itemView.findViewById(R.id.time_tv)
        var deleteBtn: ImageView = itemView.findViewById(R.id.delete_iv)
        var statusText: TextView = itemView.findViewById(R.id.status_tv)
    }
}
