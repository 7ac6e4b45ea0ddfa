package cn.mimetra.clashclient.core

import cn.mimetra.clashclient.api.PanelClient.PanelException
import cn.mimetra.clashclient.testing.PanelStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's ClashController against the panel stand-in (stubs/panel). */
@RunWith(RobolectricTestRunner::class)
class PanelStandInTest {
    private val controller = ClashController(RuntimeEnvironment.getApplication()).apply {
        configure(PanelStandIn.base())
    }

    @Test
    fun passwordLoginThenAccount() {
        controller.login("carol@example.com", "carol123")
        assertEquals("carol@example.com", controller.fetchAccount().getString("email"))
    }

    @Test
    fun wrongPasswordGivesThePanelsErrorCode() {
        val e = assertThrows(PanelException::class.java) { controller.login("carol@example.com", "nope") }
        assertEquals("invalid_credentials", e.code)
    }

    @Test
    fun configIsDecryptedWithTheDataFilesNodes() {
        controller.login("carol@example.com", "carol123")
        val prepared = controller.prepareConfig("sub-c1")
        assertEquals(listOf("香港 01", "日本 02", "新加坡 03", "美国 04"), prepared.proxyNames)
        assertTrue(prepared.content.contains("\"server_port\""))
    }

    @Test
    fun aPlanThatCannotConnectGivesItsError() {
        controller.login("bob@example.com", "bob123")
        val e = assertThrows(PanelException::class.java) { controller.prepareConfig("sub-b1") }
        assertEquals("plan_expired", e.code)
    }
}
