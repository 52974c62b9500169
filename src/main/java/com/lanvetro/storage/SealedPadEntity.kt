/*
 * Room row in table sealed_pads, keyed by session id, holding a keystore alias, Base64 text and a
 * byte count.
 */
package com.lanvetro.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sealed_pads")
data class SealedPadEntity(
    @PrimaryKey val sessionId: String,
    val keystoreAlias: String,
    val sealedBlobBase64: String,
    val totalBytes: Long
)
