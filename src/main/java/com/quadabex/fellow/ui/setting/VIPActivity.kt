/*
 * Shows the VIP purchase screen: it loads the VIP products, shows them as swipeable cards, and
 * keeps the header, price bar and a grid of seven privileges in step with the selected card.
 * Products arrive through the ensureVIPProducts subscription, which fills products and then calls
 * initViews. From then on, each page change calls select, which redraws the header and price bar
 * and rebinds the grid, whose cells read products[viewPager.currentItem]. The wallet LiveData sets
 * the action button label and is re-requested on every resume. Tapping a privilege or the open
 * action shows OpenVipDialog for the current product's duration.
 */
package com.quadabex.fellow.ui.setting

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.btnBg
import com.quadabex.fellow.ext.formatPrice
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.getMipMapResourceId
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.PaymentProduct
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.user.MyVipActivity
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_vip.*
import kotlin.math.abs

class VIPActivity : BaseActivity<NoViewModel>() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, VIPActivity::class.java))
        }
    }

    private lateinit var products: List<PaymentProduct>
    /**
     * Card size in pixels, 48dp narrower than the screen, with a height of 43% of that width; e.g.
     * a 1080px screen at density 3 gives 1080 - 144 = 936 wide and (936 * 0.43).toInt() = 402
     * high.
     */
    private val pagerItemWidth by lazy { screenWidth() - 48.dp }
    private val pagerItemHeight by lazy { (pagerItemWidth * 0.43).toInt() }
    /**
     * Scale of a card one full page away from the centre; the page transformer and the page margin
     * both depend on it.
     */
    private val PAGE_MIN_SCALE = 0.86f
    /**
     * Privilege lists keyed by duration string; PrivilegeView.setData indexes each list by grid
     * position.
     */
    private val privilegesMap = DataPrivilege.getPrivilegeMap()

    override fun getFullScreen(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip)
        // The header image height is tied to 47% of the screen width rather than to the image.
        bgHeader.layoutParams = (bgHeader.layoutParams as FrameLayout.LayoutParams).apply {
            height = (screenWidth() * 0.47).toInt()
        }
        btnMyVip.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0x2EFFFFFF, 0x66FFFFFF)
        ).apply {
            // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only the two
            // left corners are rounded, by 11dp.
            cornerRadii = floatArrayOf(
                11f.dp.toFloat(), 11f.dp.toFloat(),
                0f, 0f,
                0f, 0f,
                11f.dp.toFloat(), 11f.dp.toFloat()
            )
        }
        tvOpen.background =
            GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(-0x105578, -0x62342))
                .apply {
                    cornerRadius = 20f.dp.toFloat()
                }

        // A side card shrinks by (1 - 0.86) * width / 2 on each edge, so the margin subtracts that
        // to leave about 10dp of visible gap; e.g. 30px - 0.14 * 936 / 2 = 30 - 65.52 = -35.52,
        // giving -35.
        viewPager.pageMargin = ((10.dp - (1 - PAGE_MIN_SCALE) * pagerItemWidth / 2).toInt())
        viewPager.setPageTransformer(false) { page, position ->
            when {
                position < -1 || position > 1 -> {
                    page.scaleX = PAGE_MIN_SCALE
                    page.scaleY = PAGE_MIN_SCALE
                }
                else -> {
                    // The scale is linear in the distance from the centre: position 0 gives 1.0,
                    // ±0.5 gives 0.93 and ±1 gives 0.86, which matches the value used beyond ±1.
                    val scaleFactor = 1 - abs(position) * (1 - PAGE_MIN_SCALE)
                    page.scaleX = scaleFactor
                    page.scaleY = scaleFactor
                }
            }
        }

        // The subscription is composed with the activity's compositeDisposable. On error, products
        // stays uninitialized and initViews never runs, which is why showVipDialog checks
        // isInitialized.
        CacheManager.ensureVIPProducts()
            .compose(RxSchedulers.addObservableToCompositeDisposable(compositeDisposable))
            .subscribe({
                products = it
                initViews()
            }, {
                dismissAllViewDialogs()
                ToastUtil.showError(it.message ?: it.toString())
            })

        CacheManager.getWallet().observe(this, Observer {
            // A null wallet, or a vip_effective_tag of zero or less, shows the open label; a
            // positive tag shows the renew label.
            tvOpen.text = if (it != null && it.vip_effective_tag > 0) "立即续费" else "立即开通"
        })
    }

    override fun onResume() {
        super.onResume()
        // Re-requests the wallet each time the screen resumes; the observer registered in onCreate
        // then updates the button text.
        CacheManager.refreshWallet()
    }

    private fun initViews() {
        // With an empty list the content stays hidden and the progress stays visible, and no
        // adapter is set.
        if (products.isEmpty()) return
        contentView.visible()
        progress.gone()
        // With the limit equal to the product count, every card stays instantiated, so the adapter
        // is never asked to destroy a page.
        viewPager.offscreenPageLimit = products.size
        viewPager.layoutParams = (viewPager.layoutParams as FrameLayout.LayoutParams).apply {
            height = pagerItemHeight
        }
        viewPager.adapter = ProductPagerAdapter()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Only this callback acts; the other two are required by the interface and left empty.
            override fun onPageSelected(position: Int) {
                select(position)
            }
        })
        //选中默认
        viewPager.currentItem = products.indexOfFirst { it.selected }
        // If no product is marked selected, indexOfFirst gives -1, which ViewPager clamps to 0.
        // That is why select reads back currentItem rather than the computed index.
        select(viewPager.currentItem)
    }

    private fun select(position: Int) {
        val product = products[position]
        // Resources are looked up by name built from the duration string, so each duration needs
        // matching bg_vip_ drawables.
        bgHeader.setImageResource(getMipMapResourceId(this, "bg_vip_" + product.duration))
        bgPrice.background = GradientDrawable().apply {
            orientation = GradientDrawable.Orientation.LEFT_RIGHT
            // 12m and 1m have their own gradients; any other duration, including 3m, falls to the
            // last pair.
            colors = when (product.duration) {
                "12m" -> intArrayOf(-0xe3eaeb, -0xdbe6e8)
                "1m" -> intArrayOf(-0xc9ba9a, -0xb6ab86)
                else -> intArrayOf(-0xb4c9e3, -0x87acd8)
            }
            cornerRadius = 25f.dp.toFloat()
        }
        val price = product.price.formatPrice()
        // The suffix is per month for 1m, per quarter for 3m and per year for anything else. The
        // spans cover indices 1 to price.length + 1, just the digits after the currency sign; e.g.
        // price "30" in "￥30 /月" makes "30" at 1..3 bold and 25dp.
        tvPriceBottom.text =
            SpannableString("￥$price " + if ("1m" == product.duration) "/月" else if ("3m" == product.duration) "/季度" else "/年").apply {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    1,
                    price.length + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    AbsoluteSizeSpan(25.dp),
                    1,
                    price.length + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        // The first selection creates the adapter, and later ones only notify it, so the recycled
        // cells re-read the new current duration.
        if (gridView.adapter == null) {
            gridView.adapter = PrivilegeAdapter()
        } else {
            (gridView.adapter as PrivilegeAdapter).notifyDataSetChanged()
        }
    }

    inner class ProductPagerAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the card view itself as the page key, so identity comparison
            // is enough.
            return view == `object`
        }

        override fun getCount(): Int {
            return products.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val product = products[position]
            val productView = VipProductView(container.context).apply {
                // Each card gets the fixed pager item size computed above, the same height given
                // to the ViewPager in initViews.
                layoutParams = ViewGroup.LayoutParams(pagerItemWidth, pagerItemHeight)
            }
            productView.refresh(product)
            container.addView(productView)
            return productView
        }
    }

    /**
     * Card for one product. refresh derives its images from the duration string. Only 12m, 3m and
     * 1m set the duration badge and the rights text; any other duration leaves those views as
     * inflated. Unlike the bottom bar, the price suffix here comes from price_desc.
     */
    inner class VipProductView : FrameLayout {

        constructor(context: Context) : super(context) {
            LayoutInflater.from(context).inflate(R.layout.item_vip_product, this)
        }

        fun refresh(product: PaymentProduct) {
            val duration = product.duration
            findViewById<ImageView>(R.id.bgProduct).setBackgroundResource(
                getMipMapResourceId(
                    context,
                    "bg_product_$duration"
                )
            )
            //商品名
            findViewById<TextView>(R.id.tvProductTitle).text = product.name
            //奖章
            findViewById<ImageView>(R.id.imgProductMedal).setImageResource(
                getMipMapResourceId(
                    context,
                    "ic_vip_medal_$duration"
                )
            )
            //标识
            findViewById<ImageView>(R.id.imgLabel).setImageResource(
                getMipMapResourceId(
                    context,
                    "ic_vip_$duration"
                )
            )
            when (duration) {
                "12m" -> {
                    findViewById<TextView>(R.id.tvDuration).background =
                        9.dp.btnBg(-0xc6d3d5)
                    findViewById<TextView>(R.id.tvDuration).text = "会员时长1年"
                    findViewById<TextView>(R.id.tvRight).text = "钻石标识+会员红名"
                }
                "3m" -> {
                    findViewById<TextView>(R.id.tvDuration).background =
                        9.dp.btnBg(-0x548ccc)
                    findViewById<TextView>(R.id.tvDuration).text = "会员时长3个月"
                    findViewById<TextView>(R.id.tvRight).text = "黄金标识+会员红名"
                }
                "1m" -> {
                    findViewById<TextView>(R.id.tvDuration).background =
                        9.dp.btnBg(-0xa1977a)
                    findViewById<TextView>(R.id.tvDuration).text = "会员时长1个月"
                    findViewById<TextView>(R.id.tvRight).text = "白银标识+会员红名"
                }
            }

            //底价
            val price = product.price.formatPrice()
            findViewById<TextView>(R.id.tvPrice).text =
                SpannableString("￥$price " + product.price_desc).apply {
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        1,
                        price.length + 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    setSpan(
                        AbsoluteSizeSpan(25.dp),
                        1,
                        price.length + 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
        }
    }

    /**
     * Grid of exactly seven cells, so every duration's privilege list must hold at least seven
     * entries or setData fails. Cells are recycled through the VH stored in the view tag.
     */
    inner class PrivilegeAdapter : BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            val vh: VH
            if (view == null) {
                val privilegeView = PrivilegeView(this@VIPActivity)
                vh = VH(privilegeView)
                view = privilegeView.apply {
                    tag = vh
                }
            } else {
                vh = view.tag as VH
            }
            // The listener is replaced on every bind, so a recycled cell opens the dialog for its
            // current position.
            vh.view.setOnClickListener {
                showVipDialog(position)
            }
            vh.view.setData(
                position,
                products[viewPager.currentItem].duration
            )
            return view
        }

        override fun getItem(position: Int): Int {
            return position
        }

        override fun getCount(): Int {
            return 7
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    inner class VH(var view: PrivilegeView)

    inner class PrivilegeView(context: Context) : LinearLayout(context) {

        private val itemWidth = (context.screenWidth() - 50.dp) / 3
        private val img = ImageView(context).apply {
            layoutParams = LayoutParams(30.dp, 30.dp).apply {
                topMargin = 15.dp
            }
        }
        private val tvTitle = TextView(context).apply {
            setTextColor(Color.BLACK)
            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            textSize = 14f
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                .apply {
                    topMargin = 8.dp
                }
        }
        private val tvDesc = TextView(context).apply {
            setTextColor(0xFF999999.toInt())
            textSize = 11f
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                leftMargin = 10.dp
                rightMargin = 10.dp
                topMargin = 5.dp
            }
        }

        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = 4.dp.btnBg(-1)
            addView(img)
            addView(tvTitle)
            addView(tvDesc)
        }

        /**
         * Keeps the width chosen by the grid but forces every cell to a height of 140dp, whatever
         * its content measures.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(measuredWidth, 140.dp)
        }

        fun setData(position: Int, duration: String) {
            // The !! throws if the duration has no entry in privilegesMap.
            val privilege = privilegesMap[duration]!![position]
            img.setImageResource(getMipMapResourceId(context, privilege.img))
            tvTitle.text = privilege.title
            tvDesc.text = privilege.desc
        }
    }

    private fun showVipDialog(position: Int) {
        // Guards taps that arrive before the products load, or after the load failed.
        if (!::products.isInitialized) return
        val product = products[viewPager.currentItem]
        // The privilege index is passed through as given; the product always comes from the card
        // currently shown, not from the grid cell.
        OpenVipDialog.show(this, product.duration, position)
    }

    /**
     * Signature matches a View click callback; it opens the dialog at privilege index 0.
     */
    fun openVip(view: View) {
        showVipDialog(0)
    }

    fun toMyVip(view: View) {
        startActivity(Intent(this, MyVipActivity::class.java))
    }
}
