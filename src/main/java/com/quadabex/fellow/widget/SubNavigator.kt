/*
 * Sets up a CommonNavigator whose adapter serves one prebuilt SubPagerTitleView per title, plus a
 * SubIndicator built from the same sizes and color. Tapping a title only calls onChange with its
 * index; moving the selection is left to whatever that callback drives. Badge counts are written
 * straight into the cached title views.
 */
package com.quadabex.fellow.widget

import android.content.Context
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.invisibleIf
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

class SubNavigator(
    context: Context,
    titles: ArrayList<String>,
    initialIndex: Int = 0,
    private var defaultTextSize: Float = 16f,
    private val selectTextScale: Float = 1.5f,
    private val defaultTextColor: Int = 0xffa0a1ac.toInt(),
    private val selectTextColor: Int = 0xffffffff.toInt(),
    private val indicatorWidth: Int = 48.dp,
    private val indicatorHeight: Int = 2.dp,
    private val indicatorColor: Int = 0xfff109f3.toInt(),
    private val extraTabMargin: Int = 5.dp,
    onChange: (Int) -> Unit
) : CommonNavigator(context) {

    /**
     * The views are built up front, so getTitleView returns the same instance for each index and
     * setBadgeCount can reach a view whether or not the adapter has asked for it yet. Only
     * initialIndex starts in the selected pose.
     */
    val titleViews = titles.mapIndexed { index: Int, _: String ->
        SubPagerTitleView(
            context,
            defaultTextSize,
            selectTextScale,
            defaultTextColor,
            selectTextColor,
            extraTabMargin
        ).also {
            it.initPosition(index == initialIndex)
            it.innerTextView.text = titles[index]
            it.setOnClickListener {
                onChange(index)
            }
        }
    }

    init {
        adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int = titles.count()

            override fun getTitleView(context: Context, index: Int): IPagerTitleView =
                titleViews[index]

            override fun getIndicator(context: Context): IPagerIndicator =
                SubIndicator(context, indicatorWidth, indicatorHeight, indicatorColor)
        }
    }

    fun setBadgeCount(index: Int, count: Int) {
        if (titleViews.count() <= index) {
            return
        }

        val view = titleViews[index].badgeView
        // Counts above 99 are capped in the text, so 150 shows as 99+ and 7 shows as 7. A count of
        // 0 is passed to invisibleIf as true.
        view.text = if (count > 99) "99+" else count.toString()
        view.invisibleIf(count == 0)
    }

}
