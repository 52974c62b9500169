package com.lanvetro.ui.theme

import androidx.compose.ui.text.font.FontFamily

/** The mono font of labels and codes: the platform's monospace family. */
val OtpMono = FontFamily.Monospace
