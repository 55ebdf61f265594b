/*
 * Builds a screen with three swipeable pages: a web page, a submit form and a list, each labelled
 * by a tab, plus a close button that finishes the activity. FaqPagerAdapter creates each page's
 * fragment by position, and TabLayoutMediator labels the tabs from the same positions, so both
 * position mappings must stay in the same order. A FaqViewModel scoped to this activity drives
 * page changes through its turnToChat value.
 */
package com.draviza.sdk.faq

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.draviza.sdk.faq.model.FaqViewModel
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.WebFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class FaqActivity : BaseActivity() {

    lateinit var tabLayout: TabLayout
    lateinit var viewPager2: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_faq)

        val ivClose = findViewById<ImageView>(R.id.bbg_layout_title_img_close)
        // Losing focus with no other view taking it makes the close button take focus back at once,
        // so on focus-driven input (keys, D-pad) focus stays on the screen. Another view that asks
        // for focus keeps it.
        ivClose.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus && !v.rootView.hasFocus()) {
                v.requestFocus()
                v.isFocusableInTouchMode = true
                v.isFocusable = true
            }
        }
        // Converts dp to pixels for the current density, in left, top, right, bottom order; for
        // example, 16dp at density 2.0 gives 32px.
        ivClose.setPadding(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, ivClose.resources.displayMetrics).toInt(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, ivClose.resources.displayMetrics).toInt(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, ivClose.resources.displayMetrics).toInt(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, ivClose.resources.displayMetrics).toInt()
        )
        ivClose.setOnClickListener { finish() }
        val tvMTitle = findViewById<TextView>(R.id.bbg_layout_title_text)
        // This bottom padding is raw pixels, not dp, so it looks smaller on denser screens.
        tvMTitle.setPadding(0, 0, 0, 8)
        tvMTitle.setBackgroundResource(R.color.bbg_layout_title_bg)
        tvMTitle.setText(R.string.bbg_title_feedback)

        // The adapter must be set before attach() below, because TabLayoutMediator needs the
        // pager's adapter when it attaches.
        viewPager2 = findViewById<ViewPager2>(R.id.activity_faq_view_pager).also {
            it.adapter = FaqPagerAdapter(this, supportFragmentManager)
        }
        tabLayout = findViewById(R.id.activity_faq_tab_title)
        // Position 2, the only position past 1 while the count is 3, falls to the else label,
        // matching FaqListFragment in createFragment.
        TabLayoutMediator(tabLayout, viewPager2) { tab, position ->
            tab.text = when (position) {
                0 -> "FAQ"
                1 -> getString(R.string.bbg_text_feedback)
                else -> getString(R.string.bbg_text_feedback_list)
            }
        }.attach()

        // Jump to the feedback list page when the view model requests it, otherwise back to FAQ
        ViewModelProvider(this).get(FaqViewModel::class.java).run {
            // Tied to the activity's lifecycle, so page switches happen only while it is started.
            turnToChat.observe(this@FaqActivity) {
                viewPager2.currentItem = if (it) 2 else 0
            }
        }
    }


    /**
     * FragmentStateAdapter gets its fragment manager and lifecycle from the activity passed in.
     */
    class FaqPagerAdapter(var activity: FragmentActivity, fm: FragmentManager) :
        FragmentStateAdapter(activity) {
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> WebFragment()
                1 -> SubmitFaqFragment()
                else -> FaqListFragment()
            }
        }

        /**
         * Must match the three label cases in the mediator and the three fragment cases above.
         */
        override fun getItemCount(): Int {
            return 3
        }
    }


}
