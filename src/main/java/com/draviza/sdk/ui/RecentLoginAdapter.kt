/*
 * A list adapter for recently used login accounts, shown in a popup of Tw2RecentActivity. Each row
 * shows the nickname in bold above the login time, an icon chosen by login type, and a remove
 * button. Removing an entry changes the shared users list and clears the cached phone login when
 * it matches the removed account. When the list becomes empty, it also refreshes the activity's
 * account view and dismisses the popup before the list redraws.
 */
package com.draviza.sdk.ui

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan

import com.draviza.sdk.area.tw.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.MobileCache
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.user.Tw2RecentActivity
import com.draviza.sdk.util.SharePrefUtil

class RecentLoginAdapter(
    var activity: Tw2RecentActivity,
    var users: MutableList<CurrentLoginUser>
) : BaseAdapter() {

    override fun getCount(): Int {
        return users.size
    }

    override fun getItem(position: Int): Any {
        return users[position]
    }

    /**
     * Every row reports id 0, so ids cannot tell entries apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is ignored, so a new row is inflated on every call and click listeners are
        // never carried over between rows.
        val view = LayoutInflater.from(activity).inflate(R.layout.bbg_activity_tw2_recent_account_item, null)

        view.findViewById<TextView>(R.id.bbg_layout_recent_item_tv).text = spanText(users[position])
        view.findViewById<ImageView>(R.id.bbg_layout_recent_item_img).setImageResource(setIcon(users[position]))
        view.findViewById<ImageView>(R.id.bbg_layout_recent_item_close)
            .setOnClickListener {
                // position is captured when the row is bound; after a removal,
                // notifyDataSetChanged rebinds the remaining rows with their new positions.
                if (users[position].openType == OpenType.MOBILE) {
                    // Clear the cached phone login if it belongs to the removed account
                    val mobile = SharePrefUtil.readObject(
                        activity,
                        "sp_current_mobile_cache"
                    )
                    if (mobile is MobileCache && users[position].mobile == mobile.phone) {
                        SharePrefUtil.clearObject(
                            activity,
                            "sp_current_mobile_cache"
                        )
                    }
                }
                // This mutates the list passed into the constructor, so the caller holding the
                // same list sees the removal too.
                users.removeAt(position)

                // Refreshing and dismissing happen before notifyDataSetChanged, so the activity
                // updates its account view as soon as the last entry is gone.
                if (users.isEmpty()) {
                    activity.refreshAccount()
                    activity.popupWindow.dismiss()
                }
                notifyDataSetChanged()
            }

        return view
    }

    private fun setIcon(user: CurrentLoginUser): Int {
        return when (user.openType) {
            OpenType.GOOGLE -> R.mipmap.bbg_google_btn_logo2
            OpenType.FACEBOOK -> R.mipmap.bbg_facebook_btn_logo2
            OpenType.HUAWEI -> R.mipmap.bbg_huawei_btn_logo2
            OpenType.MOBILE -> R.mipmap.bbg_activity_login_type_phone
            OpenType.DRAVIZA -> R.drawable.mapi_draviza_logo_icon
            // The Naver icon is looked up by name at runtime; getIdentifier returns 0 if no mipmap
            // with that name exists in the package.
            OpenType.NAVER -> {
                val resources = activity.resources
                resources.getIdentifier("bbg_naver_btn_logo", "mipmap", activity.packageName)
            }
            OpenType.TWITTER -> R.mipmap.bbg_twitter_btn_logo
            else -> R.mipmap.bbg_activity_login_type_guest
        }
    }

    private fun spanText(selectedUser: CurrentLoginUser?): SpannableString {
        val builder = StringBuilder()
        builder.append(selectedUser?.nickName)
            .append('\n')
            .append(activity.getString(R.string.bbg_text_dialog_find_account_login_time, selectedUser?.timestamp?.substring(0, 16)))
        val allText = builder.toString()
        val spanText = SpannableString(allText)
        // The bold span runs from the start up to the first newline, so it covers only the
        // nickname line.
        spanText.setSpan(StyleSpan(Typeface.BOLD), 0, allText.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spanText
    }
}
