/*
 * Encrypts and decrypts byte payloads with AES in CBC mode, using one fixed key and IV, and moves
 * the cipher text as Base64 text; each call builds a new Cipher.
 */
package com.example.aescbc

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The protocol's encoding: AES/CBC/PKCS5Padding with a fixed key and IV, Base64 of the cipher text. */
object RemoteED {
    /**
     * Each string is 16 UTF-8 bytes, so the key gives AES-128 and the IV fills one 16-byte block.
     */
    private val KEY = "m149RemoteKey16B".toByteArray(Charsets.UTF_8)
    private val IV = "m149RemoteIv16By".toByteArray(Charsets.UTF_8)

    private fun cipher(mode: Int): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(KEY, "AES"), IvParameterSpec(IV))
    }

    fun encodeData(data: ByteArray): String =
        Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(data))

    /**
     * A string that is not valid Base64, or cipher text with bad padding, makes this throw rather
     * than return null.
     */
    fun decodeData(data: String): ByteArray =
        cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(data))
}
