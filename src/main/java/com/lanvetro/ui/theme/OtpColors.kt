/*
 * Holds the app's fixed colors as shared Compose Color constants, grouped into backgrounds,
 * borders, text and three accent hues, each with dimmed variants.
 */
package com.lanvetro.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * OTP Phone color palette.
 */
object OtpColors {
    // Backgrounds
    val bg = Color(0xFF0A0A0A)
    val surface = Color(0xFF121212)
    val surface2 = Color(0xFF1A1A1A)
    val surface3 = Color(0xFF242424)

    // Borders
    val border = Color(0x14FFFFFF)
    val borderStrong = Color(0x2EFFFFFF)

    // Text
    val text = Color(0xFFEDEDED)
    val textDim = Color(0xFF8A8A8A)
    val textFaint = Color(0xFF555555)

    // Green
    val green = Color(0xFF3FB950)
    /**
     * The leading hex byte is alpha, so the Dim variants keep their accent's RGB at low opacity
     * for tinted fills.
     */
    val greenDim = Color(0x293FB950)
    val greenText = Color(0xFF5ED16F)

    // Red
    val red = Color(0xFFF85149)
    val redDim = Color(0x29F85149)
    val redText = Color(0xFFFF6E64)

    // Amber
    val amber = Color(0xFFD29922)
    val amberDim = Color(0x29D29922)
    val amberBorder = Color(0x4DD29922)

    // Overlay
    val overlay = Color(0xB8000000)
}
