/*
 * Exercises quick orders under Robolectric against the stub server: a buyer posts a keyword and a
 * remark, a provider with a service snatches the order, and the buyer either picks him or cancels.
 * Setup mostly goes through ApiService as whichever user Trade.user or Trade.use cached last. The
 * steps under test go through the real screens, each reached with Trade.next from the screen that
 * started it. Tests that open home or the Mine tab call loadConfig first, and cancel counts are
 * read back through the API to check the daily limit.
 */
package com.quadabex.fellow.ui.quickorder

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.answerDialog
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.QuickOrder
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.TAB
import com.quadabex.fellow.ui.home.HomeFragment
import com.quadabex.fellow.ui.order.CreateOrderActivity
import com.quadabex.fellow.ui.order.Trade
import com.quadabex.fellow.ui.service.CreateServiceActivity
import com.quadabex.fellow.viewWithText
import com.quadabex.taowo.R
import com.sankuai.waimai.router.Router
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuickOrderTest {

    @Before
    fun setUp() {
        // Touched before every test, ahead of any account the test creates.
        TestServer.url
    }

    /** The config the app loads after login, which turns quick orders on. */
    private fun loadConfig() {
        // The config is polled rather than read once after the refresh, and the test goes no
        // further until quick_order is true; the home entry's visibility is checked only after
        // that.
        CacheManager.refreshConfig()
        awaitUntil { CacheManager.getConfig()?.quick_order == true }
    }

    /**
     * Posts a quick order straight through the API for the cached user itself (is_other false),
     * with the key as the channel word.
     */
    private fun quickOrder(key: String, remark: String): QuickOrder =
        ApiService.api.createQuickOrder(mapOf("is_other" to false, "key" to key, "remark" to remark)).blockingFirst().data!!

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun host() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun homesQuickOrderEntryPostsAQuickOrderThatTheBuyerCancels() {
        val buyer = Trade.user("13800001621", "Boss")
        loadConfig()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        // The home tab's current page is the HomeFragment that holds the quick order entry.
        val home = main.supportFragmentManager.fragments.filterIsInstance<MainActivity.HomeTabFragment>().single().currentPage() as HomeFragment
        val entry = home.requireView().findViewById<View>(R.id.viewQuickOrder)
        assertEquals(View.VISIBLE, entry.visibility)
        entry.performClick()
        val channels = Trade.next<ChooseChannelActivity>(main)
        val list = channels.findViewById<RecyclerView>(R.id.recyclerView)
        // Four channels are offered; the test waits for all the rows before picking one by its
        // text.
        awaitUntil { list.childCount == 4 }
        Trade.row(list, "语音聊天").performClick()

        val form = Trade.next<CreateQuickOrderActivity>(channels)
        assertEquals("语音聊天", text(form.window.decorView, R.id.tvTitle))
        val send = viewWithText(form.window.decorView, "立即下单")!!
        // Sending with an empty remark is refused with the write-your-request toast.
        send.performClick()
        assertEquals("写下你的要求吧…", ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.et_remark).setText("想找人聊聊电影")
        send.performClick()
        val pair = Trade.next<QuickOrderPairActivity>(form)
        assertEquals("想找人聊聊电影", text(pair.window.decorView, R.id.tv_remark))
        val posted = ApiService.api.userQuickOrder().blockingFirst().data!!
        // The posted order takes the chosen channel's name as its key, so key and channel name
        // must agree.
        assertEquals(listOf("语音聊天", "语音聊天", "想找人聊聊电影"), listOf(posted.key, posted.channel!!.name, posted.remark))

        viewWithText(pair.window.decorView, "取消订单")!!.performClick()
        answerDialog()
        awaitUntil { pair.isFinishing }
        // The buyer's one cancel counts once, and with no order left open userQuickOrder is
        // refused with code 9001.
        assertEquals(1, ApiService.api.getQuickOrderCancelInfo(buyer.id).blockingFirst().data!!.today_cancel_count)
        assertEquals(9001, Trade.refusal { ApiService.api.userQuickOrder().blockingFirst() }.code)
    }

    @Test
    fun theLastCancelOfTheDayIsWarnedOfAndAfterItQuickOrdersAreRefused() {
        val buyer = Trade.user("13800001627", "Fickle")
        // Three orders are posted and cancelled, and only the middle one has auto_cancel true.
        for (auto in listOf(false, true, false)) {
            val id = quickOrder("语音聊天", "聊天").id
            ApiService.api.cancelQuickOrder(id, mapOf("auto_cancel" to auto)).blockingFirst()
        }
        // a cancel made by the app when time ran out does not count
        assertEquals(2, ApiService.api.getQuickOrderCancelInfo(buyer.id).blockingFirst().data!!.today_cancel_count)
        val host = host()
        // Two cancels are counted, so this one would be the third. The first dialog confirms the
        // cancel, and a second one then warns that one cancel is left today. Both must be answered
        // before the screen closes.
        QuickOrderPairActivity.start(host, quickOrder("语音聊天", "再聊聊"))
        val pair = Trade.next<QuickOrderPairActivity>(host)
        viewWithText(pair.window.decorView, "取消订单")!!.performClick()
        answerDialog()
        awaitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.startsWith("你今天还有一次") == true }
        answerDialog()
        awaitUntil { pair.isFinishing }
        // After the warned cancel, posting another quick order is refused with the used-up
        // message.
        assertEquals("今天取消次数已用完，暂时无法使用极速下单", Trade.refusal { quickOrder("语音聊天", "最后一次") }.message)
    }

    @Test
    fun aProviderSnatchesAQuickOrderOfHisServicesChannelAndTheBuyerOrdersFromHim() {
        val buyer = Trade.user("13800001622", "Boss2")
        // The buyer posts before the provider's account exists; the provider's service goes in
        // channel 3, and the snatch center later lists this order for him.
        val quick = quickOrder("才艺唱歌", "想听民谣")
        val provider = Trade.user("13800001623", "Pro")
        Trade.publish("民谣弹唱", 0, "3")
        loadConfig()
        val app = RuntimeEnvironment.getApplication() as Application
        // MainActivity is started from the application context on the Mine tab; the intent is
        // recorded on the application and used to build the screen.
        MainActivity.start(app, TAB.Mine)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        main.findViewById<View>(R.id.snatch_order_layout).performClick()
        val center = Trade.next<SnatchOrderActivity>(main)
        val list = center.findViewById<RecyclerView>(R.id.recyclerView)
        // Exactly one row, the buyer's order, with its keyword and remark.
        awaitUntil { list.childCount == 1 }
        assertEquals(listOf("关键词：才艺唱歌", "备注:想听民谣"), listOf(text(list.getChildAt(0), R.id.tv_keywords), text(list.getChildAt(0), R.id.tv_remark)))

        list.getChildAt(0).findViewById<View>(R.id.tv_text_snatch_order).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = center.supportFragmentManager.fragments.filterIsInstance<TextSnatchOrderFragment>().single().requireView()
        val words = sheet.findViewById<EditText>(R.id.et_content)
        words.setText("唱歌")
        // Two characters leave send disabled; the longer line then enables it.
        assertFalse(sheet.findViewById<View>(R.id.btn_send).isEnabled)
        words.setText("给你唱一首成都")
        sheet.findViewById<View>(R.id.btn_send).performClick()
        // The row's status turns to 抢单中 once the offer has gone out.
        awaitUntil { text(list.getChildAt(0), R.id.tv_status) == "抢单中" }
        assertEquals("抢单信息已发出", ShadowToast.getTextOfLatestToast())

        // the buyer's pair screen finds the provider at its next look
        Trade.use(buyer)
        val host = host()
        QuickOrderPairActivity.start(host, quick)
        val pair = Trade.next<QuickOrderPairActivity>(host)
        // The pair screen only finds the provider when it looks again later. Each check therefore
        // advances the main looper by 200 ms until the status reads 选择大神, with a wider limit of
        // 10000.
        awaitUntil(10000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            text(pair.window.decorView, R.id.tv_pair_status_text) == "选择大神"
        }
        // A ViewPager2's first child is its inner RecyclerView, whose children are the provider
        // cards.
        val cards = pair.findViewById<ViewPager2>(R.id.banner).getChildAt(0) as RecyclerView
        awaitUntil { cards.childCount > 0 }
        assertEquals(listOf("Pro", "Ta说：给你唱一首成都"), listOf(text(cards.getChildAt(0), R.id.tv_nickname), text(cards.getChildAt(0), R.id.tv_content)))
        cards.getChildAt(0).findViewById<View>(R.id.btn_choose).performClick()
        // Choosing the card opens the order form, and submitting it closes the pair screen.
        Trade.next<CreateOrderActivity>(pair).findViewById<View>(R.id.btnSubmit).performClick()
        awaitUntil { pair.isFinishing }

        // for the provider the quick order has ended
        Trade.use(provider)
        // The provider's pair order list holds just this order, and its status is now end.
        assertEquals("end", ApiService.api.pairOrderList(provider.id).blockingFirst().data!!.list.single().status)
    }

    @Test
    fun aQuickOrderLinkOffersAProviderWithoutServiceToPublishOneThenShowsThatOrderAlone() {
        // Two buyers each post in 游戏陪玩, then a third account with no service opens the link to the
        // first order.
        Trade.user("13800001624", "Boss3")
        val wanted = quickOrder("游戏陪玩", "打排位")
        Trade.user("13800001625", "Boss4")
        quickOrder("游戏陪玩", "打匹配")
        Trade.user("13800001626", "Newbie")
        val host = host()
        Router.startUri(host, "taowo://quick_order/${wanted.id}/")
        val first = Trade.next<SnatchOrderActivity>(host)
        // Without a service the snatch screen shows its empty state, and that state's button
        // starts the service editor.
        awaitUntil { first.findViewById<View>(R.id.empty_group).visibility == View.VISIBLE }
        first.findViewById<View>(R.id.btn_create_service).performClick()
        assertEquals(CreateServiceActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        // Channel 1 is the one the edit test in ServicesTest shows as 游戏陪玩, the same word both
        // orders carry.
        Trade.publish("上分", 0, "1")
        Router.startUri(host, "taowo://quick_order/${wanted.id}/")
        val list = Trade.next<SnatchOrderActivity>(host).findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { list.childCount > 0 }
        // Both orders share the channel, yet the link shows only the order whose id it carries.
        assertEquals(listOf("备注:打排位"), (0 until list.childCount).map { text(list.getChildAt(it), R.id.tv_remark) })
    }
}
