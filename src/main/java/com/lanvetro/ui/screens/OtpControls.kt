package com.lanvetro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lanvetro.ui.theme.OtpColors

/** A square, borderless button around an icon. */
@Composable
fun OtpIconBtn(onClick: () -> Unit, icon: @Composable () -> Unit) {
    Box(
        modifier         = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { icon() }
}

/** A dialog on a dark surface with a title above [content]. */
@Composable
fun OtpDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(0.5.dp, OtpColors.borderStrong, RoundedCornerShape(6.dp))
                .background(OtpColors.surface, RoundedCornerShape(6.dp))
                .padding(18.dp)
        ) {
            Text(title, color = OtpColors.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(14.dp))
            content()
        }
    }
}

/** A flat button; [danger] draws it in red. */
@Composable
fun OtpButton(
    text: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    Box(
        modifier         = modifier
            .clip(RoundedCornerShape(4.dp))
            .border(0.5.dp, if (danger) OtpColors.red else OtpColors.borderStrong, RoundedCornerShape(4.dp))
            .background(if (danger) OtpColors.redDim else OtpColors.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color      = if (danger) OtpColors.redText else OtpColors.text,
            fontSize   = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
