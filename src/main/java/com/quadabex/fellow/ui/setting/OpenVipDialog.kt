/*
 * Presents VIP purchase as a bottom sheet with a privilege banner, a row of product cards and a
 * pay button, then runs WeChat or Alipay payment for the selected product. Products come from
 * CacheManager.ensureVIPProducts. Once they arrive, initViews builds one card per product and
 * select() picks the starting product; later card taps also go through select(), which restyles
 * the cards, banner and button. The pay button opens PayTypeDialog, whose choice starts payWx or
 * payAli. Alipay success is read from the PayTask result, while WeChat success arrives as an
 * OnWXPaySuccess event; both end in handleOpenVipSuccess.
 */
package com.quadabex.fellow.ui.setting

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.forEach
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import com.alipay.sdk.app.PayTask
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.quadabex.fellow.OnWXPaySuccess
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.formatPrice
import com.quadabex.fellow.ext.getMipMapResourceId
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.screenWidth
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.PaymentProduct
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.ui.X5WebActivity
import com.quadabex.fellow.util.ProgressDialogBuilder
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import com.youth.banner.Banner
import com.youth.banner.loader.ImageLoaderInterface

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Invokes onAppPay straight away, so a pay click goes directly to the payment type choice.
 */
fun payVIP(context: Context, pid: String, onAppPay: () -> Unit) {
    onAppPay()
}

/**
 * selectDuration names the product to preselect, and selectPrivilege is the banner page shown
 * first, counted from zero.
 */
class OpenVipDialog(var selectDuration: String = "", var selectPrivilege: Int = 0) :
    BottomSheetDialogFragment() {
    /**
     * Privilege lists keyed by product duration; select() looks up the list for the chosen
     * duration.
     */
    private val privilegesMap = DataPrivilege.getPrivilegeMap()
    /**
     * Assigned only when ensureVIPProducts emits. initViews reads it, so initViews runs after that
     * assignment.
     */
    private lateinit var products: List<PaymentProduct>
    /**
     * Set by select(). The pay button reads it, and initViews sets it before attaching that
     * button's listener.
     */
    private lateinit var selectedProduct: PaymentProduct
    private val loadingDialog: AlertDialog by lazy { ProgressDialogBuilder.build(requireContext()) }
    /**
     * Stays null until the first select(), which uses the null check to tell the first banner
     * setup apart from later rebinding.
     */
    private var imageLoader: ImageLoaderInterface<View>? = null
    private var disposable: Disposable? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Registered here and unregistered in onDestroyView, so wxPaySuccess receives events only
        // while the view exists.
        EventBus.getDefault().register(this)
        return LayoutInflater.from(context).inflate(R.layout.dialog_open_vip, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        disposable?.dispose()
        // The fragment's view is still available during onDestroyView, so the banner can be
        // released here.
        view!!.findViewById<Banner>(R.id.banner).releaseBanner()
    }

    @Subscribe
    public fun wxPaySuccess(message: OnWXPaySuccess) {
        loadingDialog.dismiss()
        handleOpenVipSuccess()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutHeader = view!!.findViewById<View>(R.id.layoutHeader)
        val layoutLp = layoutHeader.layoutParams as LinearLayout.LayoutParams
        // The header height is 0.523 of the screen width, for example 564 px on a screen 1080 px
        // wide.
        layoutLp.height = (view.context.screenWidth() * 0.523).toInt()
        layoutHeader.layoutParams = layoutLp
        val layoutProducts = view.findViewById<View>(R.id.layoutProducts)
        val lp = layoutProducts.layoutParams as LinearLayout.LayoutParams
        // The card row height is the screen width minus 38 dp, split into three, times 0.95. At
        // 1080 px and 3 px per dp, that is (1080 - 114) / 3 * 0.95, about 305 px.
        lp.height = ((view.context.screenWidth() - 38.dp) / 3 * 0.95).toInt()
        layoutProducts.layoutParams = lp
        view.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            dismissAllowingStateLoss()
        }
        // Without LinkMovementMethod, the ClickableSpans below would not receive taps.
        view.findViewById<TextView>(R.id.tvProtocol).movementMethod = LinkMovementMethod.getInstance()
        view.findViewById<TextView>(R.id.tvProtocol).text = SpannableString("开通会员即表示同意《猎心会员服务协议》和《猎心隐私服务条款》").also {
            it.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    X5WebActivity.jump(activity!!, "https://m.vip-app.example/vip_privacy.html")
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = 0xff7f9db8.toInt()
                }
            }, 9, 19, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            it.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    X5WebActivity.jump(activity!!, "https://m.vip-app.example/vip_privacy.html")
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = 0xff7f9db8.toInt()
                }
            }, 20, it.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // On failure an error toast is shown and the dialog closes, since there is no product to
        // offer.
        disposable = CacheManager.ensureVIPProducts().subscribe({
            products = it
            initViews()
        }, {
            ToastUtil.showError(it.message ?: it.toString())
            dismissAllowingStateLoss()
        })
        CacheManager.getWallet().observe(viewLifecycleOwner) {
            // The label follows the wallet's VIP state and updates whenever the wallet changes.
            view.findViewById<TextView>(R.id.btnPay).text = if (it?.isVip() == true) "立即续费" else "立即开通"
        }
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTransparent
    }

    /**
     * Assigned in initViews before the first select(), which sets its currentItem.
     */
    private lateinit var privilegeViewPager: ViewPager

    private fun initViews() {
        privilegeViewPager =
            view!!.findViewById<Banner>(R.id.banner).getChildAt(0).findViewById<ViewPager>(R.id.bannerViewPager)
        products.forEachIndexed { index, paymentProduct ->
            val layout = view!!.findViewById<LinearLayout>(R.id.layoutProducts)
            val productItemView = ProductItemView(requireContext()).apply { refresh(paymentProduct) }
            layout.addView(productItemView, LinearLayout.LayoutParams(0, -1).also {
                // Cards share the row width equally, with a 4 dp gap before every card except the
                // first.
                it.leftMargin = if (index == 0) 0 else 4.dp
                it.weight = 1f
            })
        }
        // The selection order is: a product whose duration equals selectDuration, else one flagged
        // selected, else the first product. With products 1m, 3m and 12m and selectDuration "3m",
        // the 3m card is selected. An empty product list makes first() throw.
        products.firstOrNull { it.duration == selectDuration }
            ?.also { select(it) }
            ?: products.firstOrNull { it.selected }
                ?.also { select(it) }
            ?: select(products.first())
        view!!.findViewById<TextView>(R.id.btnPay).setOnClickListener {
            payVIP(requireContext(), selectedProduct.id) {
                showPayTypeDialog()
            }
        }
    }

    private fun showPayTypeDialog() {
        // Any choice other than "wechat" goes to Alipay.
        PayTypeDialog {
            if (it == "wechat") {
                payWx()
            } else {
                payAli()
            }
        }.show(childFragmentManager, "choose_pay_type")
    }


    /**
     * Creates an Alipay order and hands the returned url to PayTask.payV2 inside fromCallable,
     * because payV2 blocks until the payment screen returns. Only a resultStatus of "9000" leads
     * to handleOpenVipSuccess. Any other status just closes the loading dialog, with no message.
     */
    private fun payAli() {
        loadingDialog.show()
        ApiService.api.createAlipay(
            mapOf(
                "product_id" to selectedProduct.id,
                "platform" to "app",
                "client" to "alipay",
                "price" to selectedProduct.price
            )
        )
            .subscribeOn(Schedulers.io())
            .map { it.data!!.url to PayTask(requireActivity()) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .flatMap {
                Observable.fromCallable {
                    it.second.payV2(
                        it.first,
                        true
                    )
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it["resultStatus"] == "9000") {
                    handleOpenVipSuccess()
                }
                loadingDialog.dismiss()
            }) {
                loadingDialog.dismiss()
                ToastUtil.showError(it.message ?: "支付失败")
            }
    }

    /**
     * The loading dialog closes as soon as the request is handed to WeChat. The payment outcome
     * arrives later through wxPaySuccess, not in this subscriber.
     */
    private fun payWx() {
        loadingDialog.show()
        ApiService.api.createWechatPay(
            mapOf(
                "product_id" to selectedProduct.id,
                "platform" to "app",
                "client" to "wechat",
                "price" to selectedProduct.price
            )
        )
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                loadingDialog.dismiss()
                var api: IWXAPI = WXAPIFactory.createWXAPI(requireContext(), null)
                // registerApp uses the appid the server returned in the order response, and must
                // run before the pay request is sent.
                api.registerApp(it.url.appid)
                api.sendReq(it.url.createPayReq())
            }, {
                loadingDialog.dismiss()
                ToastUtil.showError(it.message ?: "支付失败")
            })
    }

    private fun handleOpenVipSuccess() {
        // Refreshing the wallet lets the VIP state, and the pay button label bound to it, update.
        CacheManager.refreshWallet(false, 2000)
        ToastUtil.showInfo("会员已开通")
        // dismissAllowingStateLoss lets the dialog close even after its state has been saved, for
        // example when the success arrives while the app is in the background.
        dismissAllowingStateLoss()
    }

    /**
     * Highlights the chosen card, points the privilege banner at that duration's list, and
     * restyles the banner and pay button.
     */
    private fun select(product: PaymentProduct) {
        selectedProduct = product
        (view!!.findViewById<ViewGroup>(R.id.layoutProducts)).forEach {
            (it as ProductItemView).innerSelect(it.product == selectedProduct)
        }
        if (imageLoader == null) {
            imageLoader = object : ImageLoaderInterface<View> {
                override fun createImageView(context: Context): View {
                    // Banner asks the loader for one view per page; each page is a
                    // PrivilegeItemView, filled in by displayImage.
                    return PrivilegeItemView(context)
                }

                override fun displayImage(context: Context, path: Any, imageView: View) {
                    (imageView as PrivilegeItemView).refresh(path as DataPrivilege)
                }
            }

            (view!!.findViewById<Banner>(R.id.banner)).setImages(privilegesMap[selectedProduct.duration])
                .setDelayTime(4000)
                .setImageLoader(imageLoader)
                .start()
            // the banner pager holds an extra leading page for looping
            privilegeViewPager.currentItem = selectPrivilege + 1
        } else {
            // Banner keeps its pages in a private list; rebind them in place,
            // the first and last pages being loop copies of the last and first items
            val field = (view!!.findViewById<Banner>(R.id.banner)).javaClass.getDeclaredField("imageViews")
            field.isAccessible = true
            val list = field.get(view!!.findViewById<Banner>(R.id.banner)) as List<View>
            // privilegesMap needs an entry for every product duration that reaches this branch.
            val datas = privilegesMap[selectedProduct.duration]!!
            list.forEachIndexed { index, view ->
                imageLoader!!.displayImage(
                    context,
                    when (index) {
                        // With three privileges A, B and C, the pager holds five pages: index 0
                        // shows C, indexes 1 to 3 show A to C, and index 4 shows A. This mapping
                        // relies on the page count being datas.size + 2.
                        0 -> datas[datas.size - 1]
                        datas.size + 1 -> datas[0]
                        else -> datas[index - 1]
                    }, view
                )
            }

        }
        // Each duration has its own banner background and button gradient. Any duration other than
        // "1m" or "3m" gets the 12m style.
        when (product.duration) {
            "1m" -> {
                view!!.findViewById<Banner>(R.id.banner).setBackgroundResource(R.mipmap.bg_open_vip_1m)
                view!!.findViewById<TextView>(R.id.btnPay).background = GradientDrawable().also {
                    it.cornerRadius = 21f.dp.toFloat()
                    it.orientation = GradientDrawable.Orientation.LEFT_RIGHT
                    it.colors = intArrayOf(0xff49547a.toInt(), 0xff364566.toInt())
                }
            }
            "3m" -> {
                view!!.findViewById<Banner>(R.id.banner).setBackgroundResource(R.mipmap.bg_open_vip_3m)
                view!!.findViewById<TextView>(R.id.btnPay).background = GradientDrawable().also {
                    it.cornerRadius = 21f.dp.toFloat()
                    it.orientation = GradientDrawable.Orientation.LEFT_RIGHT
                    it.colors = intArrayOf(0xff4b361d.toInt(), 0xff785328.toInt())
                }
            }
            else -> {
                view!!.findViewById<Banner>(R.id.banner).setBackgroundResource(R.mipmap.bg_open_vip_12m)
                view!!.findViewById<TextView>(R.id.btnPay).background = GradientDrawable().also {
                    it.cornerRadius = 21f.dp.toFloat()
                    it.orientation = GradientDrawable.Orientation.LEFT_RIGHT
                    it.colors = intArrayOf(0xff1c1515.toInt(), 0xff241918.toInt())
                }
            }
        }

    }

    /**
     * An inner class, so a tap can call the dialog's select() directly.
     */
    inner class ProductItemView(context: Context) : FrameLayout(context) {

        /**
         * Built in refresh(), so refresh() must run before innerSelect(); initViews keeps that
         * order.
         */
        private lateinit var selectedDrawable: GradientDrawable

        private val tvDiscount = TextView(context).also {
            it.textSize = 10f
            it.setTextColor(0xffffffff.toInt())
            it.gravity = Gravity.CENTER_VERTICAL
            it.setPadding(5.dp, 0, 5.dp, 0)
            it.layoutParams = LayoutParams(-2, 16.dp).also { lp ->
                lp.gravity = Gravity.RIGHT
            }
            it.background = GradientDrawable().also { gd ->
                gd.setColor(0xfff78c31.toInt())
                gd.cornerRadius = 2f.dp.toFloat()
            }
        }

        private val tvTitle = TextView(context).also {
            it.setTextColor(0xff000000.toInt())
            it.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            it.textSize = 15f
            it.layoutParams = LinearLayout.LayoutParams(-2, -2)
        }

        private val tvPrice = TextView(context).also {
            it.setTextColor(0xff000000.toInt())
            it.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            it.textSize = 20f
            it.layoutParams = LinearLayout.LayoutParams(-2, -2).also { lp ->
                lp.topMargin = 2.dp
            }
        }
        private val tvDuration = TextView(context).also {
            it.setTextColor(0xff999999.toInt())
            it.textSize = 12f
            it.layoutParams = LinearLayout.LayoutParams(-2, -2).also { lp ->
                lp.topMargin = 4.dp
            }
        }
        private val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            this.layoutParams = LayoutParams(-1, -1)
        }

        init {
            addView(layout)
            layout.addView(tvTitle)
            layout.addView(tvPrice)
            layout.addView(tvDuration)
            // Added last, so the discount badge draws above the card content, pinned to the top
            // right.
            addView(tvDiscount)
        }

        /**
         * Background for every card that is not selected.
         */
        private val defaultDrawable = GradientDrawable().also {
            it.cornerRadius = 4f.dp.toFloat()
            it.setColor(0xfff5f6fa.toInt())
        }


        lateinit var product: PaymentProduct

        fun refresh(product: PaymentProduct) {
            this.product = product
            selectedDrawable = GradientDrawable().also {
                it.cornerRadius = 4f.dp.toFloat()
                when (product.duration) {
                    "1m" -> {
                        it.setColor(0xffe4ebff.toInt())
                        it.setStroke(1.dp, 0xff354566.toInt())
                    }
                    "3m" -> {
                        it.setColor(0xfffffaf3.toInt())
                        it.setStroke(1.dp, 0xff864b1d.toInt())
                    }
                    else -> {
                        it.setColor(0xfff2ebe9.toInt())
                        it.setStroke(1.dp, 0xff4e4543.toInt())
                    }
                }
            }
            tvDiscount.text = product.discount
            // The badge is hidden when the product has no discount text.
            tvDiscount.goneIf(product.discount.isNullOrEmpty())
            tvTitle.text = product.name
            tvPrice.text = "￥" + product.price.formatPrice()
            // A duration such as "12m" is shown as "12" followed by the month suffix.
            tvDuration.text = product.duration.replace("m", "") + "个月"
            setOnClickListener {
                // Uses the stored product, which a later refresh() call would replace.
                select(this.product)
            }
        }

        fun innerSelect(selected: Boolean) {
            // Changes only the inner layout's background; the discount badge is unaffected.
            layout.background = if (selected) selectedDrawable else defaultDrawable
        }
    }

    /**
     * One banner page, showing the icon, title and description of a privilege.
     */
    inner class PrivilegeItemView(context: Context) : LinearLayout(context) {
        fun refresh(privilege: DataPrivilege) {
            img.setImageResource(context.getMipMapResourceId(privilege.img))
            tvTitle.text = privilege.title
            tvDesc.text = privilege.desc
        }

        private val img = ImageView(context).also {
            it.layoutParams = LinearLayout.LayoutParams(55.dp, 55.dp)
            it.scaleType = ImageView.ScaleType.FIT_XY
        }

        private val tvTitle = TextView(context).also {
            it.textSize = 18f
            it.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            it.setTextColor(0xffffffff.toInt())
            it.layoutParams = LinearLayout.LayoutParams(-2, -2).also { lp ->
                lp.topMargin = 10.dp
            }
        }

        private val tvDesc = TextView(context).also {
            it.textSize = 13f
            it.setTextColor(0xffffffff.toInt())
            it.gravity = Gravity.CENTER
            it.layoutParams = LinearLayout.LayoutParams(-2, -2).also { lp ->
                lp.topMargin = 12.dp
                lp.bottomMargin = 12.dp
            }
        }

        init {
            gravity = Gravity.CENTER
            orientation = VERTICAL
            addView(img)
            addView(tvTitle)
            addView(tvDesc)

        }
    }

    companion object {
        fun show(activity: FragmentActivity, duration: String, privilege: Int = 0) {
            // Any existing dialog with the same tag is removed first, so repeated calls leave one
            // dialog, opened with the newest duration and privilege.
            var dialog = activity.supportFragmentManager
                .findFragmentByTag("open_vip_dialog")
            if (dialog != null && dialog.isAdded)
                activity.supportFragmentManager.beginTransaction().remove(dialog).commitAllowingStateLoss()
            OpenVipDialog(duration, privilege).show(activity.supportFragmentManager, "open_vip_dialog")
        }
    }
}
