/*
 * Lets the user pick background songs from two tabs or a search screen, then saves the selection
 * to CacheManager. The view model's selectedSongData holds the current list: it is seeded from the
 * cache, replaced by search results, and observed to refresh the count label and the add button.
 * beenAddedSongSet holds the ids saved at start, and addSongsSet holds ids picked by search that
 * were not among them. Back is intercepted while MusicDownloadManager still has downloads in
 * progress.
 */
package com.quadabex.fellow.ui.live.music

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.netease.nimlib.sdk.media.player.AudioPlayer
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Song
import com.quadabex.taowo.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.setTextColorResource

class AddMusicActivity : BaseActivity<MusicListViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_music)

        findViewById<TextView>(R.id.tvTitle).text = "添加配乐"
        val tvRight = findViewById<TextView>(R.id.btnTitleRight)
        tvRight.visible()
        tvRight.text = "上传音乐"
        tvRight.setTextColorResource(R.color.mainColor)
        tvRight.onClick {
            startActivity(Intent(this, UploadMusicActivity::class.java))
        }
        findViewById<TextView>(R.id.tv_search).clipCorner(dip(16))
        val viewpager = findViewById<ViewPager>(R.id.viewPager)

        // With this behavior only the visible page's fragment reaches RESUMED; the other stays at
        // STARTED.
        viewpager.adapter = MusicPagerAdapter(
            this.supportFragmentManager,
            FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        )
        val tabLayout = findViewById<SlidingTabLayout>(R.id.tabLayout)
        // Titles match the adapter's fragments by index: 0 is MyMusicFragment, 1 is
        // MusicListFragment.
        tabLayout.setViewPager(viewpager, arrayOf("我的", "猜你喜欢"))

        val btn = findViewById<Button>(R.id.btn_add_music)
        btn.onClick {
            // The value must be non-null, or this throws. The observer enables the button only
            // for a non-empty list.
            CacheManager.saveSongs(viewModel.selectedSongData.value!!)
            finish()
        }
        val tv = findViewById<TextView>(R.id.tv_search)
        tv.onClick {
            startActivityForResult(Intent(this, SearchMusicActivity::class.java), 0)
        }
        viewModel.audioPlayer = AudioPlayer(this)
        // Copying the cached songs into a new ArrayList makes them the starting selection.
        viewModel.selectedSongData.value = ArrayList(CacheManager.getSongs())
        val tempSet = viewModel.getSelectedSongSet()
        // Taken after the cached songs become the selection; the observer later compares this
        // set's size with getSelectedSongSet().
        viewModel.beenAddedSongSet = tempSet
        // With no saved songs, the second tab opens first, without animation.
        if (viewModel.selectedSongData.value.isNullOrEmpty()) {
            viewpager.setCurrentItem(1, false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 is the search launched from tv_search.
        if (requestCode == 0) {//搜索选中之后
            if (resultCode == Activity.RESULT_OK) {
                // The double-bang throws if RESULT_OK arrives with no intent.
                val songs = data!!.getParcelableArrayListExtra<Song>("songs")
                // The result replaces the selection, so the additions are counted from it alone.
                viewModel.addSongsSet.clear()
                songs?.forEach {
                    // Only ids not already present count as additions.
                    if (viewModel.beenAddedSongSet.contains(it.id).not()) {
                        viewModel.addSongsSet.add(it.id)
                    }
                }
                viewModel.selectedSongData.value = songs
            }
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        viewModel.selectedSongData.observe(this, Observer { songs ->
            if (songs != null) {
                // For example, 2 new ids out of 5 songs give "已添加：2首(共5首)".
                val txt = if (viewModel.addSongsSet.isEmpty()) {
                    "未添加"
                } else "已添加：${viewModel.addSongsSet.size}首(共${songs.size}首)"
                findViewById<TextView>(R.id.tv_add_song_count).text = txt
                // Enabled only for a non-empty list that either has new ids or differs in size
                // from the starting set. For example, starting with 3 and removing one gives sizes
                // 3 and 2, so saving is allowed with no additions.
                findViewById<Button>(R.id.btn_add_music).isEnabled =
                    songs.isNotEmpty() && (viewModel.addSongsSet.isEmpty().not()
                            || viewModel.beenAddedSongSet.size != viewModel.getSelectedSongSet().size)
            }
        })
    }

    override fun onBackPressed() {
        // Any in-progress download shows a confirmation instead of leaving: confirm finishes the
        // activity, cancel stays, and return skips the default back handling.
        if (MusicDownloadManager.downloadInfoMap.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setMessage("您有配乐正在下载，返回将终止下载，配乐不会被添加，是否退出?")
                .setPositiveButton("确定") { _, _ ->
                    finish()
                }
                .setNegativeButton("取消", null)
                .show()
            return
        }
        super.onBackPressed()
    }

    inner class MusicPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentStatePagerAdapter(fm, behavior) {
        /**
         * Both fragments are created once per adapter, and getItem hands back these same
         * instances.
         */
        val fragments = arrayOf<BaseFragment<NoViewModel>>(
            MyMusicFragment(),
            MusicListFragment(),
        )

        override fun getItem(position: Int) = fragments[position]

        override fun getCount() = fragments.size
    }
}
