/*
 * Shows image slots for a feedback submission, reading them from
 * submitFaqFragment.faqViewModel.urls. The adapter keeps no list of its own, so the item count and
 * data are read fresh from the view model on each call. Changes to urls reach the screen only when
 * the adapter is notified. A slot with a non-empty localPath shows the picture and a delete button
 * that calls removeUrl. A slot with an empty localPath acts as an add button that calls
 * selectImage on the fragment.
 */
package com.draviza.sdk.faq.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.faq.R
import com.draviza.sdk.faq.SubmitFaqFragment
import com.draviza.sdk.faq.model.FaqViewModel

class FaqSubmitRvAdapter(
    var submitFaqFragment: SubmitFaqFragment
) : RecyclerView.Adapter<FaqSubmitRvAdapter.ViewHolder>() {
    // 创建 ViewHolder 实例
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(submitFaqFragment.requireContext()).inflate(R.layout.bbg_fragment_submit_recycler_item, parent, false)
        return ViewHolder(view)
    }

    // 获取列表项数量
    override fun getItemCount(): Int {
        return submitFaqFragment.faqViewModel.urls.size
    }

    // 获取列表项类型
    override fun getItemViewType(position: Int): Int {
        // Each position is its own view type, so a holder is only rebound to the slot at the same
        // position.
        return position //即position是几就返回几
    }

    // 将数据绑定到 ViewHolder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The entry is read from the live view model list, so the position must still be valid in
        // urls when binding happens.
        val data: FaqViewModel.ImgData = submitFaqFragment.faqViewModel.urls[position]

        if (data.localPath.isNotEmpty()) {
            // 如果本地路径不为空，显示图片并设置删除按钮可见
            holder.addPhoto.setImageURI(Uri.parse(data.localPath))
            holder.deletePhoto.visibility = View.VISIBLE
            // A listener set by an earlier empty-slot binding may still be attached, but disabling
            // clicks stops it from opening the picker.
            holder.addPhoto.isClickable = false
            // 删除按钮点击事件
            holder.deletePhoto.setOnClickListener {
                // The whole ImgData object is passed, so the view model decides which entry
                // matches.
                submitFaqFragment.faqViewModel.removeUrl(data)
            }
        } else {
            // 如果本地路径为空，清空图片并隐藏删除按钮
            holder.addPhoto.setImageURI(null)
            holder.deletePhoto.visibility = View.GONE
            holder.addPhoto.isClickable = true
            // 图片点击事件，选择图片
            holder.addPhoto.setOnClickListener {
                // Image selection is handled by the fragment, and the adapter only forwards the
                // tap.
                submitFaqFragment.selectImage()
            }
        }
    }

    // ViewHolder 类，缓存视图元素
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var addPhoto: ImageView = itemView.findViewById(R.id.comment_image)
        var deletePhoto: ImageView = itemView.findViewById(R.id.delete_comment_image)
    }

}
