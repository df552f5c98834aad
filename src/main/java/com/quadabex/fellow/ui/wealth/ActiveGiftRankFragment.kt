/*
 * Shows one month's active gift ranking list plus a footer row with the current user's own entry.
 * The view model is bound to the adapter and list views, then a header refresh starts. The me
 * LiveData that the refresh fills decides whether the footer is shown and what it holds. The month
 * offset comes from the arguments set by newInstance and is copied into the view model before the
 * first load.
 */
package com.quadabex.fellow.ui.wealth

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.quadabex.fellow.base.BaseFragment
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.model.GiftWallRank
import com.quadabex.fellow.rx.RefreshDirection
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.widget.UserTagsVipView
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.fragment_active_gift_rank.*

class ActiveGiftRankFragment : BaseFragment<ActiveGiftRankViewModel>() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_active_gift_rank, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Rounds only the top corners. cornerRadii holds x/y pairs for top-left, top-right,
        // bottom-right and bottom-left, so only the first four values are non-zero.
        footer.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadii =
                floatArrayOf(8f.dp, 8f.dp, 8f.dp, 8f.dp, 0f, 0f, 0f, 0f)
        }
        // The casts require the footer's parent to be a LinearLayout and the avatar's parent to be
        // a ConstraintLayout. Any other parent type throws ClassCastException.
        footer.layoutParams = (footer.layoutParams as LinearLayout.LayoutParams)
            .apply {
                height = 86.dp
            }
        // The avatar lives inside the footer row layout
        val ivAvatar = footer.findViewById<RoundedImageView>(R.id.iv_avatar)
        ivAvatar.layoutParams = (ivAvatar.layoutParams as ConstraintLayout.LayoutParams).apply {
            leftMargin = 60.dp
        }
    }

    override fun bindViewModel() {
        super.bindViewModel()
        // Must run before bind and the refresh below, because apiService reads preMonth on every
        // request.
        viewModel.preMonth = preMonth
        viewModel.bind(
            this,
            WealthGuardRankAdapter(requireContext()),
            recyclerView,
            tvEmpty,
            refreshLayout
        )
        // Shows the spinner for the initial header load.
        refreshLayout.isRefreshing = true
        viewModel.refreshAction.start(RefreshDirection.HEADER)

        viewModel.me.observe(this) {
            // A null entry hides the footer, and a non-null entry fills it through updateFooter.
            footer.goneIf(it == null)
            if (it != null) {
                updateFooter(it)
            }
        }
    }


    // Defaults to 0, the current month, when the key is absent. requireArguments throws if no
    // arguments bundle was set.
    private val preMonth by lazy {
        requireArguments().getInt(EXTRA_PRE_MONTH, 0)
    }

    companion object {
        private const val EXTRA_PRE_MONTH = "preMonth"
        fun newInstance(preMonth: Int) = ActiveGiftRankFragment().apply {
            arguments = Bundle().apply {
                putInt(EXTRA_PRE_MONTH, preMonth)
            }
        }
    }

    private fun updateFooter(giftWallRank: GiftWallRank) {
        val user = giftWallRank.user
        GlideUtil.loadAvatar(
            requireContext(),
            footer.findViewById<RoundedImageView>(R.id.iv_avatar),
            user.avatar,
            user.gender,
            "mthumb"
        )
        footer.findViewById<UserTagsVipView>(R.id.badgeView).showGender = true
        footer.findViewById<UserTagsVipView>(R.id.badgeView).user = user
        footer.findViewById<TextView>(R.id.tv_nickname).text = user.nickname
        footer.findViewById<TextView>(R.id.tv_nickname).setTextColor(0xff100e1c.toInt())
        footer.findViewById<TextView>(R.id.tv_rank).setTextColor(Color.parseColor("#A0A1A0"))
        footer.findViewById<TextView>(R.id.tv_active_count).text = "点亮礼物：" + giftWallRank.count.toString()
        // Rank is zero-based. Ranks 0..2 show a medal image with empty text. Other ranks show text
        // instead: -1 or 100 and above show "100+", and any other rank shows rank + 1, so rank 3
        // shows "4".
        if (giftWallRank.rank in 0..2) {
            val assets = arrayOf(R.mipmap.icon_stream_rank_no1, R.mipmap.icon_stream_rank_no2, R.mipmap.icon_stream_rank_no3)
            footer.findViewById<ImageView>(R.id.iv_rank).setImageResource(assets[giftWallRank.rank])
            footer.findViewById<TextView>(R.id.tv_rank).text = ""
        } else {
            // Resource 0 clears any medal left from an earlier update.
            footer.findViewById<ImageView>(R.id.iv_rank).setImageResource(0)
            footer.findViewById<TextView>(R.id.tv_rank).text =
                if (giftWallRank.rank == -1 || giftWallRank.rank >= 100) "100+" else (giftWallRank.rank + 1).toString()
        }
        // Tapping the footer opens the detail page of the user shown in it.
        footer.setOnClickListener {
            UserDetailActivity.start(requireContext(), user)
        }
    }

}
