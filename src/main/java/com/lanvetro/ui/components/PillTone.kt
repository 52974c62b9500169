package com.lanvetro.ui.components

/** The four status-pill tones. */
enum class PillTone { Dim, Green, Red, Amber }
