/*
 * Hosts a two-tab search screen where one search box drives both a circle list and a post list.
 * The pager adapter holds the two fragment instances. An IME search action passes the typed text
 * to both of them through onSearch. Each fragment stores the query but loads only once it has been
 * shown, so the hidden tab picks up the query when it is first opened.
 */
package com.quadabex.fellow.ui.circle

import android.os.Bundle
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.hideKeyboard
import com.quadabex.fellow.ext.onClick
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_circle_search.*

class CircleSearchActivity : BaseActivity<NoViewModel>() {
    inner class PagerAdapter(fm: FragmentManager, behavior: Int) :
        FragmentPagerAdapter(fm, behavior) {
        /**
         * Entries start as new instances but are replaced in instantiateItem with whatever the
         * FragmentManager returns, which can be a fragment it already holds, so onSearch reaches
         * the attached ones.
         */
        val fragments = arrayOf<Fragment>(
            CircleSearchFragment(), CircleSearchPostFragment()
        )
        val titles = arrayOf(
            "圈子主题", "圈子内容"
        )

        fun onSearch(text: String) {
            fragments.forEach {
                if (it is CircleSearchFragment) {
                    it.search(text)
                }
                if (it is CircleSearchPostFragment) {
                    it.search(text)
                }
            }
        }

        override fun getItem(position: Int): Fragment = fragments[position]
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            fragments[position] = fragment
            return fragment
        }
        override fun getCount() = fragments.size
        override fun getPageTitle(position: Int): CharSequence = titles[position]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_search)

        // Only the selected page is moved to RESUMED, while offscreenPageLimit keeps both pages
        // created.
        val adapter = PagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        viewPager.adapter = adapter
        viewPager.offscreenPageLimit = 2
        tabLayout.setViewPager(viewPager)

        btnCancel.onClick {
            finish()
        }

        txtPlaceholder.setHtml("<font color='#2395FE'>温馨提示：</font>输入感兴趣的关键词，搜索会更加精准哦")

        // Only the search action is consumed. The text is sent unchanged, so an empty box searches
        // with an empty query.
        txtSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                txtPlaceholder.gone()
                adapter.onSearch(txtSearch.text.toString())
                txtSearch.hideKeyboard()
                true
            } else {
                false
            }
        }

        txtSearch.post {
            txtSearch.requestFocus()
        }
    }
}
