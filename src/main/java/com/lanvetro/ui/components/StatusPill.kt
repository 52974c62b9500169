package com.lanvetro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvetro.ui.theme.OtpColors
import com.lanvetro.ui.theme.OtpMono

/** A small mono label with a dot, coloured by [tone]. */
@Composable
fun StatusPill(tone: PillTone, text: String) {
    val (color, background) = when (tone) {
        PillTone.Dim   -> OtpColors.textDim to OtpColors.surface2
        PillTone.Green -> OtpColors.green to OtpColors.greenDim
        PillTone.Red   -> OtpColors.red to OtpColors.redDim
        PillTone.Amber -> OtpColors.amber to OtpColors.amberDim
    }
    Row(
        modifier              = Modifier
            .border(0.5.dp, color.copy(alpha = 0.3f), RoundedCornerShape(3.dp))
            .background(background, RoundedCornerShape(3.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Box(Modifier.size(5.dp).background(color, CircleShape))
        Text(text, color = color, fontSize = 9.sp, fontFamily = OtpMono, letterSpacing = 0.4.sp)
    }
}
