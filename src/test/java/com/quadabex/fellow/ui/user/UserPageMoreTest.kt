/*
 * Exercises the ⋯ menu of UserDetailActivity against the stub server. setUp seeds a host account
 * and logs in as a second account, me. openPage starts a user page and waits for its title, and
 * the more extension opens the menu and taps an item by its label. Each test follows one item to
 * the server state it should change: a remark in globalInfo, the block list, or the QR image of my
 * own page.
 */
package com.quadabex.fellow.ui.user

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.User
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.setting.BlockListActivity
import com.quadabex.fellow.ui.user.edit.EditUserRemarkActivity
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import javax.imageio.ImageIO

/** The ⋯ menu of a user page: remark, block (and the block list in the settings), my QR card. */
@RunWith(RobolectricTestRunner::class)
class UserPageMoreTest {
    /**
     * The logged-in user, also cached in CacheManager.
     */
    private lateinit var me: User
    /**
     * Id of the seeded account whose page gets the remark and which becomes the second block.
     */
    private lateinit var hostId: String

    @Before
    fun setUp() {
        TestServer.url
        hostId = StubServer.seedAccount("13800000452", "pw452", "Host", "g")
        StubServer.seedAccount("13800000451", "pw451", "Me", "b")
        me = ApiService.api.login(mapOf("phone" to "13800000451", "password" to "pw451")).blockingFirst().data!!
        CacheManager.saveCacheUser(me)
    }

    private fun openPage(id: String, name: String): UserDetailActivity {
        val from = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        UserDetailActivity.start(from, id)
        val page = Robolectric.buildActivity(UserDetailActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // The title is set once the page loads, so a title matching name shows the load finished.
        awaitUntil { page.findViewById<TextView>(R.id.txtTitle).text == name }
        return page
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun UserDetailActivity.more(item: String) {
        findViewById<View>(R.id.btnMore).performClick()
        val list = dialog().listView
        // Picks the position whose adapter item equals the label; first throws if no item matches,
        // so a renamed item fails here.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == item }, 0)
    }

    @Test
    fun aRemarkIsSavedAndShownAsTheName() {
        val page = openPage(hostId, "Host")
        page.more("设置备注")
        // Read before the editor is built, because the remark editor is started for a result.
        val forResult = shadowOf(page).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(EditUserRemarkActivity::class.java, forResult.intent).setup().get()
        edit.findViewById<EditText>(R.id.et_remark).setText(" 老朋友 ")
        edit.findViewById<Button>(R.id.btn_save).performClick()
        awaitUntil { edit.isFinishing }
        // Robolectric does not pass the editor's result back on its own, so RESULT_OK is delivered
        // to the page by hand; the padded " 老朋友 " must come back trimmed.
        shadowOf(page).receiveResult(forResult.intent, Activity.RESULT_OK, null)
        assertEquals("老朋友", page.findViewById<TextView>(R.id.txtTitle).text.toString())
        val remarks = ApiService.api.globalInfo().blockingFirst().data!!.remarks!!.list
        assertEquals(listOf(hostId to "老朋友"), remarks.map { it.user_id to it.remark })
    }

    @Test
    fun usersBlockedAreInTheBlockListUntilUnblocked() {
        val foeId = StubServer.seedAccount("13800000453", "pw453", "Foe", "g")
        openPage(foeId, "Foe").more("拉黑")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast() == "已拉黑" }
        // a second one, as its page does it
        ApiService.api.blockUser(hostId, mapOf("block" to true)).blockingFirst()

        val blocks = Robolectric.buildActivity(BlockListActivity::class.java).setup().get()
        val list = blocks.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as BlockListActivity.BlockAdapter
        awaitUntil { adapter.dataList.size == 2 }
        // Measured and laid out at 1080×1920 so the RecyclerView binds its rows; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_cancel).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { adapter.dataList.size == 1 }
        // Only the host is left, so position 0 held the foe, who was blocked first.
        assertEquals(listOf(hostId), ApiService.api.blockList(null).blockingFirst().data!!.list.map { it.id })
    }

    @Test
    fun myQrCardCarriesTheCodeOfMyPage() {
        val page = openPage(me.id, "Me")
        page.more("分享")
        var started: Intent? = null
        awaitUntil { shadowOf(page).nextStartedActivity?.also { started = it } != null }
        val card = Robolectric.buildActivity(UserQrCodeActivity::class.java, started).setup().get()
        awaitUntil { card.viewModel.userQrAction.data.value != null }
        // The QR image is read from the URL the view model holds and decoded with ZXing;
        // PURE_BARCODE tells the reader that the image holds only the code.
        val image = ImageIO.read(URL(card.viewModel.userQrAction.data.value!!.image))
        // getRGB returns packed ARGB ints row by row, the form RGBLuminanceSource takes.
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val code = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true))
        assertEquals("taowo://user/${me.id}/", code.text)
    }
}
