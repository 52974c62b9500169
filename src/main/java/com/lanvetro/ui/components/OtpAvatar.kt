package com.lanvetro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvetro.ui.theme.OtpColors

/** A round avatar with the first letter of [name]. */
@Composable
fun OtpAvatar(name: String, size: Dp) {
    Box(
        modifier         = Modifier
            .size(size)
            .border(0.5.dp, OtpColors.borderStrong, CircleShape)
            .background(OtpColors.surface3, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            name.take(1).uppercase(),
            color      = OtpColors.text,
            fontSize   = (size.value * 0.42f).sp,
            fontWeight = FontWeight.Medium
        )
    }
}
