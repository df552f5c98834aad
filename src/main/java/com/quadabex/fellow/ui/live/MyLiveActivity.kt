/*
 * Shows the cached user's live broadcasting summary. onCreate fills the header from the cached
 * user and wires taps to the level intro and contributor ranking screens. It then calls refresh,
 * which fetches live statistics through the IO-to-main scheduler transformer and writes them into
 * the text views. That subscription is kept in compositeDisposable.
 */
package com.quadabex.fellow.ui.live

import android.content.Intent
import android.os.Bundle

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.drawable
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.setFullScreenStyle
import com.quadabex.fellow.ext.showHUD
import com.quadabex.fellow.ext.toastError
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.wealth.LiveLevelIntroActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_my_live.*

class MyLiveActivity : BaseActivity<NoViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_live)
        setFullScreenStyle()

        // With no cached user, the avatar, name and level keep whatever the layout shows.
        CacheManager.user?.let {user ->
            GlideUtil.loadAvatar(this, imgAvatar, user.avatar, user.gender)
            txtName.text = user.nickname
            // The host honor level sets the level text, its background and its icon.
            txtLevel.text = user.honor.host.toString()
            txtLevel.background = User.liveLevelBg(user.honor.host)
            txtLevel.drawable(User.liveLevelIcon(user.honor.host, false))
        }

        viewUser.onClick {
            startActivity(Intent(this@MyLiveActivity, LiveLevelIntroActivity::class.java))
        }

        viewRank.onClick {
            startActivity(Intent(this@MyLiveActivity, MyContributeActivity::class.java))
        }

        refresh()
    }

    private fun refresh() {
        val observable = ApiService.api.myLive().compose(RxSchedulers.ioMapMain())
        // Errors pass through toastError before reaching the empty error callback. That callback
        // stops RxJava from raising an unhandled-error exception.
        compositeDisposable.add(
            observable.showHUD(this).toastError().subscribe({ live ->
                txtFav.text = live.total_favorite.toString()
                txtTodayFav.text = live.today_favorite.toString()
                txtTodayFans.text = live.today_fans.toString()
                txtTodayView.text = live.today_view_count.toString()
                txtTotalView.text = live.total_view_count.toString()
                txtDuration.text = live.duration
            },{
            })
        )
    }
}
