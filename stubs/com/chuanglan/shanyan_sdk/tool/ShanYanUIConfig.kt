// Stand-in for the ShanYan one-key login SDK (com.chuanglan.shanyan_sdk), not served: only the members this app calls.
package com.chuanglan.shanyan_sdk.tool

import android.graphics.drawable.Drawable
import android.view.View
import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface

/**
 * The look of the carrier login page. That page is never shown here, so the builder keeps
 * nothing.
 */
class ShanYanUIConfig private constructor() {
    class Builder {
        fun setPrivacyOffsetX(offsetX: Int): Builder = this
        fun setPrivacyGravityHorizontalCenter(center: Boolean): Builder = this
        fun setLogBtnImgPath(drawable: Drawable?): Builder = this
        fun setNavReturnImgHidden(hidden: Boolean): Builder = this
        fun setLogBtnTextSize(size: Int): Builder = this
        fun setLogBtnHeight(height: Int): Builder = this
        fun setLogBtnText(text: String): Builder = this
        fun setLogBtnWidth(width: Int): Builder = this
        fun setLogBtnOffsetY(offsetY: Int): Builder = this
        fun setNumberSize(size: Int): Builder = this
        fun setNumFieldOffsetY(offsetY: Int): Builder = this
        fun setNavText(text: String): Builder = this
        fun setLogoHidden(hidden: Boolean): Builder = this
        fun setSloganHidden(hidden: Boolean): Builder = this
        fun setLogoOffsetX(offsetX: Int): Builder = this
        fun setLogoOffsetY(offsetY: Int): Builder = this
        fun setCheckBoxHidden(hidden: Boolean): Builder = this
        fun setCheckBoxTipDisable(disable: Boolean): Builder = this
        fun setPrivacyOffsetBottomY(offsetY: Int): Builder = this
        fun setPrivacyState(checked: Boolean): Builder = this
        fun setCheckBoxWH(width: Int, height: Int): Builder = this
        fun setCheckedImgPath(drawable: Drawable?): Builder = this
        fun setUncheckedImgPath(drawable: Drawable?): Builder = this
        fun setPrivacyText(text1: String, text2: String, text3: String, text4: String, text5: String): Builder = this
        fun setPrivacyCustomToastText(text: String): Builder = this
        fun setPrivacyTextSize(size: Int): Builder = this
        fun setPrivacySmhHidden(hidden: Boolean): Builder = this
        fun setCheckBoxMargin(left: Int, top: Int, right: Int, bottom: Int): Builder = this
        fun setAppPrivacyColor(baseColor: Int, protocolColor: Int): Builder = this
        /**
         * The view is never added and its listener is never called, whereas the ShanYan SDK puts
         * the view on its login page and calls the listener on clicks.
         */
        fun addCustomView(view: View, isFinish: Boolean, isTitleBar: Boolean, listener: ShanYanCustomInterface?): Builder = this
        /**
         * Returns an empty config every time; the SDK's config carries the settings made.
         */
        fun build(): ShanYanUIConfig = ShanYanUIConfig()
    }
}
