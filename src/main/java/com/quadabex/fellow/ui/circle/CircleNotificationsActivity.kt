package com.quadabex.fellow.ui.circle

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer

import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.push.UnreadProvider
import com.quadabex.fellow.ui.setting.MsgPushSettingActivity
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.activity_circle_notifications.*

/**
 * 圈子相关通知消息
 */
class CircleNotificationsActivity : BaseActivity<NoViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_notifications)
        viewPager.adapter = PagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        viewPager.offscreenPageLimit = 2
        tabLayout.setViewPager(viewPager)

        btnNotice.onClick {
            startActivity(Intent(this, MsgPushSettingActivity::class.java))
        }

        UnreadProvider.getInstance().unreadData.value?.let {
            if ((it.circle_apply ?: 0) == 0 && (it.join_circle ?: 0) > 0) {
                viewPager.currentItem = 1
            }
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()

        UnreadProvider.getInstance().unreadData.observe(this, Observer {
            it?.let {
                it.circle_apply?.takeIf { it > 0 }?.let {
                    tabLayout.showMsg(0,it)
                    tabLayout.setMsgMargin(0, 8f.dp, (-1f).dp)
                } ?: run {
                    tabLayout.hideMsg(0)
                }
                it.join_circle?.takeIf { it > 0 }?.let {
                    tabLayout.showMsg(1,it)
                    tabLayout.setMsgMargin(1, 8f.dp, (-1f).dp)
                } ?: run {
                    tabLayout.hideMsg(1)
                }
            }
        })
    }

    inner class PagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {
        val fragments = arrayOf(CircleNotificationsFragment(), CircleJoinFragment())
        val titles = arrayOf("申请通知","加入通知")
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
