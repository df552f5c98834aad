/*
 * Checks DataPacket.sign by decrypting it and comparing the plain text. decrypt Base64-decodes
 * without line wrapping, then applies DESede in ECB mode with PKCS5 padding, keyed by the UTF-8
 * bytes of EncryptUtil.APP_SIGN_KEY. The test caches a user first, because the expected text
 * carries that cached user's id.
 */
package com.quadabex.fellow.model

import android.util.Base64
import com.quadabex.fellow.BBApplication
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.util.EncryptUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESedeKeySpec

@RunWith(RobolectricTestRunner::class)
class DataPacketTest {

    private fun decrypt(sign: String): String {
        val key = SecretKeyFactory.getInstance("DESede")
            .generateSecret(DESedeKeySpec(EncryptUtil.APP_SIGN_KEY.toByteArray(Charsets.UTF_8)))
        val cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key)
        return String(cipher.doFinal(Base64.decode(sign, Base64.NO_WRAP)), Charsets.UTF_8)
    }

    @Test
    fun signCarriesSourcePacketUserAndVersionUnderTheAppKey() {
        CacheManager.saveCacheUser(User(id = "42", auth_token = "t"))
        val packet = DataPacket(id = "p9", type = 1, name = "口令", total_count = 5, task = 1,
            user = User(id = "7"), status = 0, countdown = 0, coin_type = 1, obj_id = "g1", obj_from = 2)
        val app = BBApplication.instance
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        // The '#'-joined text holds the packet id p9. After it comes 42 from the cached user, not
        // the packet's own user 7. The last field is the versionCode read from the package
        // manager.
        assertEquals("Group#1000000000#p9#42#$version", decrypt(packet.sign))
    }
}
