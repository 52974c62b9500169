/*
 * Renders one chat conversation by collecting ChatViewModel's uiState and laying out an app bar, a
 * message list with overlaid warnings, and an input bar, then sending user actions back to the
 * view model. UI-only state lives in remember slots inside ChatScreen: the draft text, whether the
 * menu is open and whether the destroy prompt is showing. That state is passed down as plain
 * values plus callbacks, so the private composables below keep none of their own apart from a
 * remembered time string. Vault status, connection state and peer-key readiness drive the icon
 * tints, the status text, whether the overflow menu exists and whether sending is allowed.
 * Destroying the vault takes two steps: the menu item only opens a confirmation dialog, and only
 * that dialog's confirm button calls destroyVault.
 */
package com.lanvetro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.lanvetro.model.ChatMessage
import com.lanvetro.model.EncryptionMode
import com.lanvetro.model.OTPVaultStatus
import com.lanvetro.network.WebSocketMessagingService
import com.lanvetro.ui.ChatUiState
import com.lanvetro.ui.ChatViewModel
import com.lanvetro.ui.components.OtpAvatar
import com.lanvetro.ui.components.PillTone
import com.lanvetro.ui.components.StatusPill
import com.lanvetro.ui.theme.OtpColors
import com.lanvetro.ui.theme.OtpMono
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared by every bubble and built on first use, so the default locale is read once, when the
 * first time is formatted. The "HH:mm" pattern gives a 24-hour clock, so a message sent at 2:05 PM
 * local time shows as "14:05".
 */
private val chatTimeFormat by lazy { SimpleDateFormat("HH:mm", Locale.getDefault()) }

/**
 * peerName is used only for the app bar title and avatar. The message list, vault and connection
 * data all come from the view model, which by default is the Hilt-provided instance scoped to the
 * current navigation entry.
 */
@Composable
fun ChatScreen(
    peerName: String,
    onBack: () -> Unit,
    onNavigateToKeyExchange: () -> Unit,
    viewModel: ChatViewModel = hiltViewModel()
) {
    // collectAsState subscribes to the StateFlow and recomposes the screen each time a new
    // ChatUiState is emitted.
    val uiState        by viewModel.uiState.collectAsState()
    // The draft is kept in the UI rather than in the view model, and it is cleared as soon as
    // sendMessage is called. Because it uses remember rather than rememberSaveable, the draft
    // survives recomposition but not a configuration change.
    var inputText      by remember { mutableStateOf("") }
    // Hoisted to this level so the auto-scroll effect below and the LazyColumn share one scroll
    // position.
    val listState      = rememberLazyListState()
    // Set only through the menu's destroy item and cleared by either dialog callback. It decides
    // whether DestroyVaultDialog is composed at all.
    var showDestroyConfirm by remember { mutableStateOf(false) }
    // Owned here rather than in ChatAppBar so the destroy callback can close the menu and open the
    // dialog in one step.
    var showMenu       by remember { mutableStateOf(false) }

    // Auto-scroll to latest message on new message
    LaunchedEffect(uiState.messages.size) {
        // The effect is keyed on the message count, so it reruns only when messages are added or
        // removed, not when existing ones change. The guard is needed because an empty list would
        // produce index -1.
        if (uiState.messages.isNotEmpty()) {
            // With 5 messages this scrolls to index 4, the newest one. The effect also runs on
            // first composition, so reopening a chat lands on the latest message.
            listState.animateScrollToItem(uiState.messages.size - 1)
        }
    }

    // systemBarsPadding keeps both the app bar and the input bar clear of the status bar and the
    // navigation bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OtpColors.bg)
            .systemBarsPadding()
    ) {
        // The destroy callback closes the menu before raising the confirmation flag, so the
        // dropdown and the dialog are never visible at the same time.
        ChatAppBar(
            peerName            = peerName,
            state               = uiState,
            onBack              = onBack,
            onKeyStatus         = onNavigateToKeyExchange,
            showMenu            = showMenu,
            onToggleMenu        = { showMenu = !showMenu },
            onDismissMenu       = { showMenu = false },
            onDestroyVaultClick = {
                showMenu           = false
                showDestroyConfirm = true
            }
        )

        // Messages with empty state
        Box(modifier = Modifier.weight(1f)) {
            // When the list is empty the LazyColumn is not composed, so listState stays unattached
            // until the first message arrives.
            if (uiState.messages.isEmpty()) {
                ChatEmptyState(Modifier.align(Alignment.Center))
            } else {
                LazyColumn(
                    modifier           = Modifier.fillMaxSize(),
                    state              = listState,
                    contentPadding     = PaddingValues(vertical = 12.dp)
                ) {
                    // Keying by id keeps item identity stable as the list changes. Ids must be
                    // unique within the list, because LazyColumn throws when it sees the same key
                    // twice.
                    items(
                        items = uiState.messages,
                        key   = { it.id }
                    ) { msg -> MessageBubble(msg) }
                }
            }

            // Vault-exhausted warning (non-blocking — user can still type)
            if (uiState.vaultStatus == OTPVaultStatus.EXHAUSTED) {
                // Both the banner and the error snackbar align to BottomCenter in the same Box.
                // When both are present, the snackbar is declared later and draws on top of the
                // banner. The list stays usable behind them.
                ExhaustedBanner(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(14.dp)
                )
            }

            // Error reported by the ViewModel
            uiState.error?.let { err ->
                Snackbar(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(8.dp),
                    action = {
                        TextButton(onClick = { viewModel.dismissError() }) { Text("Dismiss") }
                    },
                    containerColor = OtpColors.surface
                ) { Text(err, color = OtpColors.text, fontSize = 13.sp) }
            }
        }

        // onSend hands over the current draft and then clears it, whatever sendMessage does
        // afterwards. The button inside ChatInputBar only fires with non-blank text while
        // connected, with a peer key, and while not already sending.
        ChatInputBar(
            text        = inputText,
            onTextChange = { inputText = it },
            onSend      = {
                viewModel.sendMessage(inputText)
                inputText = ""
            },
            isSending   = uiState.isSending,
            isConnected = uiState.connectionState ==
                          WebSocketMessagingService.ConnectionState.CONNECTED,
            hasPeerKey  = uiState.peerKeyReady
        )
    }

    // ── Destroy vault confirmation dialog ──────────────────────────────────────
    if (showDestroyConfirm) {
        // Composed after the Column, so it sits above the whole screen. The flag is cleared before
        // destroyVault runs, so the dialog closes even if the view model then emits a new state.
        DestroyVaultDialog(
            onConfirm = {
                showDestroyConfirm = false
                viewModel.destroyVault()
            },
            onDismiss = { showDestroyConfirm = false }
        )
    }
}

// ── App bar ─────────────────────────────────────────────────────────────────────

@Composable
private fun ChatAppBar(
    peerName: String,
    state: ChatUiState,
    onBack: () -> Unit,
    onKeyStatus: () -> Unit,
    showMenu: Boolean,
    onToggleMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onDestroyVaultClick: () -> Unit
) {
    // The column stacks the toolbar row over a hairline divider. The toolbar is stateless: menu
    // visibility and every action come from ChatScreen through parameters.
    Column {
        Row(
            modifier          = Modifier
                .fillMaxWidth()
                .background(OtpColors.bg)
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button runs the caller's onBack directly, without checking any unsent
            // draft.
            OtpIconBtn(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = OtpColors.textDim)
            }
            Spacer(Modifier.width(6.dp))

            // Avatar at 32dp, generated from the same peerName that is shown as the title.
            OtpAvatar(peerName, 32.dp)
            Spacer(Modifier.width(10.dp))

            // The weight makes the name and status column take all leftover width, which pushes
            // the key and menu icons to the end. maxLines = 1 keeps a long name from growing the
            // bar.
            Column(Modifier.weight(1f)) {
                Text(
                    peerName,
                    color      = OtpColors.text,
                    fontSize   = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines   = 1
                )
                Spacer(Modifier.height(3.dp))
                // Shows live connection and encryption status under the name, worked out from the
                // same ChatUiState.
                ConnectionStatusPill(state)
            }

            // Key exchange, tinted by vault status
            OtpIconBtn(onClick = onKeyStatus) {
                // Always shown, whatever the vault status, so a key exchange can be started even
                // when no vault exists.
                Icon(
                    Icons.Default.Key,
                    "OTP Key Exchange",
                    modifier = Modifier.size(19.dp),
                    tint     = when (state.vaultStatus) {
                        OTPVaultStatus.AVAILABLE -> OtpColors.green
                        OTPVaultStatus.EXHAUSTED -> OtpColors.red
                        OTPVaultStatus.MISSING   -> OtpColors.textDim
                    }
                )
            }

            // ── Destroy Vault overflow menu ───────────────────────────────────────
            if (state.vaultStatus != OTPVaultStatus.MISSING) {
                // The overflow menu appears only when a vault exists, because MISSING leaves
                // nothing to destroy. The Box anchors the DropdownMenu to the icon.
                Box {
                    OtpIconBtn(onClick = onToggleMenu) {
                        Icon(Icons.Default.MoreVert, "More options", tint = OtpColors.textDim)
                    }
                    // expanded reflects the parent's showMenu. A tap outside the menu calls
                    // onDismissMenu, which sets showMenu to false rather than toggling it.
                    DropdownMenu(
                        expanded         = showMenu,
                        onDismissRequest = onDismissMenu,
                        modifier         = Modifier
                            .background(OtpColors.surface)
                            .border(0.5.dp, OtpColors.borderStrong, RoundedCornerShape(4.dp))
                    ) {
                        // The item's only job is to hand off to onDestroyVaultClick. No vault data
                        // is touched until the dialog is confirmed.
                        DropdownMenuItem(
                            text = {
                                Text("Destroy Vault", fontSize = 13.sp)
                            },
                            onClick = onDestroyVaultClick,
                            leadingIcon = {
                                Icon(Icons.Default.DeleteForever, null, tint = OtpColors.red)
                            },
                            colors  = MenuDefaults.itemColors(
                                textColor = OtpColors.red
                            )
                        )
                    }
                }
            }
        }
        // Hairline divider that separates the bar from the message area.
        HorizontalDivider(thickness = 0.5.dp, color = OtpColors.border)
    }
}

// ── Connection status ───────────────────────────────────────────────────────────

@Composable
private fun ConnectionStatusPill(state: ChatUiState) {
    // The when produces a Pair that is destructured into tone and text. This outer when has no
    // else, so it must cover every ConnectionState value.
    val (tone, text) = when (state.connectionState) {
        WebSocketMessagingService.ConnectionState.CONNECTED -> when {
            // Checked first among the connected cases, so a missing peer key shows "EXCHANGING
            // KEYS…" whatever the vault status.
            !state.peerKeyReady ->
                PillTone.Dim to "EXCHANGING KEYS…"
            // The remaining pad is shown in KB, obtained by dividing remainingPadBytes by 1024.
            state.vaultStatus == OTPVaultStatus.AVAILABLE ->
                PillTone.Green to "OTP+HPKE · ${state.remainingPadBytes / 1024}KB PAD LEFT"
            // An exhausted vault is red even while connected, matching the red key icon and the
            // banner.
            state.vaultStatus == OTPVaultStatus.EXHAUSTED ->
                PillTone.Red to "HPKE · VAULT EXHAUSTED"
            else ->
                PillTone.Dim to "HPKE ENCRYPTED"
        }
        // Both non-connected states ignore the vault and the peer key entirely.
        WebSocketMessagingService.ConnectionState.CONNECTING   -> PillTone.Dim to "CONNECTING…"
        // The label promises retrying, but this composable only displays state; any reconnect
        // logic lives outside it.
        WebSocketMessagingService.ConnectionState.DISCONNECTED -> PillTone.Red to "OFFLINE — RETRYING…"
    }
    // StatusPill maps the tone to colours and draws the text.
    StatusPill(tone, text)
}

// ── Message bubble ──────────────────────────────────────────────────────────────

@Composable
private fun MessageBubble(message: ChatMessage) {
    // isOwn decides the side and colour: own messages sit at the end on surface3, and peer
    // messages sit at the start on surface2.
    val own      = message.isOwn
    val bubbleBg = if (own) OtpColors.surface3 else OtpColors.surface2

    // The full-width row with End or Start arrangement is what moves the bubble to the right or
    // left side.
    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 2.dp),
        horizontalArrangement = if (own) Arrangement.End else Arrangement.Start
    ) {
        // widthIn caps the bubble at 280dp, so long text wraps instead of spanning the screen. A
        // short message still shrinks to fit its text.
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .border(0.5.dp, OtpColors.border, RoundedCornerShape(6.dp))
                .background(bubbleBg, RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text(message.body, color = OtpColors.text, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(4.dp))
            Row(
                modifier              = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // Keyed on the timestamp, so formatting runs once per message rather than on every
                // recomposition. A changed timestamp formats again.
                val time = remember(message.timestampMs) {
                    chatTimeFormat.format(Date(message.timestampMs))
                }
                Text(
                    time,
                    color      = OtpColors.textFaint,
                    fontSize   = 9.sp,
                    fontFamily = OtpMono
                )
                // Each bubble shows the mode it was actually encrypted with, so older OTP messages
                // keep their badge after the vault runs out.
                EncBadge(message.encryptionMode)
            }
        }
    }
}

@Composable
private fun EncBadge(mode: EncryptionMode) {
    // Only HYBRID_OTP counts as OTP. Every other EncryptionMode value falls through to the grey
    // HPKE label with a lock icon.
    val otp   = mode == EncryptionMode.HYBRID_OTP
    val color = if (otp) OtpColors.green else OtpColors.textDim
    val label = if (otp) "OTP+HPKE" else "HPKE"
    val icon  = if (otp) Icons.Default.Shield else Icons.Default.Lock

    Row(
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(icon, null, modifier = Modifier.size(10.dp), tint = color)
        Text(
            label,
            color         = color,
            fontSize      = 9.sp,
            fontFamily    = OtpMono,
            letterSpacing = 0.4.sp
        )
    }
}

// ── Vault exhausted banner ──────────────────────────────────────────────────────

/** Non-blocking warning shown when the OTP pad is used up. */
@Composable
private fun ExhaustedBanner(modifier: Modifier = Modifier) {
    // Used only when vaultStatus is EXHAUSTED. The caller passes alignment and padding in through
    // modifier, and this function chains its own styling after them.
    Row(
        modifier              = modifier
            .fillMaxWidth()
            .border(0.5.dp, OtpColors.red, RoundedCornerShape(4.dp))
            .background(OtpColors.redDim, RoundedCornerShape(4.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment     = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The 1dp top padding sits inside the 16dp size, which nudges the glyph down to line up
        // with the first line of the title text.
        Icon(
            Icons.Default.Warning,
            null,
            modifier = Modifier
                .size(16.dp)
                .padding(top = 1.dp),
            tint     = OtpColors.red
        )
        // The title and the explanation stack to the right of the icon and wrap within the
        // remaining width.
        Column {
            Text(
                "Pad exhausted",
                color      = OtpColors.redText,
                fontSize   = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(2.dp))
            // The text points the user to the key icon in the app bar, which calls
            // onNavigateToKeyExchange.
            Text(
                "New messages fall back to HPKE-only. Tap the key icon to exchange a fresh pad in person.",
                color      = OtpColors.redText,
                fontSize   = 12.sp,
                lineHeight = 17.sp
            )
        }
    }
}

// ── Input bar ───────────────────────────────────────────────────────────────────

@Composable
private fun ChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    isSending: Boolean,
    isConnected: Boolean,
    hasPeerKey: Boolean
) {
    // Sending needs both a live connection and the peer's key. The placeholder checks offline
    // first, so being offline with no key shows the offline message.
    val canSend = isConnected && hasPeerKey
    val placeholder = when {
        !isConnected -> "Offline — queued for retry"
        !hasPeerKey  -> "Waiting for key exchange…"
        else         -> "Message"
    }

    Column {
        HorizontalDivider(thickness = 0.5.dp, color = OtpColors.border)
        Row(
            modifier              = Modifier
                .fillMaxWidth()
                .background(OtpColors.bg)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // enabled follows canSend, so the draft cannot be edited while offline or while
            // waiting for keys. The text already typed is kept. maxLines = 4 caps the field's
            // growth, after which it scrolls.
            OutlinedTextField(
                value         = text,
                onValueChange = onTextChange,
                modifier      = Modifier.weight(1f),
                enabled       = canSend,
                textStyle     = LocalTextStyle.current.copy(color = OtpColors.text, fontSize = 14.sp),
                placeholder   = {
                    Text(
                        placeholder,
                        color     = OtpColors.textFaint,
                        fontSize  = 14.sp,
                        fontStyle = if (!canSend) FontStyle.Italic else FontStyle.Normal
                    )
                },
                maxLines      = 4,
                shape         = RoundedCornerShape(6.dp),
                colors        = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor    = OtpColors.surface2,
                    unfocusedContainerColor  = OtpColors.surface2,
                    disabledContainerColor   = OtpColors.surface2,
                    cursorColor              = OtpColors.text,
                    focusedBorderColor       = OtpColors.borderStrong,
                    unfocusedBorderColor     = OtpColors.border,
                    disabledBorderColor      = OtpColors.border
                )
            )
            // The background uses the same three conditions as clickable: canSend, non-blank text
            // and not sending. The button therefore looks active exactly when a tap will call
            // onSend. Text of only spaces counts as blank.
            Box(
                modifier         = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        if (canSend && text.isNotBlank() && !isSending)
                            OtpColors.text
                        else
                            OtpColors.surface2
                    )
                    .clickable(
                        enabled = text.isNotBlank() && !isSending && canSend,
                        onClick = onSend
                    ),
                contentAlignment = Alignment.Center
            ) {
                // While a send is in progress the spinner replaces the icon, so the icon's tint
                // only needs to consider canSend and blank text.
                if (isSending) {
                    CircularProgressIndicator(
                        modifier    = Modifier.size(18.dp),
                        color       = OtpColors.textDim,
                        strokeWidth = 1.5.dp
                    )
                } else {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = "Send",
                        modifier           = Modifier.size(18.dp),
                        tint               = if (canSend && text.isNotBlank()) OtpColors.bg else OtpColors.textFaint
                    )
                }
            }
        }
    }
}

// ── Destroy vault confirmation dialog ──────────────────────────────────────────

@Composable
private fun DestroyVaultDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Only the Destroy Vault button reaches onConfirm. Cancel and any dismissal handled by
    // OtpDialog go to onDismiss, which just hides the dialog.
    OtpDialog(
        title     = "Destroy OTP vault?",
        onDismiss = onDismiss
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // This text describes the intended effect. The actual removal is carried out by
            // ChatViewModel.destroyVault, which is called from ChatScreen.
            Text(
                "The remaining pad material for this contact will be zeroed and removed from this device. This action is permanent and cannot be undone.",
                color      = OtpColors.textDim,
                fontSize   = 13.sp,
                lineHeight = 19.sp
            )
            // A monospace summary of the action, with only the result line in red.
            Column(
                modifier            = Modifier
                    .fillMaxWidth()
                    .border(0.5.dp, OtpColors.border, RoundedCornerShape(4.dp))
                    .background(OtpColors.surface2, RoundedCornerShape(4.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text("action:  DESTROY_VAULT", color = OtpColors.textDim, fontSize = 11.sp, fontFamily = OtpMono)
                Text("scope:   THIS DEVICE ONLY", color = OtpColors.textDim, fontSize = 11.sp, fontFamily = OtpMono)
                Text("result:  IRRECOVERABLE", color = OtpColors.redText, fontSize = 11.sp, fontFamily = OtpMono)
            }
            // Equal weights give Cancel and Destroy the same width, each taking half of the row
            // minus the 10dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OtpButton(
                    "Cancel",
                    modifier = Modifier.weight(1f),
                    onClick  = onDismiss
                )
                OtpButton(
                    "Destroy Vault",
                    danger   = true,
                    modifier = Modifier.weight(1f),
                    onClick  = onConfirm
                )
            }
        }
    }
}

// ── Empty state ─────────────────────────────────────────────────────────────────

@Composable
private fun ChatEmptyState(modifier: Modifier = Modifier) {
    // Shown centred in the message area only while the list is empty. It has no actions.
    Column(
        modifier              = modifier,
        horizontalAlignment   = Alignment.CenterHorizontally,
        verticalArrangement   = Arrangement.spacedBy(8.dp)
    ) {
        Icon(Icons.Default.Lock, null, modifier = Modifier.size(36.dp), tint = OtpColors.textFaint)
        Text(
            "Messages are end-to-end encrypted",
            color     = OtpColors.textFaint,
            fontSize  = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}
