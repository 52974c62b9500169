/*
 * Converts key-exchange frames to and from byte arrays. Each frame starts with one type byte,
 * followed by a payload specific to that type. Multi-byte integers are written big-endian by the
 * private helpers. Session UUIDs take 16 bytes, and user IDs are UTF-8 text after a 4-byte length
 * prefix. decode reverses encode and throws IllegalArgumentException on malformed or unknown
 * input.
 */
package com.lanvetro.bluetooth

import java.util.UUID

object FrameCodec {
    const val FRAME_PAD_METADATA: Byte = 0x01
    const val FRAME_PAD_BLOB: Byte = 0x02
    const val FRAME_ACK: Byte = 0x03
    const val FRAME_DH_PK: Byte = 0x04
    const val DH_PUBKEY_LEN = 32
    /**
     * Made up of 1 type byte, 16 UUID bytes, 8 totalBytes bytes and 4 length bytes, for 29 in all;
     * the user ID starts at this offset.
     */
    private const val META_HEADER_LEN = 29
    /**
     * Made up of the type byte plus the 4-byte user ID length.
     */
    private const val ACK_HEADER_LEN = 5

    fun encode(frame: KxFrame): ByteArray {
        return when (frame) {
            is KxFrame.DhPublicKey -> {
                require(frame.publicKey.size == DH_PUBKEY_LEN) { "DH public key must be $DH_PUBKEY_LEN bytes" }
                ByteArray(1 + frame.publicKey.size).also {
                    it[0] = FRAME_DH_PK
                    frame.publicKey.copyInto(it, 1)
                }
            }
            is KxFrame.PadMetadata -> {
                // UUID.fromString throws IllegalArgumentException if sessionId is not in UUID
                // form.
                val sessionUuidBytes = uuidToBytes(frame.sessionId)
                val uidBytes = frame.advertiserUserId.toByteArray(Charsets.UTF_8)
                ByteArray(META_HEADER_LEN + uidBytes.size).also { out ->
                    out[0] = FRAME_PAD_METADATA
                    sessionUuidBytes.copyInto(out, 1)
                    longToBytes(frame.totalBytes).copyInto(out, 17)
                    intToBytes(uidBytes.size).copyInto(out, 25)
                    uidBytes.copyInto(out, META_HEADER_LEN)
                }
            }
            is KxFrame.PadBlob -> {
                // The IV and ciphertext are copied through unchanged; the codec does not split
                // them.
                ByteArray(1 + frame.ivAndCiphertext.size).also {
                    it[0] = FRAME_PAD_BLOB
                    frame.ivAndCiphertext.copyInto(it, 1)
                }
            }
            is KxFrame.Ack -> {
                val uidBytes = frame.responderUserId.toByteArray(Charsets.UTF_8)
                ByteArray(ACK_HEADER_LEN + uidBytes.size).also { out ->
                    out[0] = FRAME_ACK
                    intToBytes(uidBytes.size).copyInto(out, 1)
                    uidBytes.copyInto(out, ACK_HEADER_LEN)
                }
            }
        }
    }

    fun decode(data: ByteArray): KxFrame {
        require(data.isNotEmpty()) { "Empty frame" }
        return when (data[0]) {
            FRAME_DH_PK -> {
                // Only an exact 33-byte frame is accepted, so extra or missing key bytes are
                // rejected.
                require(data.size == 1 + DH_PUBKEY_LEN) { "Bad DH_PK frame length ${data.size}" }
                KxFrame.DhPublicKey(data.copyOfRange(1, data.size))
            }
            FRAME_PAD_METADATA -> {
                require(data.size >= META_HEADER_LEN) { "Truncated metadata frame" }
                val uidLen = bytesToInt(data, 25)
                // The prefix is read as a signed Int, so a length with the top bit set is negative
                // and fails here, as does any length past the end of the data. Bytes after the
                // user ID are ignored.
                require(uidLen in 0..(data.size - META_HEADER_LEN)) { "Bad metadata userId length $uidLen" }
                KxFrame.PadMetadata(
                    sessionId = parseUUID(data, 1),
                    totalBytes = bytesToLong(data, 17),
                    advertiserUserId = String(data, META_HEADER_LEN, uidLen, Charsets.UTF_8),
                )
            }
            FRAME_PAD_BLOB -> {
                // A blob frame needs at least one payload byte after the type byte.
                require(data.size > 1) { "Empty pad blob" }
                KxFrame.PadBlob(data.copyOfRange(1, data.size))
            }
            FRAME_ACK -> {
                require(data.size >= ACK_HEADER_LEN) { "Truncated ACK frame" }
                val uidLen = bytesToInt(data, 1)
                require(uidLen in 0..(data.size - ACK_HEADER_LEN)) { "Bad ACK userId length $uidLen" }
                KxFrame.Ack(String(data, ACK_HEADER_LEN, uidLen, Charsets.UTF_8))
            }
            else -> throw IllegalArgumentException(String.format("Unknown frame type 0x%02x", data[0]))
        }
    }

    private fun uuidToBytes(uuid: String): ByteArray {
        val u = UUID.fromString(uuid)
        return ByteArray(16).also { out ->
            longToBytes(u.mostSignificantBits).copyInto(out, 0)
            longToBytes(u.leastSignificantBits).copyInto(out, 8)
        }
    }

    private fun parseUUID(data: ByteArray, offset: Int): String {
        return UUID(bytesToLong(data, offset), bytesToLong(data, offset + 8)).toString()
    }

    /**
     * Byte i holds bits 56-8i and up, so the most significant byte comes first; 258 ends in 0x01,
     * 0x02.
     */
    private fun longToBytes(v: Long): ByteArray = ByteArray(8) { i -> (v ushr (56 - i * 8)).toByte() }
    private fun bytesToLong(b: ByteArray, offset: Int): Long = (0..7).fold(0L) { acc, i ->
        acc or ((b[offset + i].toLong() and 0xFF) shl (56 - i * 8))
    }

    private fun intToBytes(v: Int): ByteArray = ByteArray(4) { i -> (v ushr (24 - i * 8)).toByte() }
    /**
     * The 0xFF mask stops sign extension, so a byte such as 0x80 adds 128 rather than setting
     * every higher bit.
     */
    private fun bytesToInt(b: ByteArray, offset: Int): Int = (0..3).fold(0) { acc, i ->
        acc or ((b[offset + i].toInt() and 0xFF) shl (24 - i * 8))
    }
}
