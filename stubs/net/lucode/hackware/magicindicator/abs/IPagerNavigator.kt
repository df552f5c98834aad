// Stand-in for MagicIndicator 1.7 (net.lucode.hackware.magicindicator), not served: only the members this app calls.
package net.lucode.hackware.magicindicator.abs

/**
 * What MagicIndicator needs from its navigator.
 */
interface IPagerNavigator {
    fun onAttachToMagicIndicator()

    fun onDetachFromMagicIndicator()

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)

    fun onPageSelected(position: Int)

    fun onPageScrollStateChanged(state: Int)
}
