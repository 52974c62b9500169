package com.lanvetro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.lanvetro.bluetooth.KeyExchangeState
import com.lanvetro.ui.KeyExchangeViewModel
import com.lanvetro.ui.components.OtpAvatar
import com.lanvetro.ui.theme.OtpColors
import com.lanvetro.ui.theme.OtpMono

/**
 * In-person pad exchange: one phone shares a pad (advertises), the other receives it (discovers
 * and connects); both compare the PIN before accepting.
 */
@Composable
fun KeyExchangeScreen(
    localName: String,
    onBack: () -> Unit,
    viewModel: KeyExchangeViewModel = hiltViewModel()
) {
    val state by viewModel.exchangeState.collectAsState()
    val peers by viewModel.discoveredPeers.collectAsState()
    // Leaving the screen resets the exchange, as cancel does.
    val leave = {
        viewModel.reset()
        onBack()
    }
    BackHandler(onBack = leave)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OtpColors.bg)
            .systemBarsPadding()
    ) {
        Row(
            modifier          = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OtpIconBtn(onClick = leave) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = OtpColors.textDim)
            }
            Spacer(Modifier.width(6.dp))
            Text("Pad exchange", color = OtpColors.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
        HorizontalDivider(thickness = 0.5.dp, color = OtpColors.border)

        Column(
            modifier            = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            when (val s = state) {
                KeyExchangeState.Idle -> {
                    Text(
                        "Meet your contact in person. One phone shares a fresh pad, the other receives it.",
                        color      = OtpColors.textDim,
                        fontSize   = 13.sp,
                        lineHeight = 19.sp
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OtpButton("Share pad", modifier = Modifier.weight(1f)) { viewModel.advertise(localName) }
                        OtpButton("Receive pad", modifier = Modifier.weight(1f)) { viewModel.discover() }
                    }
                }
                KeyExchangeState.Advertising -> Banner(BannerTone.Dim, "ADVERTISING", "Waiting for the other phone to connect as $localName…")
                KeyExchangeState.Discovering -> {
                    Banner(BannerTone.Dim, "DISCOVERING", "Looking for a phone that shares a pad…")
                    peers.forEach { peer ->
                        Row(
                            modifier          = Modifier
                                .fillMaxWidth()
                                .border(0.5.dp, OtpColors.border, RoundedCornerShape(4.dp))
                                .background(OtpColors.surface2, RoundedCornerShape(4.dp))
                                .clickable { viewModel.connectToPeer(peer, localName) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OtpAvatar(peer.displayName, 28.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(peer.displayName, color = OtpColors.text, fontSize = 14.sp)
                        }
                    }
                }
                is KeyExchangeState.PendingVerification -> {
                    Text("Connecting to ${s.peerName}. Accept only if both phones show this PIN:", color = OtpColors.textDim, fontSize = 13.sp)
                    Text(
                        s.verificationPin,
                        color         = OtpColors.text,
                        fontSize      = 32.sp,
                        fontFamily    = OtpMono,
                        letterSpacing = 6.sp
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OtpButton("Reject", modifier = Modifier.weight(1f), danger = true) { viewModel.rejectConnection(s.endpointId) }
                        OtpButton("Accept", modifier = Modifier.weight(1f)) { viewModel.acceptConnection(s.endpointId) }
                    }
                }
                is KeyExchangeState.Connected -> Banner(BannerTone.Dim, "CONNECTED", "Agreeing on a session key…")
                is KeyExchangeState.Transferring -> {
                    Banner(BannerTone.Dim, "TRANSFERRING", "${s.progressPercent}%")
                    LinearProgressIndicator(
                        progress   = { s.progressPercent / 100f },
                        modifier   = Modifier.fillMaxWidth(),
                        color      = OtpColors.green,
                        trackColor = OtpColors.surface3
                    )
                }
                is KeyExchangeState.TransferComplete -> Banner(BannerTone.Green, "PAD EXCHANGED", "Both vaults hold the new pad. Messages now use OTP+HPKE.")
                is KeyExchangeState.Error -> Banner(BannerTone.Amber, "EXCHANGE FAILED", s.message)
            }
            if (state != KeyExchangeState.Idle) {
                OtpButton("Cancel", modifier = Modifier.fillMaxWidth()) { viewModel.cancel() }
            }
        }
    }
}

@Composable
private fun Banner(tone: BannerTone, label: String, text: String) {
    val (color, background) = when (tone) {
        BannerTone.Green -> OtpColors.green to OtpColors.greenDim
        BannerTone.Dim   -> OtpColors.borderStrong to OtpColors.surface2
        BannerTone.Amber -> OtpColors.amberBorder to OtpColors.amberDim
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(0.5.dp, color, RoundedCornerShape(4.dp))
            .background(background, RoundedCornerShape(4.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text(label, color = OtpColors.textDim, fontSize = 10.sp, fontFamily = OtpMono, letterSpacing = 0.4.sp)
        Spacer(Modifier.width(2.dp))
        Text(text, color = OtpColors.text, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
