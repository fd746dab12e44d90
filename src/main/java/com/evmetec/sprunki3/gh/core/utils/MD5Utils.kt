/*
 * Hashes a string to an uppercase hexadecimal MD5 digest.
 */
package com.evmetec.sprunki3.gh.core.utils

import android.text.TextUtils
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import okhttp3.internal.and

object MD5Utils {

    /**
     * Both empty input and an unavailable algorithm give "". Otherwise the result is always 32
     * characters long, built from the string's default-charset bytes.
     */
    fun md5(string: String): String {
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        try {
            val md5 = MessageDigest.getInstance("MD5")
            val bytes = md5.digest(string.toByteArray())
            var result = ""
            for (b in bytes) {
                // `and 0xff` maps a signed byte to 0..255, so for example -1 becomes "ff" rather
                // than a sign-extended value. A single digit is padded, so 0x0A gives "0a".
                var temp = Integer.toHexString(b and 0xff)
                if (temp.length == 1) {
                    temp = "0$temp"
                }
                result += temp
            }
            return result.uppercase(Locale.getDefault())
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

}
