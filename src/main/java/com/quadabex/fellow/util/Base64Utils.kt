/*
 * Turns an image file into a JPEG data URI by decoding it, re-encoding it at quality 85 and
 * Base64-encoding the bytes.
 */
package com.quadabex.fellow.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

class Base64Utils {
    companion object {
        /**
         * 将本地图片转化为base64字符串
         */
        fun getBase64AvatarStr(avatarPath: String): String {
            // decodeFile yields null for an unreadable file, and compress then throws.
            val bitmap = BitmapFactory.decodeFile(avatarPath)
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
            val bytes = baos.toByteArray()
            val base64Str = Base64.encodeToString(bytes, Base64.DEFAULT)
            baos.close()
            return "data:image/jpeg;base64,$base64Str"
        }
    }
}
