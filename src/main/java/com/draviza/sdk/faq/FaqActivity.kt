/*
 * Shows a feedback screen with a close button, a title bar and three swipeable pages: a web page,
 * a submit form and a list of submissions. TabLayoutMediator keeps the tab labels in step with the
 * ViewPager2 pages. The labels must follow the same order as FaqPagerAdapter.createFragment. An
 * activity-scoped FaqViewModel drives page changes through its turnToChat flag.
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
    lateinit var viewPager2: ViewPager2
    lateinit var tabLayout: TabLayout

    /**
     * getItemCount returns 3, so createFragment only sees positions 0 to 2, and position 2 falls
     * to the else branch.
     */
    class FaqPagerAdapter(var activity: FragmentActivity, fm: FragmentManager) :
        FragmentStateAdapter(activity) {

        override fun getItemCount(): Int {
            return 3
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> WebFragment()
                1 -> SubmitFaqFragment()
                else -> FaqListFragment()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_faq)
        findViewById<ImageView>(R.id.bbg_layout_title_img_close).apply {
            // Whenever the close button loses focus, it asks for focus again and then makes itself
            // focusable, including in touch mode.
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    v.requestFocus()
                    v.isFocusableInTouchMode = true
                    v.isFocusable = true
                }
            }
            // The padding order is left, top, right, bottom: 8dp on the left and top, 16dp on the
            // right and bottom, converted to pixels by screen density. For example, at density 2.0
            // this gives 16px and 32px.
            setPadding(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16f,
                    resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16f,
                    resources.displayMetrics
                ).toInt()
            )
            setOnClickListener { this@FaqActivity.finish() }
        }
        findViewById<TextView>(R.id.bbg_layout_title_text).apply {
            // These values are raw pixels, not dp, so the 8 bottom padding does not scale with
            // density.
            setPadding(0, 0, 0, 8)
            setBackgroundResource(R.color.bbg_layout_title_bg)
            setText(R.string.bbg_title_feedback)
        }

        viewPager2 = findViewById(R.id.activity_faq_view_pager)
        viewPager2.adapter = FaqPagerAdapter(this, supportFragmentManager)

        tabLayout = findViewById(R.id.activity_faq_tab_title)
        // Position 0's label is a fixed string, while the other two come from resources.
        TabLayoutMediator(tabLayout, viewPager2) { tab, position ->
            tab.text = when (position) {
                0 -> "FAQ"
                1 -> getString(R.string.bbg_text_feedback)
                else -> getString(R.string.bbg_text_feedback_list)
            }
        }.attach()
        // ViewModelProvider(this) scopes the model to this activity, so any caller using the
        // activity as owner gets the same turnToChat.
        ViewModelProvider(this).get(FaqViewModel::class.java).turnToChat.observe(this) {
            // true opens the list page at index 2; false returns to the first page at index 0.
            viewPager2.currentItem = if (it) 2 else 0
        }
    }
}
