/*
 * Drives MainActivity under Robolectric to check the log card and the crash and error reporting
 * paths against LocalLog. Each test builds the activity through start(), which points the
 * application at PanelStandIn first. Uploads therefore land in the panel's work folder, where
 * lastLine reads them back. Steps that end in a toast go through toastAfter, which clears
 * ShadowToast beforehand so that a toast from an earlier step cannot end the wait. LocalLog is
 * also written and read directly, to seed the log the card shows and to inspect it afterwards.
 */
package cn.mimetra.clashclient.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.appcompat.app.AlertDialog
import cn.mimetra.clashclient.core.LocalLog
import cn.mimetra.clashclient.testing.PanelStandIn
import cn.mimetra.clashclient.testing.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The log card (L1) and the crash handler / error log (L2). */
@RunWith(RobolectricTestRunner::class)
class LogJobsTest {
    /**
     * The app is pointed at PanelStandIn before setup() runs the activity's lifecycle, so the
     * activity starts with that configuration already in place.
     */
    private fun start(): MainActivity {
        PanelStandIn.pointApp(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Hands waitUntil a 20,000 ms limit and a lazily built failure message that names what was
     * awaited.
     */
    private fun waitFor(what: String, done: () -> Boolean) = waitUntil(20_000, { "timed out waiting for $what" }, done)

    private fun toastAfter(action: () -> Unit): String {
        // Resetting first matters: without it, a toast left over from an earlier step would end
        // the wait at once and be returned in place of the new one.
        ShadowToast.reset()
        action()
        waitFor("a message") { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Returns the most recently appended record of a JSON-lines file in the panel's work folder;
     * last() throws NoSuchElementException if the file has no lines.
     */
    private fun lastLine(name: String) = File(PanelStandIn.root, "app/target/panel-work/$name").readLines().last()

    @Test
    fun logCardShowsTheLogAndItsActionsWork() {
        val activity = start()
        // Logging in first gives the later upload an account, which the check on logs.jsonl then
        // looks for.
        activity.controller.login("carol@example.com", "carol123")
        // A known line, later looked for in the exported file and expected to be gone after
        // clearing.
        LocalLog.write("test", "after login")
        activity.renderLogCard()
        val card = activity.logCardState.value
        assertTrue(card.visible && card.enabled)
        assertTrue(card.path, card.path.endsWith("cncp.log"))
        // The card's size text is compared with the platform Formatter's rendering of the current
        // byte count, not with a fixed string.
        assertEquals(Formatter.formatFileSize(activity, LocalLog.sizeBytes()), card.sizeText)
        assertTrue(LocalLog.sizeBytes() > 0)

        activity.viewLogTail()
        waitFor("the tail dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }

        val out = File(activity.cacheDir, "export.log")
        // Launching the export starts a CREATE_DOCUMENT activity; the test answers it itself with
        // a file Uri in the cache, as a document picker would.
        activity.exportLogLauncher.launch("cncp.log")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        // The copy finishes asynchronously, so the test waits for the file before reading it.
        waitFor("the export") { out.isFile }
        assertTrue(out.readText().contains("after login"))

        assertTrue(toastAfter { activity.uploadLogFromCard() }.startsWith("日志已上传"))
        assertTrue(lastLine("logs.jsonl").contains("carol@example.com"))

        toastAfter { activity.captureDiagnostics() }
        // Capturing diagnostics also switches on diagnostic_log in the clashclient preferences and
        // appends a marker line to the log.
        assertTrue(activity.getSharedPreferences("clashclient", 0).getBoolean("diagnostic_log", false))
        assertTrue(LocalLog.readTail().contains("已抓取本进程最近的 logcat"))

        toastAfter { activity.onClearLog() }
        // After clearing, the line written at the start must no longer be in the tail.
        assertFalse(LocalLog.readTail().contains("after login"))
    }

    @Test
    fun logOffShowsAnIdleCardAndWritesNothing() {
        val activity = start()
        // With logging not authorized, the card reports itself disabled with an empty path, and
        // writes are dropped.
        LocalLog.setAuthorized(activity, false)
        activity.renderLogCard()
        assertFalse(activity.logCardState.value.enabled)
        assertEquals("", activity.logCardState.value.path)
        LocalLog.write("test", "while off")
        assertFalse(LocalLog.readTail().contains("while off"))
    }

    @Test
    fun aLogOfWideCharactersIsTrimmedToItsByteCap() {
        start()
        // 3,000 bytes a line in 1,000 characters: past the byte cap long before the character count.
        repeat(200) { LocalLog.write("test", "日志".repeat(500)) }
        // The size is used as the failure message, so a failure shows how far past MAX_BYTES the
        // file grew.
        assertTrue(LocalLog.sizeBytes().toString(), LocalLog.sizeBytes() <= LocalLog.MAX_BYTES)
    }

    @Test
    fun uploadWithoutLoginShowsTheFailure() {
        val activity = start()
        assertTrue(toastAfter { activity.uploadLogFromCard() }.startsWith("上传失败"))
    }

    @Test
    fun crashesAndErrorsAreLoggedAndUploadedAtStart() {
        val activity = start()
        // The uncaught exception on a fresh thread must reach the crash handler and be written to
        // LocalLog before join() returns.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        assertTrue(LocalLog.readTail().contains("IllegalStateException: boom"))
        activity.errorLog.record("connect", "连接失败")
        assertTrue(LocalLog.readTail().contains("[connect]"))
        // The first call sends the pending reports, the crash among them, returns true and must
        // empty the pending list.
        assertTrue(runBlocking { activity.uploadStartupErrors() })
        assertTrue(lastLine("reports.jsonl").contains("boom"))
        assertFalse(activity.errorLog.hasPending())
        // 待上报列表为空：不发请求
        assertFalse(runBlocking { activity.uploadStartupErrors() })
    }
}
