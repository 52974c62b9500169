/*
 * A nearby device identified by its endpoint id and display name.
 */
package com.lanvetro.model

data class Peer(
    val endpointId: String,
    val displayName: String
)
