/*
 * A RelativeLayout that shows gifts as a paged grid of eight per page, from one of four sources
 * fixed by the styleable type. When attached, it registers on EventBus and either redraws from
 * GiftsManager's cached lists or asks GiftsManager to refresh, with the outcome arriving later in
 * onGiftsChanged. The package source is fetched from ApiService instead, and only while the view
 * is attached and visible. reloadGifts rebuilds the pages and indicator dots and keeps or picks a
 * selection. Selection changes are pushed through a PublishSubject that each attached GiftItemView
 * listens to, so highlights update without rebuilding pages.
 */
package com.quadabex.fellow.ui.live.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.color.MaterialColors
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.OnGiftsChanged
import com.quadabex.fellow.OnPackageChange
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ext.visibleIf
import com.quadabex.fellow.manager.GiftsManager
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.wealth.dialog.GiftPackageCardUseDialog
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.fellow.widget.SimpleGridView
import com.quadabex.fellow.widget.htmltextview.HtmlTextView
import com.quadabex.taowo.R

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import kotlin.math.min

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.wrapContent

class GiftsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  RelativeLayout(context, attrs, 0) {
  /**
   * Holds the dots currently inside indicatorLayout, so addIndicators can remove the old set
   * before adding a new one and updateIndicator can highlight a dot by page index.
   */
  private val indicators = ArrayList<ImageView>()
  private lateinit var viewPager: ViewPager
  private lateinit var indicatorLayout: LinearLayout

  var showCharm = false
  var giftList = ArrayList<Gift>()
  /**
   * Every assignment, even of the same value, emits to selected and calls onSelectGiftChange; null
   * is sent as Gift.empty because an RxJava 2 subject cannot carry null.
   */
  var selectedGift: Gift? = null
    set(value) {
      field = value
      selected.onNext(value ?: Gift.empty)
      onSelectGiftChange?.invoke(value)
    }

  var onSelectGiftChange: ((Gift?) -> Unit)? = null
  /**
   * A hot subject: only GiftItemViews attached at the moment of emission receive the value, so a
   * newly bound item reads selectedGift directly in its gift setter.
   */
  private val selected: PublishSubject<Gift> = PublishSubject.create()

  var onShouldDismissDialog: (() -> Unit)? = null

  /**
   * When true, reloadGifts picks the first selectable gift whenever the current selection is not
   * in the new list.
   */
  var selectDefaultGift = true
  var isLightMode = false
  val container = LinearLayout(context)
  val type: Int
  /**
   * When true, reloadGifts keeps only gifts whose item is null.
   */
  var ignoreItems = false
    set(value) {
      field = value
    }

  /**
   * Shown when loading fails or the list comes back empty; tapping it hides it, shows the spinner
   * and forces a refresh.
   */
  private val btnRefresh = TextView(context).apply {
    textSize = 13F
    alpha = 0.8F
    this.setTextColor(MaterialColors.getColor(this.context, android.R.attr.textColorPrimary, -1))
    text = "暂无数据，点击刷新"
    layoutParams = LayoutParams(matchParent, matchParent).apply {
      gravity = Gravity.CENTER
    }
    gone()
  }

  private val progressView = ProgressBar(context).apply {
    layoutParams = LayoutParams(20.dp, 20.dp).apply {
      addRule(CENTER_IN_PARENT)
    }
    indeterminateDrawable = ContextCompat.getDrawable(context, R.drawable.video_loading)?.apply {
      setBounds(0, 0, 20.dp, 20.dp)
    }
    gone()
  }
  /**
   * Data for TYPE_PACKAGE only: replaced wholesale by refreshPackages and decremented in place by
   * consumePackageGift.
   */
  private var packageGifts: List<Gift> = ArrayList()

  private var imgBoxEffectCheck: ImageView? = null
  var hideBoxEffect = false

  init {
    val array = context.obtainStyledAttributes(attrs, R.styleable.GiftsView)
    // Styleable index 0 gives the type (default TYPE_CLASSICAL) and index 1 gives ignoreItems;
    // both are read before initView, which depends on type.
    type = array.getInt(0, TYPE_CLASSICAL)
    ignoreItems = array.getBoolean(1, false)
    array.recycle()
    initView(context)
  }

  private fun initView(context: Context) {
    gravity = Gravity.CENTER
    container.apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      layoutParams = LayoutParams(matchParent, matchParent)
    }
    addView(container)

    viewPager = ViewPager(context)
    // The pager is fixed at 220dp, matching two grid rows of 110dp each from GiftPagerAdapter.
    container.addView(viewPager, LayoutParams(matchParent, 220.dp))
    indicatorLayout = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
    }
    container.addView(indicatorLayout, LayoutParams(wrapContent, wrapContent).apply {
      topMargin = dip(4)
    })

    addView(btnRefresh)
    addView(progressView)
    btnRefresh.setOnClickListener {
      btnRefresh.gone()
      progressView.visible()
      refreshGifts(true)
    }
    // Box type only: a checkbox row pinned to the bottom that starts from
    // GiftsManager.hideBoxEffect and flips it when tapped.
    if (type == TYPE_BOX) {
      val linearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        hideBoxEffect = GiftsManager.hideBoxEffect
        imgBoxEffectCheck = ImageView(context).apply {
          setImageResource(R.drawable.selector_box_check)
          isSelected = hideBoxEffect
        }
        this@apply.addView(imgBoxEffectCheck!!)
        val tvTips = TextView(context).apply {
          setPadding(6.dp, 0, 0, 0)
          textSize = 12f
          text = "是否关闭礼盒动效"
          setTextColor(MaterialColors.getColor(context, android.R.attr.textColorPrimary, -1))
        }
        this@apply.addView(tvTips)
        layoutParams = LayoutParams(wrapContent, 30.dp).apply {
          addRule(ALIGN_PARENT_BOTTOM)
          marginStart = 20.dp
        }
        onClick {
          toggleBoxEffect()
        }
      }
      addView(linearLayout)
    }
  }

  /**
   * Writes the new state to both the local field and GiftsManager, so GiftsViews created later
   * start with the same choice.
   */
  private fun toggleBoxEffect() {
    imgBoxEffectCheck?.apply {
      isSelected = !isSelected
      hideBoxEffect = isSelected
      GiftsManager.hideBoxEffect = hideBoxEffect
    }
  }

  /**
   * Marks a package load that could not run yet because the view was detached or hidden;
   * flushRefreshPackages runs it once all conditions hold.
   */
  private var needsRefreshPackage = false
  /**
   * A refresh is scheduled only when the new entry is unequal to the current one, using
   * GiftsViewRequestEntry's own equality.
   */
  var packageEntry: GiftsViewRequestEntry? = null
    set(value) {
      if (field != value) {
        field = value
        if (type == TYPE_PACKAGE) {
          setNeedsRefreshPackages()
        }
      }
    }

  /**
   * For the package type this only schedules a package load, or does nothing without an entry. For
   * other types it redraws from cache when allowed; any refreshByType result reaches the view
   * through onGiftsChanged.
   */
  private fun refreshGifts(force: Boolean = false) {
    if (type == TYPE_PACKAGE) {
      if (packageEntry != null) {
        setNeedsRefreshPackages()
      }
      return
    }
    // Example: force false and checkNeedRefresh false means the cache is fresh, so the view
    // redraws at once; a forced call or a stale cache shows the spinner and waits for the event.
    if (!force && GiftsManager.checkNeedRefresh(type).not()) {
      reloadGifts()
      // 特权礼物每次打开都刷新 其他的不关心
      if (TYPE_PRIVILEGE == type) {
        GiftsManager.refreshByType(type)
      }
    } else {
      progressView.visible()
      GiftsManager.refreshByType(type)
    }
  }

  /**
   * Skipped in layout preview; refreshGifts runs before EventBus registration.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (isInEditMode) return
    refreshGifts()
    EventBus.getDefault().register(this)
  }

  /**
   * Lowers the local count for the matching id and clamps it at zero, e.g. 3 minus 5 gives 0, then
   * redraws without a network call; an unknown id changes no data but still redraws.
   */
  fun consumePackageGift(gift: Gift, count: Int) {
    packageGifts.find {
      it.id == gift.id
    }?.also {
      it.count = maxOf(it.count - count, 0)
    }
    reloadGifts()
  }

  private fun setNeedsRefreshPackages() {
    needsRefreshPackage = true
    flushRefreshPackages()
  }

  /**
   * All four conditions must hold. The flag is cleared before loading, so a failed load is not
   * retried by this path; attach and visibility callbacks call this again.
   */
  private fun flushRefreshPackages() {
    if (type == TYPE_PACKAGE && needsRefreshPackage && isAttachedToWindow && visibility == VISIBLE) {
      needsRefreshPackage = false
      refreshPackages()
    }
  }

  private fun refreshPackages() {
    // The spinner is shown only when no package gifts are held yet, so refreshing a list already
    // on screen does not flash it.
    progressView.apply {
      visibleIf(packageGifts.isEmpty())
    }
    // User ids are sent as one comma-joined string, or null when there is no entry.
    val groupIds = packageEntry?.userIds?.joinToString(",")
    ApiService.api.packageGifts(groupIds, packageEntry?.roomId, packageEntry?.groupId)
      .compose(RxSchedulers.ioMapMain())
      .subscribe({ dataList ->
        var needsUpdate = dataList.list.isEmpty() || dataList.list.size != packageGifts.size
        // Redraws only on an empty result, a size change, or an id or count difference at any
        // index. Example: old [A×2, B×1] and new [A×2, B×0] differ in count at index 1, so the
        // list is replaced; identical lists skip the rebuild.
        dataList.list.forEachIndexed { index: Int, gift: Gift ->
          val oldGift = packageGifts.getOrNull(index)
          if (oldGift?.id != gift.id || oldGift.count != gift.count) {
            needsUpdate = true
          }
        }
        if (needsUpdate) {
          packageGifts = dataList.list
          reloadGifts()
        }
      }, {
        // On failure the refresh button replaces the spinner and the error text is shown as a
        // toast.
        btnRefresh.visible()
        progressView.gone()
        ToastUtil.showError(it.toString())
      })
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Pairs with the registration in onAttachedToWindow, so a detached view gets no events.
    EventBus.getDefault().unregister(this)
  }

  @Subscribe
  fun onPackageChange(event: OnPackageChange) {
    // Calls refreshPackages directly, without the attach and visibility gate used by
    // setNeedsRefreshPackages.
    if (type == TYPE_PACKAGE) {
      refreshPackages()
    }
  }

  @Subscribe
  fun onGiftsChanged(event: OnGiftsChanged) {
    // Events for other gift types are ignored; a failure for this type swaps the spinner for the
    // refresh button.
    if (type == event.type) {
      if (event.isSuccess) {
        reloadGifts()
      } else {
        btnRefresh.visible()
        progressView.gone()
      }
    }
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    // This also fires when an ancestor's visibility changes, letting a pending package load run
    // once the view shows.
    flushRefreshPackages()
  }

  @SuppressLint("SetTextI18n")
  private fun reloadGifts() {
    var gifts = when (type) {
      TYPE_BOX -> GiftsManager.boxesGifts
      TYPE_PRIVILEGE -> GiftsManager.privilegeGifts
      TYPE_PACKAGE -> packageGifts
      else -> GiftsManager.gifts
    } ?: emptyList()
    if (ignoreItems) {
      gifts = gifts.filter { it.item == null }
    }
    progressView.gone()
    // The refresh button is visible exactly when there is nothing to show.
    btnRefresh.goneIf(gifts.isNotEmpty())
    giftList = ArrayList(gifts)
    if (giftList.isNotEmpty()) {
      // The current selection is kept if its id is still present; otherwise, when
      // selectDefaultGift is set, the first gift with canSelect is chosen, which may be null.
      if (selectedGift?.let { gift -> gifts.firstOrNull { gift.id == it.id } } == null && selectDefaultGift) {
        selectedGift = giftList.firstOrNull { it.canSelect }
      }
      val n = giftList.size
      // Ceiling division: 17 gifts give 17 / 8 = 2 plus 1 for the remainder, so 3 pages of 8, 8
      // and 1.
      val pageCount = n / pageSize + if (giftList.size % pageSize == 0) 0 else 1
      addGiftViews(context, giftList, pageCount)
      addIndicators(context, pageCount)
    } else {
      // Clears the selection only if one exists, which avoids emitting and calling the listener
      // needlessly.
      if (selectedGift != null) selectedGift = null
      addGiftViews(context, giftList, 0)
      addIndicators(context, 0)
    }
  }

  private fun addGiftViews(context: Context, giftList: ArrayList<Gift>, pageCount: Int) {
    // Each page is a subList view of giftList; a new adapter is installed every time, and old page
    // listeners are cleared so only one listener updates the dots.
    val lists = arrayListOf<List<Gift>>()
    (0 until pageCount).forEach { i ->
      lists.add(giftList.subList(i * pageSize, min(pageSize * (i + 1), giftList.size)))
    }
    val adapter = GiftPagerAdapter(lists)
    viewPager.adapter = adapter
    viewPager.clearOnPageChangeListeners()
    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {
      }

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      }

      override fun onPageSelected(position: Int) {
        updateIndicator(position)
      }
    })
  }

  private fun addIndicators(context: Context, pageCount: Int) {
    // clear
    indicators.forEach {
      it.removeFromSuperview()
    }
    indicators.clear()
    // A single page gets no dots; otherwise the first dot starts selected.
    if (pageCount > 1) {
      (0 until pageCount).forEach { i ->
        val imgView = ImageView(context)
        imgView.setImageResource(R.drawable.selector_indicator)
        imgView.isSelected = i == 0

        // Each dot is 6dp square with 6dp margins on both sides, so 18dp per dot.
        val length = dip(6)
        indicatorLayout.addView(imgView, LayoutParams(length, length).apply {
          leftMargin = length
          rightMargin = length
        })

        indicators.add(imgView)
      }
    }
  }

  private fun updateIndicator(position: Int) {
    indicators.forEachIndexed { i, imageView ->
      imageView.isSelected = position == i
    }
  }

  companion object {
    const val TYPE_CLASSICAL = 0
    const val TYPE_BOX: Int = 2
    const val TYPE_PRIVILEGE = 3
    const val TYPE_PACKAGE = 1

    private const val ROW_COUNT = 2
    private const val COL_COUNT = 4
    /**
     * 8 gifts per page, 2 rows by 4 columns. preferColumnCount in the adapter uses COL_COUNT too.
     */
    private const val pageSize = ROW_COUNT * COL_COUNT
  }

  /**
   * Builds one SimpleGridView per page on demand and returns the view itself as the page key,
   * which is why isViewFromObject compares by identity with the view.
   */
  inner class GiftPagerAdapter(var lists: ArrayList<List<Gift>>) : PagerAdapter() {
    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun getCount(): Int = lists.count()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
      val simpleGridView = SimpleGridView(context, null).apply {
        gridHeight = 110.dp
        preferColumnCount = COL_COUNT
        lists[position].forEach {
          addView(GiftItemView(context).apply {
            gift = it
          })
        }
      }
      container.addView(simpleGridView)
      return simpleGridView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
      container.removeView(`object` as View)
    }
  }

  /**
   * One gift cell, inflated from item_gift; assigning gift binds every part of the cell and its
   * tap action.
   */
  inner class GiftItemView(context: Context) : LinearLayout(context) {
    init {
      LayoutInflater.from(context).inflate(R.layout.item_gift, this)
    }

    var gift: Gift? = null
      set(value) {
        field = value
        value?.let { gift ->
          alpha = gift.opacity?.toFloat() ?: 1F
          this.layoutParams = RecyclerView.LayoutParams(matchParent, wrapContent)
          context.also { c ->
            GlideUtil.loadImage(c, this.findViewById(R.id.logo), gift.icon, "mthumb")
          }
          this.findViewById<TextView>(R.id.name).text = gift.name
          if (isLightMode) {
            this.findViewById<TextView>(R.id.name).textColorResource = R.color.mainText
          }
          // The price line shows the item's HTML info when it is non-empty, otherwise the gold
          // amount with the diamond suffix.
          gift.item?.info?.takeIf { e -> e.isNotEmpty() }?.also { t ->
            this.findViewById<HtmlTextView>(R.id.coinCount).setHtml(t)
          } ?: run {
            this.findViewById<HtmlTextView>(R.id.coinCount).text = "${gift.gold}钻"
          }
          // Initial highlight from selectedGift at bind time; later changes come through the
          // selected subject.
          this.findViewById<Button>(R.id.viewSelect).isSelected = gift.id == selectedGift?.id
          val tops = gift.overlay?.tops
          this.findViewById<LinearLayout>(R.id.topIcons).goneIf(tops.isNullOrEmpty())
          gift.overlay?.tops?.takeIf { it.isNotEmpty() }?.also { tops ->
            this.findViewById<LinearLayout>(R.id.topIcons).removeAllViews()
            tops.forEach { i ->
              val imageView = ImageView(context)
              // Size entries give width then height in dp, with a missing entry becoming 0;
              // top_align 1 centres the icons, 2 aligns them to the end, anything else to the
              // start.
              val param = LinearLayout.LayoutParams(i.size.getOrElse(0) { 0 }.dp, i.size.getOrElse(1) { 0 }.dp).apply {
                marginStart = i.margin.dp
              }
              imageView.layoutParams = param
              GlideUtil.loadImage(context, imageView, i.icon)
              this.findViewById<LinearLayout>(R.id.topIcons).addView(imageView)
            }
            this.findViewById<LinearLayout>(R.id.topIcons).gravity = when (gift.overlay?.top_align ?: 0) {
              1 -> Gravity.CENTER
              2 -> Gravity.END
              else -> Gravity.START
            }
          }

          // The bottom icon is hidden when there is no bottom image or when showCharm is on.
          gift.overlay?.bottom.isNullOrEmpty().or(showCharm).also { goH ->
            this.findViewById<ImageView>(R.id.iconBottom).goneIf(goH)
          }

          this.findViewById<ImageView>(R.id.iconBottom).apply {
            if (visibility == View.VISIBLE) {
              GlideUtil.loadImage(this@apply.context, this@GiftItemView.findViewById(R.id.iconBottom), gift.overlay?.bottom)
              val bottomSize = gift.overlay?.bottom_size ?: arrayListOf()
              // bottom_size gives width and height in dp; bottom_align 1 centres horizontally, 2
              // aligns to the end, anything else to the start, always pinned to the bottom.
              val param = RelativeLayout.LayoutParams(bottomSize.getOrElse(0) { 0 }.dp, bottomSize.getOrElse(1) { 0 }.dp).apply {
                when (gift.overlay?.bottom_align ?: 0) {
                  1 -> addRule(RelativeLayout.CENTER_HORIZONTAL)
                  2 -> addRule(RelativeLayout.ALIGN_PARENT_END)
                  else -> addRule(RelativeLayout.ALIGN_PARENT_START)
                }
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
              }
              this.layoutParams = param
            }
          }
          this.findViewById<TextView>(R.id.tvCharm).apply {
            // Charm shows only when showCharm is on and charm is nonzero: 5 gives "+5", and -3
            // gives "-3" with the selected state set for its negative styling.
            goneIf(showCharm.not() || gift.charm == 0)
          }.also { tv ->
            tv.text = if (gift.charm > 0) "+${gift.charm}" else gift.charm.toString()
            tv.isSelected = gift.charm < 0
          }

          // Remaining counts appear only in the package type, dimmed at zero or below.
          if (this@GiftsView.type == TYPE_PACKAGE) {
            this.findViewById<TextView>(R.id.tvRemainCount).apply {
              visible()
              text = gift.count.toString()
              alpha = if (gift.count <= 0) 0.6f else 1f
            }
          } else {
            this.findViewById<TextView>(R.id.tvRemainCount).gone()
          }

          // Selectable gifts become the selection. Otherwise item_type 1 is a card: "shout" cards
          // open a route and dismiss the dialog, other cards open GiftPackageCardUseDialog for the
          // single target user (null if there are none or several). item_type 2 opens the global
          // packet route, and any other type shows an upgrade prompt; a missing item id is written
          // into the URI as "null".
          findViewById<Button>(R.id.viewSelect).onClick {
            if (gift.canSelect) {
              this@GiftsView.selectedGift = this@GiftItemView.gift
            } else {
              val isPackage = gift.item?.item_type == 1
              if (isPackage) {
                if (gift.item?.card_type == "shout") {
                  Router.startUri(context, "taowo://shout_card/${gift.item?.id ?: "null"}/")
                  onShouldDismissDialog?.invoke()
                } else {
                  GiftPackageCardUseDialog.newInstance(
                    gift,
                    this@GiftsView.packageEntry?.userIds?.singleOrNull()
                  ).apply {
                    onUsed = {
                      this@GiftsView.onShouldDismissDialog?.invoke()
                    }
                  }.show(context)
                }
              } else {
                if (gift.item?.item_type == 2) {
                  Router.startUri(context, "taowo://globalPacket/${gift.item?.id ?: "null"}/")
                } else {
                  ToastUtil.showInfo("请升级到新版本后使用")
                }
              }
            }
          }
        }
      }

    /**
     * Subscribed on each attach and disposed on detach, so only on-screen cells react to
     * selection; each cell highlights itself only when the emitted id matches its own gift.
     */
    var disposable: Disposable? = null
    override fun onAttachedToWindow() {
      super.onAttachedToWindow()
      disposable = selected.onMain().subscribe {
        this.findViewById<Button>(R.id.viewSelect).isSelected = it.id == gift?.id
      }
    }

    override fun onDetachedFromWindow() {
      super.onDetachedFromWindow()
      disposable?.dispose()
    }
  }
}
