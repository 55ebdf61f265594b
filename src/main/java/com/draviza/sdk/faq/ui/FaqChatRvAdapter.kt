/*
 * Binds chat messages, held as Gson JSON objects, into rows that show either a right-side user
 * bubble or a left-side bubble with a rating bar. Tapping the rating area of an unrated left-side
 * message opens FaqRatingDialog and passes the chosen value, with the message id, to the
 * activity's ratingStar.
 */
package com.draviza.sdk.faq.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.faq.FaqChatActivity
import com.draviza.sdk.faq.R
import com.google.gson.JsonElement

class FaqChatRvAdapter(var activity: FaqChatActivity, var listData: List<JsonElement>) :
    RecyclerView.Adapter<FaqChatRvAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var left_layout: RelativeLayout = itemView.findViewById(R.id.left_layout)
        var left_msg_tv: TextView = itemView.findViewById(R.id.left_msg_tv)
        var right_layout: RelativeLayout = itemView.findViewById(R.id.right_layout)
        var right_msg_tv: TextView = itemView.findViewById(R.id.right_msg_tv)
        var left_time_tv: TextView = itemView.findViewById(R.id.left_time_tv)
        var right_time_tv: TextView = itemView.findViewById(R.id.right_time_tv)
        var left_time_ratingTx: TextView = itemView.findViewById(R.id.left_time_ratingTx)
        var ratingBar: RatingBar = itemView.findViewById(R.id.left_time_ratingBar)
        var rating_layout: View = itemView.findViewById(R.id.left_rating_layout)
    }

    /**
     * Returning the position gives each row its own view type, so a holder is only recycled for
     * the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.bbg_activity_faq_chat_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = listData[position].asJsonObject
        // fromUser 0 puts the message on the right; any other value puts it on the left, with
        // managerAccount (or an empty string) filled into the rating label.
        if (message.get("fromUser").asInt == 0) {
            holder.left_layout.visibility = View.GONE
            holder.right_layout.visibility = View.VISIBLE
            holder.right_msg_tv.text = message.get("content").asString
            holder.right_time_tv.text = message.get("createdTime").asString
        } else {
            holder.left_layout.visibility = View.VISIBLE
            holder.right_layout.visibility = View.GONE
            holder.left_time_ratingTx.text = activity.getString(
                R.string.bbg_rating_dialog_star_text,
                message.get("managerAccount")?.asString ?: ""
            )
            holder.left_msg_tv.text = message.get("content").asString
            holder.left_time_tv.text = message.get("createdTime").asString

        }
        // A missing star field shows as zero stars; the rating layout gets its click listener on
        // both sides.
        holder.ratingBar.rating = message.get("star")?.asFloat ?: 0f
        holder.rating_layout.setOnClickListener {
            // 没有评分 并且是客服发送的
            if ((message.get("star")?.asInt ?: 0) != 0 || message.get("fromUser").asInt != 1) return@setOnClickListener
            FaqRatingDialog(activity).returnRating {
                // The callback hands this row's message id and the chosen value to the activity;
                // this adapter does not update the shown rating itself.
                activity.ratingStar(message.get("id").asInt, it)
            }.show()
        }
    }
}
