// Stand-in for MagicIndicator 1.7 (net.lucode.hackware.magicindicator), not served: only the members this app calls.
package net.lucode.hackware.magicindicator

import androidx.viewpager.widget.ViewPager
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData

/**
 * Drives an indicator without a pager: each selection is replayed as a finished page change.
 */
class FragmentContainerHelper(private val magicIndicator: MagicIndicator) {
    private var lastSelectedIndex = -1

    fun handlePageSelected(selectedIndex: Int) {
        if (lastSelectedIndex == selectedIndex) {
            return
        }
        lastSelectedIndex = selectedIndex
        magicIndicator.onPageScrollStateChanged(ViewPager.SCROLL_STATE_SETTLING)
        magicIndicator.onPageSelected(selectedIndex)
        magicIndicator.onPageScrolled(selectedIndex, 0f, 0)
        magicIndicator.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE)
    }

    companion object {
        /**
         * The position of tab [index]; past either end of the list it is imitated by shifting the
         * nearest tab by its own width.
         */
        @JvmStatic
        fun getImitativePositionData(positionDataList: List<PositionData>?, index: Int): PositionData {
            val list = positionDataList.orEmpty()
            if (index >= 0 && index < list.size) {
                return list[index]
            }
            val result = PositionData()
            if (list.isEmpty()) {
                return result
            }
            val offset: Int
            val reference: PositionData
            if (index < 0) {
                reference = list[0]
                offset = index
            } else {
                reference = list[list.size - 1]
                offset = index - list.size + 1
            }
            val shift = offset * reference.width()
            result.mLeft = reference.mLeft + shift
            result.mTop = reference.mTop
            result.mRight = reference.mRight + shift
            result.mBottom = reference.mBottom
            result.mContentLeft = reference.mContentLeft + shift
            result.mContentTop = reference.mContentTop
            result.mContentRight = reference.mContentRight + shift
            result.mContentBottom = reference.mContentBottom
            return result
        }
    }
}
