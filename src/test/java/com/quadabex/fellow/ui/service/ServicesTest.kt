/*
 * Covers a seller's service from publishing through editing and deleting, plus its public page and
 * its QR share, using the real screens under Robolectric with the stub server behind them.
 * Accounts and services are prepared with Trade, and the screens and ApiService act for whichever
 * user Trade cached last. Started activities and results are captured through Robolectric shadows
 * and built into the next screen. After each action the test reads the saved service back from the
 * API, checking channel, price in hundredths (12.5 becomes 1250), pictures and audio. It also
 * checks that uploaded files are served back byte for byte.
 */
package com.quadabex.fellow.ui.service

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.answerDialog
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.model.Service
import com.quadabex.fellow.row
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.fellow.ui.home.HomeFragment
import com.quadabex.fellow.ui.order.Trade
import com.quadabex.fellow.ui.user.UserDetailActivity
import com.quadabex.taowo.R
import com.netease.nimlib.sdk.media.record.RecordType
import com.sankuai.waimai.router.Router
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    @Before
    fun setUp() {
        TestServer.url
        // Grants storage and record-audio permissions before each test, ahead of the gallery and
        // recorder steps.
        Trade.allowMedia()
    }

    private fun host() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /** [service]'s page, opened by its seller, with the edit button's actions shown. */
    private fun myServicePage(service: Service): ServiceActivity {
        val host = host()
        ServiceActivity.start(host, service)
        // Tapping edit on the seller's own page opens the action dialog, which the tests answer
        // with 编辑 or 删除.
        return Trade.next<ServiceActivity>(host).apply { findViewById<View>(R.id.btnEdit).performClick() }
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun homesPublishButtonPublishesAServiceWithPicturesAndARecordedIntro() {
        val seller = Trade.user("13800001601", "Singer")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        val home = main.supportFragmentManager.fragments.filterIsInstance<MainActivity.HomeTabFragment>().single().currentPage() as HomeFragment
        home.requireView().findViewById<View>(R.id.btn_create).performClick()
        val editor = Trade.next<CreateServiceActivity>(main)
        // A create tap before any channel is chosen is refused with the choose-a-type toast.
        editor.findViewById<View>(R.id.btn_create).performClick()
        assertEquals("请选择服务类型", ShadowToast.getTextOfLatestToast())

        editor.findViewById<View>(R.id.tv_channel).performClick()
        // The chooser is started for a result; the test builds it from that request, then hands
        // the chooser's result intent back to the editor with RESULT_OK.
        val request = shadowOf(editor).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(ChooseChannelActivity::class.java, request.intent).setup().get()
        val channels = chooser.findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { channels.childCount == 4 }
        Trade.row(channels, "才艺唱歌").performClick()
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).resultIntent)
        assertEquals("才艺唱歌", text(editor, R.id.tv_channel))

        // two pictures from the gallery, then an intro recorded for three seconds
        val media = editor.findViewById<RecyclerView>(R.id.recyclerView)
        val pictures = listOf(Trade.png(3, 2), Trade.png(4, 4))
        // Child 0 is the add cell. After two pictures it has moved to position 2, so the list
        // holds three children and the audio upload starts from child 2.
        media.getChildAt(0).performClick()
        answerDialog("上传照片或视频")
        Trade.gallery(*pictures.toTypedArray())
        awaitUntil { media.childCount == 3 }
        media.getChildAt(2).performClick()
        answerDialog("上传语音")
        val recorder = editor.supportFragmentManager.fragments.filterIsInstance<RecorderFragment>().single().dialog!!.window!!.decorView
        val start = System.currentTimeMillis()
        recorder.findViewById<View>(R.id.iv_recorder_status).performClick()
        // what the microphone records, into the file that the recorder names by the clock
        val sound = ByteArray(4096) { it.toByte() }
        // Every millisecond between start and now gets the same bytes, so the file exists
        // whichever instant the recorder took for its name.
        for (time in start..System.currentTimeMillis()) File(editor.cacheDir, "audio_$time" + RecordType.AAC.fileSuffix).writeBytes(sound)
        // Three seconds of main-looper time give the recording a duration of 3, which is checked
        // on the saved attachment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        recorder.findViewById<View>(R.id.iv_recorder_status).performClick()
        recorder.findViewById<View>(R.id.tv_complete).performClick()
        // Two pictures plus the recording.
        assertEquals(3, editor.adapter.dataList.size)

        // Typed as 12.5 and saved as 1250.
        editor.findViewById<EditText>(R.id.et_price).setText("12.5")
        editor.findViewById<EditText>(R.id.et_desc).setText("民谣吉他弹唱")
        editor.findViewById<View>(R.id.btn_create).performClick()
        // Upload and save take longer here, so the wait limit is widened to 10000.
        awaitUntil(10000) { editor.isFinishing }
        val page = shadowOf(editor).nextStartedActivity
        assertEquals(ServiceActivity::class.java.name, page.component!!.className)
        val made = ApiService.api.service(page.getParcelableExtra<Service>("service")!!.id).blockingFirst().data!!
        // published taking orders, as the switch starts
        assertEquals(listOf("才艺唱歌", "才艺唱歌", 1250, "民谣吉他弹唱", seller.id, true),
            listOf(made.channel!!.name, made.name, made.price, made.description, made.user!!.id, made.isTake()))
        val attachment = made.attachment!!
        // Pictures keep type 1 with their png sizes, 3×2 and 4×4, while the recording is type 3
        // with size 0×0.
        assertEquals(listOf(Triple(1, 3, 2), Triple(1, 4, 4), Triple(3, 0, 0)), attachment.map { Triple(it.media_type, it.width, it.height) })
        assertEquals(3, attachment[2].duration)
        // each file is served back where the service says
        assertArrayEquals(pictures[0].readBytes(), URL(attachment[0].url).readBytes())
        assertArrayEquals(sound, URL(attachment[2].url).readBytes())
    }

    @Test
    fun editingMyServiceSavesTheNewPriceAndKeepsItsChannelAndPictures() {
        Trade.user("13800001602", "Gamer")
        val service = Trade.publish("王者陪练", 2000)
        val page = myServicePage(service)
        answerDialog("编辑")
        val editor = Trade.next<EditServiceActivity>(page)
        // The stored 2000 is shown in the form as 20.
        assertEquals(listOf("游戏陪玩", "20"), listOf(text(editor, R.id.tv_channel), text(editor, R.id.et_price)))
        editor.findViewById<View>(R.id.tv_channel).performClick()
        assertEquals("服务类型不可修改", ShadowToast.getTextOfLatestToast())

        // the old price selected and typed over, a key at a time
        editor.findViewById<EditText>(R.id.et_price).text.replace(0, 2, "2").append("5")
        // Replacing both characters of 20 with 2 and then appending 5 gives 25, which is saved as
        // 2500.
        editor.findViewById<View>(R.id.btn_create).performClick()
        awaitUntil { editor.isFinishing }
        val saved = ApiService.api.service(service.id).blockingFirst().data!!
        // Channel and picture urls must come back unchanged after the price edit.
        assertEquals(listOf("游戏陪玩", 2500, service.attachment!!.map { it.url }),
            listOf(saved.channel!!.name, saved.price, saved.attachment!!.map { it.url }))
    }

    @Test
    fun deletingMyServiceFromItsPageRemovesItFromMyServices() {
        val seller = Trade.user("13800001605", "Painter")
        val service = Trade.publish("速写肖像", 1000)
        val page = myServicePage(service)
        answerDialog("删除")
        // The second answer confirms the delete.
        answerDialog()
        awaitUntil { page.isFinishing }
        // 我的服务 on the seller's own page, opened as the Mine tab opens it
        val host = host()
        UserDetailActivity.start(host, seller)
        val mine = Trade.next<UserDetailActivity>(host)
        // Waits for the services load before reading the header row.
        awaitUntil { mine.viewModel.refreshServicesAction.data.value != null }
        // Row 0 is the header listing the seller's services; after its only service is deleted it
        // shows a count of 0 and no entries.
        val header = row(mine.findViewById<RecyclerView>(R.id.recyclerView), 0)
        assertEquals(listOf("我的服务（0）", 0), listOf(header.findViewById<TextView>(R.id.txtServicesTitle).text.toString(),
            header.findViewById<ViewGroup>(R.id.listServices).childCount))
    }

    @Test
    fun aServiceLinkShowsItsBuyersRatingAndSharesItsQrCode() {
        val seller = Trade.user("13800001603", "Teacher")
        val service = Trade.publish("英语陪练", 0, "2")
        val buyer = Trade.user("13800001604", "Student")
        // The buyer orders one unit; the seller confirms it, then the buyer finishes and rates it,
        // each call made as that user.
        val order = ApiService.api.createOrder(mapOf("service_id" to service.id, "count" to 1)).blockingFirst().data!!
        Trade.use(seller)
        ApiService.api.serverConfirm(order.id).blockingFirst()
        Trade.use(buyer)
        ApiService.api.buyerFinish(order.id).blockingFirst()
        ApiService.api.buyerRate(order.id, mapOf("star" to 4, "content" to "口语进步了", "anonymous" to false)).blockingFirst()

        val host = host()
        Router.startUri(host, "taowo://service/${service.id}/")
        val page = Trade.next<ServiceActivity>(host)
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)
        // The page is ready once the list has a row and the star shows the single 4-star rating as
        // 4.0.
        awaitUntil { list.childCount > 0 && text(page, R.id.txtStar) == "4.0" }
        assertEquals(listOf("英语陪练", "0币/单", "全部评论(1)"),
            listOf(text(page, R.id.txtTitle), text(page, R.id.txtPrice), text(page, R.id.txtCommentCount)))
        val comment = list.getChildAt(0).findViewById<View>(R.id.comment_1)
        assertEquals(listOf("Student", "口语进步了"), listOf(R.id.tv_nickname, R.id.tv_comment_content).map {
            comment.findViewById<TextView>(it).text.toString()
        })

        page.findViewById<View>(R.id.btnShare).performClick()
        // The share button opens a dialog that lists share targets; its QR item starts
        // ServiceQrCodeActivity.
        val sheet = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        awaitUntil { sheet.childCount > 0 }
        Trade.row(sheet, "复制二维码").performClick()
        val qr = Trade.next<ServiceQrCodeActivity>(page)
        awaitUntil { qr.viewModel.serviceQrAction.data.value != null }
        // The QR image is fetched from the url in the view model's loaded result.
        val image = ImageIO.read(URL(qr.viewModel.serviceQrAction.data.value!!.image))
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        // PURE_BARCODE tells the reader the image holds only the code. The decoded text must equal
        // the same service link the page was opened with.
        val code = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true))
        assertEquals("taowo://service/${service.id}/", code.text)
    }
}
