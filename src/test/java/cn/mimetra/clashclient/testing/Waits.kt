package cn.mimetra.clashclient.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Idles the main looper every 50 ms until [done] holds; fails with [describe]'s text after [timeoutMs]. */
fun waitUntil(timeoutMs: Long, describe: () -> String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end, describe)
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
