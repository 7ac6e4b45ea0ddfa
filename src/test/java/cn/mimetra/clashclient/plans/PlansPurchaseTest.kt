/*
 * Checks the plans tab and the purchase flow against the panel server. Each test sets the panel
 * address in AppSettings and starts MainActivity after posting Compose's dispatcher callback
 * again. It then waits on plansState until a load has finished, and works the purchase dialog,
 * checking either the started VIEW intent or the toast. showPurchaseDialog takes one plan, or no
 * plan, in which case the dialog lists all plans to choose from. The tests share no fields.
 */
package cn.mimetra.clashclient.plans

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.mimetra.clashclient.core.AppSettings
import cn.mimetra.clashclient.testing.PanelStandIn
import cn.mimetra.clashclient.testing.composeNode
import cn.mimetra.clashclient.testing.idleFrames
import cn.mimetra.clashclient.testing.rearmComposeDispatcher
import cn.mimetra.clashclient.ui.MainActivity
import cn.mimetra.clashclient.ui.screen.MainTab
import cn.mimetra.clashclient.ui.screen.PLANS_REFRESH_TAG
import cn.mimetra.clashclient.ui.screen.PLANS_RETRY_TAG
import cn.mimetra.clashclient.ui.screen.PlansScreenState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlansPurchaseTest {
    private fun start(): MainActivity {
        // The callback is posted again before the activity composes its screens on start.
        rearmComposeDispatcher()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the plans load started at start-up or by refresh/retry to finish. */
    private fun MainActivity.awaitPlans(): PlansScreenState {
        val deadline = System.currentTimeMillis() + 30_000
        // Waits while a load is running, and also while no load has loaded or failed yet, which
        // covers the time before the load starts.
        while (plansState.value.loading || !(plansState.value.loaded || plansState.value.failed)) {
            check(System.currentTimeMillis() < deadline) { "plans never finished loading" }
            // The main looper is idled after each sleep so that the load's result, once it is
            // posted to the main thread, gets applied.
            Thread.sleep(50)
            idle()
        }
        return plansState.value
    }

    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun plansListedInOrderAndChoosingOneOpensItsPurchasePage() {
        PanelStandIn.pointApp(RuntimeEnvironment.getApplication())
        val activity = start()
        activity.selectTab(MainTab.Plans)
        val plans = activity.awaitPlans().plans
        // The panel data serves three plans, and they are listed in id order.
        assertEquals(listOf(1L, 2L, 3L), plans.map { it.id })
        assertTrue(activity.purchaseState.value.enabled)
        // A plan card's onSelect, then the dialog's purchase button.
        activity.showPurchaseDialog(plans[1])
        // The positive button opens the page of plans[1], the plan with id 2.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(PanelStandIn.base() + "/purchase?plan=2", intent.dataString)
        // The home purchase card: the dialog lists the plans, choosing the third opens its page.
        activity.showPurchaseDialog()
        // Item position 2 is the third plan, so its page has plan=3.
        latestDialog().listView.performItemClick(null, 2, 2L)
        idle()
        assertEquals(PanelStandIn.base() + "/purchase?plan=3", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun unreachablePanelShowsErrorAndRetryLoads() {
        // A closed port on the stand-in's host (starting the stand-in first makes its certificate trusted).
        AppSettings(RuntimeEnvironment.getApplication()).panelBaseOverride = PanelStandIn.base().substringBeforeLast(':') + ":1"
        val activity = start()
        activity.selectTab(MainTab.Plans)
        val failed = activity.awaitPlans()
        assertTrue(failed.failed && failed.plans.isEmpty())
        // The header's refresh and the failure hint's retry both show their word.
        idleFrames()
        for (tag in listOf(PLANS_REFRESH_TAG, PLANS_RETRY_TAG)) {
            // merged=true folds the button's text into the tagged node; the label is a list of
            // text pieces joined into one string.
            val label = composeNode(activity.binding.plansPanelHost, tag, merged = true).config.getOrNull(SemanticsProperties.Text)
            // The tag is used as the failure message, so a mismatch shows which of the two buttons
            // was wrong.
            assertEquals(tag, "刷新", label?.joinToString { it.text })
        }
        // The panel is back: the retry button loads the plans.
        PanelStandIn.pointApp(activity)
        // The controller is configured again with the settings' server URL, so the next request
        // goes to the panel address that has just been set.
        activity.controller.configure(activity.settings.serverUrl)
        activity.refreshPlans()
        val state = activity.awaitPlans()
        assertFalse(state.failed)
        assertEquals(3, state.plans.size)
    }

    @Test
    fun nonHttpPurchaseUrlIsRefused() {
        PanelStandIn.pointApp(RuntimeEnvironment.getApplication())
        val activity = start()
        // No tab is selected here; the load started at start-up is enough to get a plan.
        val plan = activity.awaitPlans().plans.first()
        // copy changes only the purchase URL, giving it a javascript: scheme.
        activity.showPurchaseDialog(plan.copy(purchaseUrl = "javascript:alert(1)"))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // No activity was started for this URL, and a toast is shown in its place.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("购买地址无效", ShadowToast.getTextOfLatestToast())
    }
}
