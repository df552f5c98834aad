/*
 * Forwards SVGA parse results to a gift cell that is held only through a weak reference, so a
 * result that arrives after the cell is collected is dropped. On success the entity is wrapped in
 * a drawable before it is handed over.
 */
package com.quadabex.fellow.ui.live.views

import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import java.lang.ref.WeakReference

class SafeSvgaParseCompletion(cellView: GiftCellBaseView): SVGAParser.ParseCompletion {

    var ref = WeakReference(cellView)

    override fun onComplete(videoItem: SVGAVideoEntity) {
        val svga = SVGADrawable(videoItem)
        ref.get()?.startSVGAAnimation(svga)
    }

    override fun onError() {
        ref.get()?.onSVGALoadError()
    }
}
