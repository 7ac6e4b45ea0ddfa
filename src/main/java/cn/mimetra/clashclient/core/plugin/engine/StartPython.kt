package cn.mimetra.clashclient.core.plugin.engine

import android.content.Context
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform

private suspend fun startPython(context: Context) {
    // Python.start may run only once per process, so later calls skip it.
    if (!Python.isStarted()) {
        Python.start(AndroidPlatform(context))
    }
}
