package com.lanvetro.ui

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanvetro.network.UserIdentity
import com.lanvetro.ui.screens.ChatScreen
import com.lanvetro.ui.screens.ConversationsScreen
import com.lanvetro.ui.screens.KeyExchangeScreen
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The app's one activity: conversations list → chat → in-person key exchange. The chat route
 * carries conversationId and peerId, which ChatViewModel reads from its SavedStateHandle.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var userIdentity: UserIdentity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "conversations") {
                composable("conversations") {
                    ConversationsScreen(onOpenChat = { conv ->
                        nav.navigate(
                            "chat/${Uri.encode(conv.conversationId)}/${Uri.encode(conv.peerId)}/${Uri.encode(conv.peerDisplayName)}"
                        )
                    })
                }
                composable("chat/{conversationId}/{peerId}/{peerName}") { entry ->
                    ChatScreen(
                        peerName                = entry.arguments?.getString("peerName").orEmpty(),
                        onBack                  = { nav.popBackStack() },
                        onNavigateToKeyExchange = { nav.navigate("keyExchange") }
                    )
                }
                composable("keyExchange") {
                    KeyExchangeScreen(localName = userIdentity.shortId, onBack = { nav.popBackStack() })
                }
            }
        }
    }
}
