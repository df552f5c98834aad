/*
 * Renders text as a QR code Bitmap with ZXing, using UTF-8, no margin and error-correction level
 * H. Each module of the encoded matrix becomes one pixel, codeColor where it is set and
 * backgroundColor elsewhere, in an ARGB_8888 bitmap of the requested size. It returns null for
 * null or empty content, and also when encoding throws WriterException, after printing the stack
 * trace.
 */
package com.quadabex.fellow.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Hashtable

object QrCodeUtil {

    fun createQRCode(content: CharSequence?,
                     width: Int = 800,
                     height: Int = 800,
                     backgroundColor: Int = Color.WHITE,
                     codeColor: Int = Color.BLACK
    ): Bitmap? {
        var bitmap: Bitmap? = null

        try {
            // Empty or null content returns before any encoding work.
            if (null == content || "" == content || content.isEmpty()) {
                return null
            }

            val hints = Hashtable<EncodeHintType, Any>()
            hints[EncodeHintType.CHARACTER_SET] = "utf-8"
            hints[EncodeHintType.MARGIN] = 0

            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H

            // Concatenating with "" turns the CharSequence into the String the encoder needs.
            val bitMatrix = QRCodeWriter().encode("" + content,
                    BarcodeFormat.QR_CODE, width, height, hints)
            // The pixels are stored row by row at y * width + x, so with width 800 the point (5,
            // 2) lands at index 1605.
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = codeColor
                    } else {
                        pixels[y * width + x] = backgroundColor
                    }
                }
            }
            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888)
            // The stride equals width, matching the row layout of pixels.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)

        } catch (e: WriterException) {
            e.printStackTrace()
        }

        return bitmap
    }
}
