// Stand-in for the phone (the host): Robolectric runs the app here. This starts the relay stand-in
// on loopback, points the app at it (lanvetro.relay.url), starts OTPPhoneApp and MainActivity from
// the manifest as the launcher would, registers the user with the relay's directory, and prints
// what the first screen shows. Run it as the README says: mvn -B test -Dtest=StartApp
package com.lanvetro.stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.lanvetro.crypto.DeviceKeyManager
import com.lanvetro.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        RelayServer().start().use { relay ->
            System.setProperty("lanvetro.relay.url", relay.url)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity { relay.register(it.userIdentity.userId, DeviceKeyManager(it).publicKeyBytes) }
                rule.waitUntil(20_000) { rule.onAllNodes(hasText("your id:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
                println("== relay stand-in: ${relay.url}")
                println("== first screen:")
                rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { it.config[SemanticsProperties.Text] }
                    .forEach { println("   $it") }
            }
        }
    }
}
