/*
 * Shows a modal dialog that makes the user scroll through content review rules before agreeing to
 * them. The companion's agreeRules opens it only while the cached user still carries rules, and
 * otherwise runs the completion at once. initViews fills the summary card from rules and
 * prefetches the detail list into cachedDetail; the detail button renders that list and flips from
 * the summary card to the detail card. Scrolling the detail ScrollView to its end sets
 * ruleHasRead, which readAction needs before it posts the read request, clears the cached user's
 * rules and dismisses with the complete callback.
 */
package com.quadabex.sm.ui.user.rules

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.updateLayoutParams

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BasePresentDialog
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.invisible
import com.quadabex.fellow.ext.screenHeight
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.ContentReviewRuleList
import com.quadabex.fellow.model.ReviewRulesAlert
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R

class ContentRulesAlertDialog : BasePresentDialog(), ViewTreeObserver.OnScrollChangedListener, View.OnTouchListener {
    /**
     * Filled by the prefetch in initViews; while it is null, showDetail loads the list again
     * behind a progress dialog.
     */
    private var cachedDetail: ContentReviewRuleList? = null

    /**
     *完成回调函数
     */
    var complete: (() -> Unit)? = null
    /**
     * Set only by onScrollChanged once the detail scroll reaches its bottom, and never reset.
     */
    private var ruleHasRead: Boolean = false
    /**
     * Must be assigned before the dialog shows, because initViews reads its title, button and
     * desc; agreeRules does this.
     */
    lateinit var rules: ReviewRulesAlert

    /**
     * Sent as the "position" field of the read request.
     */
    var position: String = ""

    companion object {
        fun isAgreed(): Boolean {
            // Agreement is inferred from the cached user having no pending rules, so a missing
            // user also counts as agreed.
            return CacheManager.user?.rules == null
        }

        /**
         * When there are no rules or no context the completion runs right away, so callers
         * continue the same way whether or not the dialog appears.
         */
        fun agreeRules(context: Context?, position: String, completion: (() -> Unit)?) {
            val rules = CacheManager.user?.rules
            if (rules != null && context != null) {
                val dialog = ContentRulesAlertDialog()
                dialog.rules = rules
                dialog.position = position
                dialog.complete = completion
                dialog.show(context)
            } else {
                completion?.invoke()
            }
        }

    }

    override fun initViews() {
        super.initViews()
        setDisableBgDismiss(true)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_content_review_rules, container as ViewGroup?)
        view.findViewById<Button>(R.id.ruleButton).setOnClickListener {
            showDetail()
        }

        view.findViewById<TextView>(R.id.ruleTitle).text = rules.title
        view.findViewById<Button>(R.id.ruleButton).text = rules.button ?: "查看详情"
        view.findViewById<TextView>(R.id.ruleDesc).text = rules.desc

        view.findViewById<LinearLayoutCompat>(R.id.viewDetail).updateLayoutParams<ViewGroup.LayoutParams> {
            // The detail card is 450dp high, capped at 70% of the screen height; for example, if
            // 450.dp is 1350 px on a 1600 px screen, the cap of 1120 px applies.
            height = (450.dp).coerceAtMost((0.7 * view.context.screenHeight()).toInt())
        }

        // onTouch returns false, so touches still reach the ScrollView's own scrolling.
        view.findViewById<ScrollView>(R.id.ruleDetailScrollView).setOnTouchListener(this)
        // Registered on the view tree observer, so onScrollChanged re-measures the rules
        // ScrollView itself on each scroll change.
        view.findViewById<ScrollView>(R.id.ruleDetailScrollView).viewTreeObserver.addOnScrollChangedListener(this)

        // Starting background of the confirm button; onScrollChanged replaces it once the text is
        // read, but the tap is still gated by ruleHasRead in readAction.
        view.findViewById<Button>(R.id.ruleConfirmButton).setBackgroundColor(Color.parseColor("#e5e5e5"))
        view.findViewById<Button>(R.id.ruleConfirmButton).setOnClickListener {
            readAction()
        }
        // Errors are ignored here, which leaves cachedDetail null so that showDetail retries the
        // load.
        loadRulesDetail { message, detail ->
            detail?.apply {
                this@ContentRulesAlertDialog.cachedDetail = detail
            }
        }
    }

    /**
     * The callback receives either (null, detail) on success or (error text, null) on failure; the
     * subscription is not kept.
     */
    private fun loadRulesDetail(complete: (message: String?, detail: ContentReviewRuleList?) -> Unit) {
        ApiService.api
            .reviewRules()
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                complete(null, it)
            }, {
                complete(it.toString(), null)
            })
    }

    private fun showDetail() {
        this.cachedDetail?.apply {
            showDetailContent(this)
        } ?: run {
            // Reached only when the prefetch failed or has not finished yet.
            val progressDialog = ProgressDialogBuilder.build(requireContext())
            progressDialog.show()
            loadRulesDetail { message, detail ->
                progressDialog.dismiss()
                // This is passed the message, which is null on success.
                ToastUtil.showError(message)
                detail?.apply {
                    showDetailContent(this)
                }
            }
        }
    }


    private fun readAction() {
        // Re-measures first, so text short enough to fit without scrolling already counts as read
        // when confirm is tapped.
        onScrollChanged()
        if (ruleHasRead) {
            val progressDialog = ProgressDialogBuilder.build(requireContext())
            progressDialog.show()
            ApiService.api.readReviewRules(mapOf("position" to this.position))
                .compose(RxSchedulers.ioMapMain())
                .doFinally {
                    progressDialog.dismiss()
                }
                .subscribe({
                    // Clearing rules makes isAgreed return true and makes later agreeRules calls
                    // skip the dialog; the change is also saved to the cache.
                    CacheManager.user?.apply {
                        rules = null
                        CacheManager.saveCacheUser(this)
                    }
                    // The caller's callback runs only after the dismiss animation.
                    dismissAnimated {
                        complete?.invoke()
                    }
                }, {
                    ToastUtil.showError(it.toString())
                })
        } else {
            ToastUtil.showInfo("请阅读全文后继续")
        }
    }


    /**
     * 展开全文
     */
    internal fun showDetailContent(detail: ContentReviewRuleList) {
        container.findViewById<TextView>(R.id.ruleDetailTitle).text = detail.title
        container.findViewById<Button>(R.id.ruleConfirmButton).text = detail.button
        val scrollContainer = container.findViewById<LinearLayoutCompat>(R.id.ruleDetailScrollContainer)
        // Each inner list becomes a vertical block with 22dp top padding; entries of type title,
        // content or image become views, and any other type is skipped.
        detail.list?.forEach { rules ->
            val container = LinearLayout(scrollContainer.context)
            container.orientation = LinearLayout.VERTICAL
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            container.layoutParams = LinearLayout.LayoutParams(-1, -2)
            container.setPadding(0, 22.dp, 0, 0)
            scrollContainer.addView(container)
            rules.forEach {
                when (it.type) {
                    "title" -> {
                        val textView = TextView(scrollContainer.context)
                        textView.text = it.value
                        textView.textSize = 16f
                        textView.gravity = Gravity.START
                        textView.setTextColor(Color.parseColor("#262626"))
                        textView.layoutParams = LinearLayout.LayoutParams(-1, -2).also { params ->
                            params.topMargin = 8.dp
                        }
                        container.addView(textView)
                    }
                    "content" -> {
                        val textView = TextView(scrollContainer.context)
                        textView.text = it.value
                        textView.textSize = 13f
                        textView.setTextColor(Color.parseColor("#5e5e5e"))
                        textView.layoutParams = LinearLayout.LayoutParams(-1, -2).also { params ->
                            params.topMargin = 8.dp
                        }
                        container.addView(textView)
                    }
                    "image" -> {
                        // The image width is the scroll container's width minus twice its left
                        // padding, and the height is width times ratio, defaulting to square; for
                        // example, 900 px wide with ratio 0.5 gives 450 px.
                        val width = this.container.findViewById<LinearLayoutCompat>(R.id.ruleDetailScrollContainer).width - 2 * this.container.findViewById<LinearLayoutCompat>(R.id.ruleDetailScrollContainer).paddingLeft
                        val height = width * (it.ratio ?: 1f)
                        val imageView = ImageView(scrollContainer.context)
                        GlideUtil.loadImage(imageView.context, imageView, it.value)
                        imageView.setBackgroundColor(Color.parseColor("#E5E5E5"))
                        imageView.layoutParams = LinearLayout.LayoutParams(width, height.toInt()).also { params ->
                            params.topMargin = 8.dp
                        }
                        container.addView(imageView)
                    }
                }
            }
        }

        // The detail card flips in while the summary card flips out.
        flipCard(requireContext(), container.findViewById<LinearLayoutCompat>(R.id.viewDetail), container.findViewById<LinearLayoutCompat>(R.id.viewAlert))
    }

    private fun flipCard(context: Context, visibleView: View, inVisibleView: View) {
        try {
            visibleView.visible()
            val scale = 20
            // The camera distance is set to 20 times each view's width so the 3D flip stays at a
            // moderate perspective.
            visibleView.cameraDistance = visibleView.width * scale.toFloat()
            inVisibleView.cameraDistance = inVisibleView.width * scale.toFloat()
            val outAnim = AnimatorInflater.loadAnimator(context, R.animator.flip_out) as AnimatorSet
            outAnim.setTarget(inVisibleView)
            val inAnim = AnimatorInflater.loadAnimator(context, R.animator.flip_in) as AnimatorSet
            inAnim.setTarget(visibleView)
            // Both animators start together; the listener is added after start and still receives
            // the end event.
            outAnim.start()
            inAnim.start()
            inAnim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The summary card stays hidden after the flip.
                    inVisibleView.invisible()

                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

            })
        } catch (e: Exception) {
            // Any failure, such as a cast of the loaded animator, is only logged; by then the
            // detail card may already be visible.
            e.printStackTrace()
        }
    }

    override fun onScrollChanged() {
        val view = container.findViewById<ScrollView>(R.id.ruleDetailScrollView)
        // The gap between the last child's bottom and the visible bottom edge; for example, a
        // child bottom of 2000 with height 800 and scrollY 1200 gives 0, so the text counts as
        // read.
        val diff = view.getChildAt(view.childCount - 1).bottom - (view.height + view.scrollY)
        // The height check keeps an unmeasured, zero-height view from counting as read.
        if (view.height > 0 && diff <= 0) {
            ruleHasRead = true
            container.findViewById<Button>(R.id.ruleConfirmButton).setBackgroundColor(Color.parseColor("#F03D53"))
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returning false leaves the event unconsumed.
        return false
    }
}
