/*
 * Shows a modal star-rating dialog and passes the chosen rating to a callback supplied by the
 * caller. Call returnRating before the dialog is shown, because returnBack is lateinit and
 * pressing OK without it set throws UninitializedPropertyAccessException. When OK is pressed with
 * a valid rating, the dialog is dismissed and then the callback receives the rating. Cancel only
 * dismisses the dialog.
 */
package com.draviza.sdk.faq.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.RatingBar
import android.widget.Toast
import com.draviza.sdk.faq.R

class FaqRatingDialog(context: Context) : Dialog(context, R.style.MAPI_Dialog) {

    lateinit var returnBack: (Float) -> Unit // 回调接口，用于返回评分

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_fragment_faq_chat_rating) // 设置对话框布局
        setCanceledOnTouchOutside(false) // 防止点击外部自动关闭
        val btn: Button = findViewById<Button>(R.id.rating_btn_ok) // 确定按钮
        val cancelBtn: Button = findViewById<Button>(R.id.rating_btn_cancel) // 取消按钮
        val ratingBar: RatingBar = findViewById<RatingBar>(R.id.rating_bar) // 评分条
        // 确定按钮点击事件
        btn.setOnClickListener {
            // A rating of 0 or 0.5 shows the hint and keeps the dialog open, while 1.0 or more is
            // accepted.
            if (ratingBar.rating < 1f) {
                // 如果评分小于1，提示选择评分
                Toast.makeText(context, R.string.bbg_rating_dialog_text, Toast.LENGTH_SHORT).show()
            } else {
                dismiss() // 关闭对话框
                returnBack(ratingBar.rating) // 返回评分
            }
        }
        // 取消按钮点击事件
        cancelBtn.setOnClickListener { dismiss() }
    }

    // 设置回调接口
    fun returnRating(callback: (Float) -> Unit): FaqRatingDialog {
        this.returnBack = callback // 保存回调接口
        return this // 返回当前对象以支持链式调用
    }
}
