/*
 * XORs data with a pad slice unsealed from a sealed pad at a byte offset, taking as many pad bytes
 * as the input has.
 */
package com.lanvetro.crypto

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class OTPCipher @Inject constructor(
    private val otpGenerator: OTPGenerator
) {
    fun encrypt(plaintext: ByteArray, sealedPad: SealedPad, offset: Long): ByteArray =
        // use wipes the unsealed slice even if xor throws.
        otpGenerator.unsealSlice(sealedPad, offset, plaintext.size).use { padSlice ->
            xor(plaintext, padSlice)
        }

    /**
     * XOR undoes itself, so the same pad and offset turn ciphertext back into plaintext.
     */
    fun decrypt(ciphertext: ByteArray, sealedPad: SealedPad, offset: Long): ByteArray =
        encrypt(ciphertext, sealedPad, offset)

    private fun xor(a: ByteArray, b: ByteArray): ByteArray {
        require(a.size == b.size) { "OTP xor: length mismatch ${a.size} vs ${b.size}" }
        return ByteArray(a.size) { i -> (a[i].toInt() xor b[i].toInt()).toByte() }
    }
}
