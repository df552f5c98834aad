/*
 * Lets the user pick a nearby point of interest and hands it back to the caller as a
 * CheckInLocation extra. Once LocationHelper delivers a fix, searchPoi requests page 1 of nearby
 * places for the keyword in textSearch, and the adapter's load-more callback requests the
 * following pages. A search action clears the list and bumps searchGeneration, so replies from
 * older searches are dropped. Tapping a row sets RESULT_OK and finishes.
 */
package com.quadabex.fellow.ui.feed.location

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.helper.LocationHelper
import com.quadabex.fellow.model.CheckInLocation
import com.quadabex.fellow.model.PoiItem
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_choose_location.*

class ChooseLocationActivity : BaseActivity<NoViewModel>() {

  companion object {
    const val RESULT_CHECK_IN_LOCATION = "location"
  }

  val adapter by lazy { ChooseLocationAdapter() }
  // Last page loaded successfully; load-more asks for currentPage + 1.
  var currentPage: Int = 0
  var currentLocation: Location? = null
  // Each request captures this value, and a reply whose captured value no longer matches is
  // ignored.
  private var searchGeneration = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_choose_location)
    tvTitle.text = "所在位置"

    recyclerView.adapter = adapter
    recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

    adapter.setOnItemClickListener { adapter, _, position ->
      val location = adapter.getItem(position) as PoiItem
      val checkIn =
        CheckInLocation(location.name, location.latLng.lat, location.latLng.lng)
      // Callers read the chosen place under RESULT_CHECK_IN_LOCATION.
      setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_CHECK_IN_LOCATION, checkIn))
      finish()
    }

    adapter.loadMoreModule.setOnLoadMoreListener {
      searchPoi(currentPage + 1)
    }
    
    textSearch.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        // Bumped before clearing so a late reply from the previous keyword cannot append to the
        // new list.
        searchGeneration++
        adapter.setList(emptyList())
        searchPoi(1)
      }
      // Returning true consumes every editor action, not only search.
      true
    }
    LocationHelper.startLocation(this) {
      currentLocation = it
      // Load-more is enabled only here, after a fix exists to search around.
      adapter.loadMoreModule.isEnableLoadMore = true
      searchPoi(1)
    }
  }

  private fun searchPoi(page: Int) {
    // Nothing can be searched until a location fix has arrived
    val currentLocation = currentLocation ?: return
    val keyword = textSearch.text.toString().trim()
    // Example: a request made at generation 1 whose reply arrives after the user searched again
    // (generation 2) is discarded.
    val generation = searchGeneration
    ApiService.api.searchNearbyPoi(
      currentLocation.latitude,
      currentLocation.longitude,
      keyword,
      page
    )
      .compose(RxSchedulers.ioMapMain())
      .subscribe({ result ->
        if (generation != searchGeneration) return@subscribe
        adapter.addData(result.list)
        // Updated only on success, so after a failure the next load-more retries the same page.
        currentPage = page
        // A null or empty page ends paging.
        if (result.list.isNullOrEmpty()) {
          adapter.loadMoreModule.loadMoreEnd()
        } else {
          adapter.loadMoreModule.loadMoreComplete()
        }
      }, {
        if (generation != searchGeneration) return@subscribe
        adapter.loadMoreModule.loadMoreFail()
        ToastUtil.showError(it.message)
      })
  }
}
