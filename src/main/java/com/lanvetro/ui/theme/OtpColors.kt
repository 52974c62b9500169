package com.lanvetro.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * OTP Phone color palette.
 */
object OtpColors {
    // Backgrounds
    val Bg = Color(0xFF0A0A0A)
    val Surface = Color(0xFF121212)
    val Surface2 = Color(0xFF1A1A1A)
    val Surface3 = Color(0xFF242424)

    // Borders
    val Border = Color(0x14FFFFFF)
    /**
     * The alpha is the high byte: 0x2E is 46/255, about 18% white.
     */
    val BorderStrong = Color(0x2EFFFFFF)

    // Text
    val Text = Color(0xFFEDEDED)
    val TextDim = Color(0xFF8A8A8A)
    val TextFaint = Color(0xFF555555)

    // Green
    val Green = Color(0xFF3FB950)
    /**
     * The Dim variants keep the base RGB at alpha 0x29, which is 41/255, about 16% opacity.
     */
    val GreenDim = Color(0x293FB950)
    val GreenText = Color(0xFF5ED16F)

    // Red
    val Red = Color(0xFFF85149)
    val RedDim = Color(0x29F85149)
    val RedText = Color(0xFFFF6E64)

    // Amber
    val Amber = Color(0xFFD29922)
    val AmberDim = Color(0x29D29922)
    val AmberBorder = Color(0x4DD29922)

    // Overlay
    val Overlay = Color(0xB8000000)
}
