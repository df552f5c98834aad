/*
 * Kotlin extensions that configure a picture selector with a fixed look, choose a usable path for
 * picked media, and forward ViewPager2 paging events to a MagicIndicator. A further extension
 * loads paged results into a BaseQuickAdapter while updating its refresh and load-more state. The
 * functions share no state and can be used separately.
 */
package com.quadabex.fellow.ext

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.view.View

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.PictureSelectionModel
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.style.PictureParameterStyle
import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.base.PageUIModel
import com.quadabex.fellow.util.GlideEngine
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

import net.lucode.hackware.magicindicator.MagicIndicator

/**
 * Applies a 1:1 crop ratio, a white-barred style with colours from app resources, a three-column
 * grid, compression and portrait orientation. It then returns the same receiver so callers can
 * keep chaining.
 */
fun PictureSelectionModel.defaultModel(): PictureSelectionModel {
    imageEngine(GlideEngine.createGlideEngine())
        .withAspectRatio(1, 1)
        .setPictureStyle(PictureParameterStyle().apply {
        pictureStatusBarColor = Color.WHITE
        pictureTitleBarBackgroundColor = Color.WHITE
        pictureTitleTextColor = Color.BLACK
        pictureRightDefaultText = ""
        isChangeStatusBarFontColor = true
        pictureBottomBgColor = Color.WHITE
        pictureCompleteTextColor = ContextCompat.getColor(BBApplication.instance, R.color.mainColor)
        pictureUnCompleteTextColor = ContextCompat.getColor(BBApplication.instance, R.color.subText)
        pictureCompleteText = "确定"
        pictureNavBarColor = Color.WHITE
    })
    .isAndroidQTransform(true)
    .imageSpanCount(3)
    .isMaxSelectEnabledMask(true)
    .isSingleDirectReturn(true)
    .isAutomaticTitleRecyclerTop(true)
    .isCompress(true)
    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    .isMultipleSkipCrop(true)
    return this
}
fun LocalMedia.truePath():String?{
    // On Android 10 and above androidQToPath is preferred, falling back to path when it is null.
    // Older versions use realPath, and the result may still be null.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) androidQToPath ?: path else realPath
}

fun ViewPager2.withIndicator(
    magicIndicator: MagicIndicator,
    onPageSelected: ((Int) -> Unit)? = null
) {
    // All three callbacks are forwarded so the indicator follows the swipe offset. The optional
    // listener runs after the indicator updates.
    registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            magicIndicator.onPageScrolled(
                position,
                positionOffset,
                positionOffsetPixels
            )
        }

        override fun onPageSelected(position: Int) {
            magicIndicator.onPageSelected(position)
            onPageSelected?.invoke(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
            magicIndicator.onPageScrollStateChanged(state)
        }
    })
}

/**
 * A null list leaves the data alone, but the load-more state and error toast are still handled.
 * The empty view is set once, only if none exists. The spinner stops only when the RecyclerView's
 * direct parent is a SwipeRefreshLayout. reachEnd turns load-more off; otherwise loadMoreComplete
 * lets the next page load.
 */
fun <T, VH : BaseViewHolder> BaseQuickAdapter<T, VH>.handlePageData(
    it: PageUIModel<T>,
    emptyErrorView: View? = null
) {
    it.list?.apply {
        if (!hasEmptyView() && emptyErrorView != null) {
            setEmptyView(emptyErrorView)
        }
        // A refresh replaces the adapter's list with setList; a later page is appended with
        // addData.
        if (it.isRefresh) {
            setList(this)
        } else {
            addData(this)
        }
    }
    (recyclerView.parent as? SwipeRefreshLayout)?.isRefreshing = false
    if (it.reachEnd) loadMoreModule.isEnableLoadMore = false else loadMoreModule.loadMoreComplete()
    it.error?.apply {
        ToastUtil.showError(this)
    }
}
