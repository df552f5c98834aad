// Stand-in for MagicIndicator 1.7 (net.lucode.hackware.magicindicator), not served: only the members this app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs

/**
 * A title view that reports where its content sits, relative to itself.
 */
interface IMeasurablePagerTitleView : IPagerTitleView {
    fun getContentLeft(): Int

    fun getContentTop(): Int

    fun getContentRight(): Int

    fun getContentBottom(): Int
}
