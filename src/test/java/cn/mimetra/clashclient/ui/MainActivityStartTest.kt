/*
 * Builds MainActivity while logged out against PanelStandIn and inspects its view binding by
 * reflection. Every public binding field typed as a ComposeView, 19 of them, must be attached to
 * the window. The auth card host must be visible and the main panel gone.
 */
package cn.mimetra.clashclient.ui

import android.view.View
import androidx.compose.ui.platform.ComposeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import cn.mimetra.clashclient.testing.PanelStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startsWithEveryHostAndTheAuthCardWhenLoggedOut() {
        PanelStandIn.pointApp(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val binding = activity.binding
        // Counting public ComposeView fields ties the expected 19 to the layout, so adding or
        // removing a host changes that number.
        val hosts = binding.javaClass.fields.filter { ComposeView::class.java.isAssignableFrom(it.type) }
        assertEquals(19, hosts.size)
        // The field name is the assertion message, so a failure names the host left detached.
        hosts.forEach { assertTrue(it.name, (it.get(binding) as View).isAttachedToWindow) }
        assertEquals(View.VISIBLE, binding.authCardHost.visibility)
        assertEquals(View.GONE, binding.mainPanel.visibility)
    }
}
