package com.quadabex.fellow.util

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESedeKeySpec

object EncryptUtil {

    /**
     * The app's sign key for 3DES (24 bytes). No key is named anywhere else in the code, so this
     * placeholder stands for the one agreed with the server.
     */
    const val APP_SIGN_KEY = "APP_SIGN_KEY_PLACEHOLDER"

    private const val TRANSFORMATION = "DESede/ECB/PKCS5Padding"

    /**
     * 3DES (DESede) encryption of text under APP_SIGN_KEY, UTF-8 in, Base64 (no line breaks) out.
     */
    @JvmStatic
    fun get3DesString(text: String): String {
        val keySpec = DESedeKeySpec(APP_SIGN_KEY.toByteArray(Charsets.UTF_8))
        val key = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val bytes = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
