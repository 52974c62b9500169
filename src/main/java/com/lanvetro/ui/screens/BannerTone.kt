/*
 * Three banner tones, visible only within this module.
 */
package com.lanvetro.ui.screens

internal enum class BannerTone { Green, Dim, Amber }
