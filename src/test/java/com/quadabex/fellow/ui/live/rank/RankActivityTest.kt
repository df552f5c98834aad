/*
 * Seeds six accounts and credits Gus 3000 diamonds. As Gus it sends gifts to the others, with one
 * gift moved back a day so the previous board has Rosa alone on it. It then opens Home → 直播 → 排行
 * and reads the day tab's boards. list finds the RankListFragment with the given status whose view
 * exists, and board waits until that list has rows before returning them. The checks cover the
 * send board, the receive board's order and scores, and each row's move since the day before.
 */
package com.quadabex.fellow.ui.live.rank

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.quadabex.fellow.TestServer
import com.quadabex.fellow.account
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.awaitUntil
import com.quadabex.fellow.clickText
import com.quadabex.fellow.enterAs
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.Rank
import com.quadabex.fellow.next
import com.quadabex.fellow.row
import com.quadabex.fellow.stubserver.Ledger
import com.quadabex.fellow.stubserver.StubServer
import com.quadabex.fellow.ui.MainActivity
import com.quadabex.taowo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RankActivityTest {

    @Test
    fun theDayBoardsRankWhoGaveAndWhoWasGivenTheMost() {
        TestServer.url
        val gus = account("13900001531", "Gus")
        val rosa = account("13900001532", "Rosa")
        val stella = account("13900001533", "Stella")
        // The three phones are 13900001534 to 13900001536, in the order of the names.
        val (ivy, otto, pia) = listOf("Ivy", "Otto", "Pia").mapIndexed { i, name -> account("1390000153${4 + i}", name) }
        StubServer.credit(gus.id, "diamond", 3000)
        CacheManager.saveCacheUser(gus)
        // Yesterday Rosa alone was given a heart
        ApiService.api.userSendGift("g3", mapOf("user_id" to rosa.id, "count" to 1)).blockingFirst()
        // Moves the gift just recorded 24 × 3600 = 86400 earlier, so it counts toward the day
        // before.
        Ledger.gifts.last().createdAt -= 24 * 3600
        ApiService.api.userSendGift("g2", mapOf("user_id" to rosa.id, "count" to 3)).blockingFirst()
        ApiService.api.userSendGift("g4", mapOf("user_id" to stella.id, "count" to 2)).blockingFirst()
        // Ivy and Otto are given more than Rosa today, Pia less: Rosa and Pia show their moves from 4th down
        listOf(ivy to "g3", otto to "g3", pia to "g1").forEach { (u, gift) -> ApiService.api.userSendGift(gift, mapOf("user_id" to u.id, "count" to 1)).blockingFirst() }

        // Home → 直播 → 排行
        val main = enterAs(gus)
        // single fails unless the home screen holds exactly one HomeTabFragment.
        val home = main.supportFragmentManager.fragments.filterIsInstance<MainActivity.HomeTabFragment>().single()
        clickText(home.requireView(), "直播")
        // The current page has to have its view before its rank button can be found.
        awaitUntil { home.currentPage()?.view != null }
        home.currentPage()!!.requireView().findViewById<Button>(R.id.btnRank).performClick()
        val rank = next(main, RankActivity::class.java)
        // The day tab is picked by its action, not by its position.
        val day = rank.supportFragmentManager.fragments.filterIsInstance<RankTabFragment>().first { it.action == "day" }
        // Fragments whose view is not yet created are skipped, so a status is found only once its
        // page is shown.
        fun list(status: String): RankListFragment? =
            day.childFragmentManager.fragments.filterIsInstance<RankListFragment>().firstOrNull { it.view != null && it.viewModel.status == status }
        fun board(status: String): List<Rank> {
            awaitUntil { list(status)?.viewModel?.adapter?.dataList?.isNotEmpty() == true }
            return list(status)!!.viewModel.adapter.dataList
        }

        // 贡献: what Gus gave
        val given = board("send")
        // Gus is the only giver; single fails if his row is missing or appears twice.
        assertEquals(2763, given.single { it.user.id == gus.id }.score)
        // 魅力: Stella above Rosa
        day.requireView().findViewById<TabLayout>(R.id.rank_tab_layout).let { it.selectTab(it.getTabAt(1)) }
        val charm = board("receive")
        val ids = charm.map { it.user.id }
        // indexOf gives -1 for a missing user, which is outside the range, so a missing Stella
        // fails too.
        assertTrue(ids.indexOf(stella.id) in 0 until ids.indexOf(rosa.id))
        assertEquals(listOf(2628, 30), listOf(stella, rosa).map { u -> charm.single { it.user.id == u.id }.score })
        // Rosa, first yesterday, shows how far she fell; Pia, new to the board, no move
        val rows = list("receive")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val rosaRow = row(rows, ids.indexOf(rosa.id))
        assertEquals("Rosa", rosaRow.findViewById<TextView>(R.id.tv_nickname).text.toString())
        // Rosa was first the day before, so her move equals her 0-based index today: at 4th place,
        // index 3, it shows "3".
        assertEquals("${ids.indexOf(rosa.id)}", rosaRow.findViewById<TextView>(R.id.tv_last_rank).text.toString())
        // Pia was not on the previous board, so her move is hidden.
        assertEquals(View.GONE, row(rows, ids.indexOf(pia.id)).findViewById<View>(R.id.tv_last_rank).visibility)
    }
}
