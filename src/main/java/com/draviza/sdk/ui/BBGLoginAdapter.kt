/*
 * Shows each string of the list as a row with a clear button. Pressing the clear button posts that
 * row's string to the account LiveData of the login view model. ViewModelProvider(activity)
 * returns the instance scoped to the activity, so anything in the activity observing that model
 * receives the value.
 */
package com.draviza.sdk.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.BBGLoginViewModel
import com.draviza.sdk.user.BBGLoginActivity

class BBGLoginAdapter(
    var activity: BBGLoginActivity,
    var list: List<String>
) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): String {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // Each call inflates a new row and ignores convertView. The click listener captures this
        // row's position, so it always posts the string shown in the same row.
        val view: View = LayoutInflater.from(activity).inflate(R.layout.bbg_activity_login_bbg_item, null)
        val icClearAccount = view.findViewById<ImageView>(R.id.clear_account_btn)
        icClearAccount.setOnClickListener {
            ViewModelProvider(activity).get(BBGLoginViewModel::class.java).account.postValue(list[position])
        }
        val accountTextView = view.findViewById<TextView>(R.id.account_text_view)
        accountTextView.text = list[position]
        return view
    }
}
