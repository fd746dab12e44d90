/*
 * Applies a symmetric XOR with a repeating fixed key, so the same call both encodes and decodes.
 * Both the byte-array and stream variants produce identical output for the same input.
 */
package com.evmetec.sprunki3.gh.core.utils

import java.io.ByteArrayInputStream
import java.io.InputStream

object XORUtils {

    private const val PASSWORD = "game_wrapper_x_json"

    /**
     * Output has the same length as the input, and empty input gives an empty array. Byte i uses
     * key character i mod key length, so with a 19-character key, byte 19 reuses key[0].
     */
    fun proceed(dataList: ByteArray): ByteArray {
        val decryptDataList = ByteArray(dataList.size)
        val pwdLength = PASSWORD.length
        dataList.indices.forEach { index ->
            val pwdChar = PASSWORD[index % pwdLength].code.toByte()
            val decryptData = (dataList[index].toInt() xor pwdChar.toInt()).toByte()
            decryptDataList[index] = decryptData
        }
        return decryptDataList
    }

    // Reads the whole stream, XORs it with the password and closes the source
    fun proceed(inputStream: InputStream): InputStream {
        inputStream.use { its ->
            val pwdLength = PASSWORD.length
            var index = 0
            // Sizes the buffer from available(), which assumes the stream reports its full
            // remaining length before reading starts.
            val decryptedDataList = ByteArray(its.available())
            // Reads one byte at a time; -1 marks the end of the stream. Each value in 0..255 is
            // converted to a signed byte before the XOR, which matches the array variant.
            var read = its.read()
            while (read != -1) {
                val pwdChar = PASSWORD[index % pwdLength].code.toByte()
                decryptedDataList[index++] = (read.toByte().toInt() xor pwdChar.toInt()).toByte()
                read = its.read()
            }
            return ByteArrayInputStream(decryptedDataList)
        }
    }

}
